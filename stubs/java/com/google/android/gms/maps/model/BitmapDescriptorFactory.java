/*
 * Stand-in for the Google Maps BitmapDescriptorFactory (com.google.android.gms.maps.model), because the served play-services-maps is AndroidX-based and draws through Google Play
 * services, which no machine here has. Written from this app's callers; only the members they call.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
