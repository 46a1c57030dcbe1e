/*
 * Stand-in for the Google Maps BitmapDescriptor (com.google.android.gms.maps.model), because the served play-services-maps is AndroidX-based and draws through Google Play
 * services, which no machine here has. Written from this app's callers; only the members they call.
 */
package com.google.android.gms.maps.model;

/**
 * A marker icon, made by BitmapDescriptorFactory. The stand-in draws no markers, so it keeps
 * nothing of the icon.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
