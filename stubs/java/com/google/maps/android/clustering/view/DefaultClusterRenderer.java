/*
 * Stand-in for the maps-utils DefaultClusterRenderer (com.google.maps.android.clustering.view), because the served maps library is AndroidX-based and draws through Google Play services,
 * which no machine here has, so the clustering utils get a plain stand-in too. Written from this
 * app's callers; only the members they call.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Puts the ClusterManager's groups on the map: first it removes the markers it added last time;
 * then a group for which shouldRenderAsCluster is true gets one marker at the group's position
 * (onBeforeClusterRendered fills its options), and each item of any other group gets its own
 * marker at the item's position (onBeforeClusterItemRendered fills its options).
 */
public class DefaultClusterRenderer<T extends ClusterItem> {

    /** Groups of at least this many items are drawn as one cluster marker. */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap mMap;
    private final Map<Marker, T> mMarkerToItem = new HashMap<>();
    private final Map<Marker, Cluster<T>> mMarkerToCluster = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /**
     * Default: the item's title and snippet. The position is already set.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    /**
     * Default: the plain pin. The position is already set.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
    }

    /**
     * Called by the ClusterManager with the groups to show.
     */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : new ArrayList<>(mMarkerToItem.keySet())) {
            marker.remove();
        }
        for (Marker marker : new ArrayList<>(mMarkerToCluster.keySet())) {
            marker.remove();
        }
        mMarkerToItem.clear();
        mMarkerToCluster.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                mMarkerToCluster.put(mMap.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    mMarkerToItem.put(mMap.addMarker(options), item);
                }
            }
        }
    }

    /**
     * The item shown by marker, or null when it is not one of this renderer's item markers.
     */
    public T getClusterItem(Marker marker) {
        return mMarkerToItem.get(marker);
    }
}
