/*
 * Public-field record for a person: group, line and colour fields, names and phones of several
 * contacts, and four named places with address, phone and LatLng. The four LatLng fields start as
 * null, the same as the Java default, and keep that value until a caller sets them.
 */
package com.cymetra.arbaeen.android.database;

import com.google.android.gms.maps.model.LatLng;

public class PersonDetails {
    public String MeliCode;
    public String Name;
    public String MaktabId;
    public String MaktabName;
    public String Line;
    public String Color;

    public int GroupId;

    public String convoyManagerName;

    public String DeputyName;
    public String DeputyPhone;
    public String DeputyCollectionName;
    public String DeputyCollectionPhone;

    public String CollectionAssistantName;
    public String CollectionAssistantPhone;

    public String MeccaName;
    public String MeccaAddress;
    public String MeccaPhone;
    public LatLng MeccaLatlng=null;

    public String MedinaName;
    public String MedinaAddress;
    public String MedinaPhone;
    public LatLng MedinaLatlng = null;

    public String MenaName;
    public String MenaAddress;
    public String MenaPhone;
    public LatLng MenaLatlng = null;

    public String ArafatName;
    public String ArafatAddress;
    public LatLng ArafatLatlng = null;

    public String SaudiArabiaPhoneNumber ;
    public boolean IsManager;
}
