/*
 * Mutable public-field record holding a person id and name, a status code, a phone number, a Date
 * and a LatLng.
 */
package com.cymetra.arbaeen.android.database;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class ERequest {
    public long Id;
    public String PersonId;
    public String PersonName;
    public int Status;
    public long PhoneNumber;
    public Date date;
    public LatLng latLng;
}
