/*
 * Public-field record with an int Id, a latLng String and an RDate String.
 */
package com.cymetra.arbaeen.android.database;

public class Location {
    public int Id;
    public String latLng;
    public String RDate;
}
