/*
 * Serializable public-field record of a person's identifiers, phone, hotel and manager ids, group
 * fields and a position kept as a String; image holds a Bitmap and starts null.
 */
package com.cymetra.arbaeen.android.database;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PersonInfo implements Serializable{
    public long Id;
    public String PID;
    public String Name;
    public long PhoneNumber;
    public String Family;
    public String MeliCode;
    public String MedinaHotelId;
    public String MeccaHotelId;
    public String ManagerId;
    public String Color;
    public String Line;
    public int GroupId;
    public int Type;
    public String MaktabId;
    public String CurrentLatlng;

    public Bitmap image = null;
}
