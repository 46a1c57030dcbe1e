/*
 * Stand-in for the maps-utils ClusterManager (com.google.maps.android.clustering), because the served maps library is AndroidX-based and draws through Google Play services,
 * which no machine here has, so the clustering utils get a plain stand-in too. Written from this
 * app's callers; only the members they call.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the items and, on cluster() or when the map's camera goes idle (the caller sets this
 * manager as the map's OnCameraIdleListener), groups them and hands the groups to the renderer,
 * which puts the markers on the map. As the map's OnMarkerClickListener it routes a click on an
 * item's marker to the item click listener; a click on a cluster's marker is left to the map.
 * <p>
 * Grouping: items are taken in the order added; each item not yet grouped takes every other
 * ungrouped item within 100 pixels (at the camera's zoom, 256 pixels being the world's width at
 * zoom 0) in both directions, and the group is shown at that first item's position.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener {

    private static final double MAX_DISTANCE_PX = 100;

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap mMap;
    private final List<T> mItems = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMap = map;
        mRenderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void clearItems() {
        mItems.clear();
    }

    /**
     * Groups the items at the camera's current zoom and has the renderer show them.
     */
    public void cluster() {
        double worldPx = 256 * Math.pow(2, mMap.getCameraPosition().zoom);
        double span = MAX_DISTANCE_PX / worldPx;
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        boolean[] grouped = new boolean[mItems.size()];
        for (int i = 0; i < mItems.size(); i++) {
            if (grouped[i]) {
                continue;
            }
            T first = mItems.get(i);
            double x = worldX(first.getPosition());
            double y = worldY(first.getPosition());
            List<T> members = new ArrayList<>();
            for (int j = i; j < mItems.size(); j++) {
                if (grouped[j]) {
                    continue;
                }
                T other = mItems.get(j);
                if (Math.abs(worldX(other.getPosition()) - x) <= span / 2
                        && Math.abs(worldY(other.getPosition()) - y) <= span / 2) {
                    grouped[j] = true;
                    members.add(other);
                }
            }
            clusters.add(new StaticCluster<T>(first.getPosition(), members));
        }
        mRenderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = mRenderer.getClusterItem(marker);
        if (item != null) {
            return mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    /** Web Mercator x in [0, 1). */
    private static double worldX(LatLng position) {
        return position.longitude / 360 + 0.5;
    }

    /** Web Mercator y in [0, 1], north up. */
    private static double worldY(LatLng position) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng mPosition;
        private final List<T> mItems;

        StaticCluster(LatLng position, List<T> items) {
            mPosition = position;
            mItems = Collections.unmodifiableList(items);
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
