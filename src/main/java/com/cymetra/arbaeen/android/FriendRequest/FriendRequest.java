/*
 * Holds one friend request: pid, name parts, a map position and whether the relation is accepted.
 */
package com.cymetra.arbaeen.android.FriendRequest;

import com.google.android.gms.maps.model.LatLng;

public class FriendRequest {
    public String pid;
    public String Name;
    public String Family;
    public LatLng latLng;

    public boolean inRel;

    /**
     * GetAllRequest passes these constants' ordinals as strings, for example disable as "3" and
     * accept as "1". Reordering the constants changes those values.
     */
    public enum type {
        follow,
        accept,
        reject,
        disable
    }

}
