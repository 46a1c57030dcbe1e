/*
 * Stand-in for the Google Maps UiSettings (com.google.android.gms.maps), because the served play-services-maps is AndroidX-based and draws through Google Play
 * services, which no machine here has. Written from this app's callers; only the members they call.
 */
package com.google.android.gms.maps;

/**
 * The map's control settings. The stand-in draws no controls, so it keeps none of them.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
