/*
 * Public-field record of a LatLng with a Meter value, entry, exit, expire and force flags, a
 * duration, a post type, an RDate and a _name.
 */
package com.cymetra.arbaeen.android.database;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class geofence {
    public long Id;
    public LatLng latLng;
    public long Meter;
    public boolean Entry;
    public boolean Exit;
    public long Duration;
    public boolean Expire;
    public String PostType;
    public boolean Force;
    public boolean PostForce;
    public Date RDate;
    public String _name;
}
