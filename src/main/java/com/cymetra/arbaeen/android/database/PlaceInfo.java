/*
 * Public-field record of a place's name, address, phone, LatLng position, hotel id and a nullable
 * Integer type.
 */
package com.cymetra.arbaeen.android.database;

import com.google.android.gms.maps.model.LatLng;

public class PlaceInfo {
    public String Name;
    public String Address;
    public String Phone;
    public LatLng latLng;
    public String HotelId;
    public Integer Type;
}
