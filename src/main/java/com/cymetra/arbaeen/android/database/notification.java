/*
 * Public-field record of a message with an int Id and an RDate string.
 */
package com.cymetra.arbaeen.android.database;

public class notification {
    public int Id;
    public String Message;
    public String RDate;
}
