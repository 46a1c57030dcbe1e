package com.cymetra.arbaeen.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;

/**
 * The old layer's server paths and settings.
 */
public class Constants {

    // paths under DYNAMIC_IP
    public static final String REQUEST = "request";
    public static final String ALLREQUEST = "all_request";
    public static final String PHOTO = "photo";
    public static final String Person_Extra = "person_extra";
    public static final String MAP_POINT = "map_point";
    public static final String LOCATION = "location";
    public static final String FRIEND_LOCATION = "friend_location";

    // file names Downloader uses in the cache folder
    public static final String UPDATE_NAME = "update.apk";
    public static final String QUERY_NAME = "query.dat";

    public static final int version = 9;

    private static final String PREFS = "signed_user";
    private static final String KEY_USER = "user";

    /**
     * The old server's address (the stored Variable's API_IP) with the old API's path.
     */
    public static String DYNAMIC_IP(Context context) {
        return new SchemaHelper(context).getVariable().API_IP + "/old/";
    }

    /**
     * The installed versionCode, or 0 when it cannot be read.
     */
    public static int CURRENT_VERSION_CODE(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The signed user kept aside while the database is replaced, or null.
     */
    public static SignedUser getSignedUser(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER, null);
        if (json == null) return null;
        return new Gson().fromJson(json, SignedUser.class);
    }

    public static void saveSignedUser(Context context, SignedUser user) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (user == null) editor.remove(KEY_USER);
        else editor.putString(KEY_USER, new Gson().toJson(user));
        editor.commit();
    }

    public static void clearSignedUser(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_USER).commit();
    }
}
