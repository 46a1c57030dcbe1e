/*
 * Public-field pair of an Id String and a phone String.
 */
package com.cymetra.arbaeen.android.database;

public class Phone {
    public String Id;
    public String SaudiArabiaPhone;
}
