/*
 * Stand-in for the Google Maps MarkerOptions (com.google.android.gms.maps.model), because the served play-services-maps is AndroidX-based and draws through Google Play
 * services, which no machine here has. Written from this app's callers; only the members they call.
 */
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker builds a Marker from. Snippet and icon are not shown, so not kept.
 */
public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
