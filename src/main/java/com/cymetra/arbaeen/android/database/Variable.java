/*
 * Public-field settings record with a version number and API address strings; API_Radio and
 * API_Parking start with fixed values while the other API fields stay null until set.
 */
package com.cymetra.arbaeen.android.database;

public class Variable {
    public long ID;
    public int App_Version;
    public String API_IP;
    public String API_PHONE;
    public String API_POLL;
    public String API_Support;

    public String API_Radio ="http://player.iranseda.ir/live-player/?VALID=TRUE&CH=26&t=b&auto=true&VALID=TRUE&SAVE=TRUE";
    public String API_Parking = "https://my.appcenter.example/parking";
}
