/*
 * Stand-in for the Google Maps Marker (com.google.android.gms.maps.model), because the served play-services-maps is AndroidX-based and draws through Google Play
 * services, which no machine here has. Written from this app's callers; only the members they call.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the stand-in GoogleMap: the position and title of the MarkerOptions it was added
 * with, plus its tag and its visibility. Nothing is drawn, info windows included.
 */
public final class Marker {

    private final List<Marker> mOwner;
    private final LatLng mPosition;
    private final String mTitle;
    private Object mTag;
    private boolean mVisible = true;

    /**
     * Made by the stand-in GoogleMap.addMarker; owner is the map's marker list, which remove()
     * takes this marker out of.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        mOwner.remove(this);
    }
}
