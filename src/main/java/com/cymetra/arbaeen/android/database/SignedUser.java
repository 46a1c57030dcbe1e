/*
 * Public-field record of a user: identity strings, type and manager fields, image bytes, an upload
 * flag, SOS-request state and three LatLng positions; it has no behavior of its own.
 */
package com.cymetra.arbaeen.android.database;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class SignedUser {
    public String PlayerId;
    public String Name;
    public String Family;
    public String MeliCode;
    public long Type;
    public boolean IsManager;
    public String ManagerId;
    public int GroupId;
    public String Line;
    public String Color;
    public byte[] Image;


    public boolean Uploaded;

    public Date SosReqDate;
    public boolean HasSosReq;

    public LatLng MeccaLatlng;
    public LatLng MedinaLatlng;
    public LatLng MenaLatlng;
}
