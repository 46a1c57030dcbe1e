/*
 * Stand-in for the maps-utils IconGenerator (com.google.maps.android.ui), because the served maps library is AndroidX-based and draws through Google Play services,
 * which no machine here has, so the clustering utils get a plain stand-in too. Written from this
 * app's callers; only the members they call.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.view.View;

/**
 * Makes marker icons from a view. The callers only give it its content view and make no icon, so
 * the stand-in keeps nothing.
 */
public class IconGenerator {

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
    }
}
