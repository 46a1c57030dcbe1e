/*
 * Stores and reads places and friends in a SQLite database with two tables, PLACES and FRIENDS,
 * reached through the nested helper that creates them. Each method gets its own database from the
 * helper, does one insert, delete or query, and closes it, except dropFriends. Insert methods copy
 * model getters into ContentValues. Read methods turn cursor rows into PLACE, FRIEND or CATEGORY
 * objects by column index and attach a drawable id picked from a map of type names. Places are
 * written from PLACE_old but read back as PLACE.
 */
package com.cymetra.arbaeen.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.sampleClasses.CATEGORY;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;
import com.cymetra.arbaeen.android.sampleClasses.PLACE;
import com.cymetra.arbaeen.android.sampleClasses.PLACE_old;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArbaeenSqliteAdapter {

    /**
     * Every public method asks this helper for a database, so onCreate builds the tables the first
     * time any of them runs.
     */
    private ArbaeenHelper arbaeenHelper;

    public ArbaeenSqliteAdapter(Context context){
        arbaeenHelper = new ArbaeenHelper(context);
    }

    /**
     * Writes one PLACES row and returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insertPlace(PLACE_old Place){

        //Gives us access to write the data into the database.
        SQLiteDatabase sqLiteDatabase = arbaeenHelper.getWritableDatabase();

        //Content value stores data in the name/value pairs
        ContentValues contentValues = new ContentValues();

        //put stuff on it.
        contentValues.put(ArbaeenHelper.TITLE,Place.getTitle());
        contentValues.put(ArbaeenHelper.LAT,Place.getLat());
        contentValues.put(ArbaeenHelper.LON,Place.getLon());
        contentValues.put(ArbaeenHelper.TYPE,Place.getType());
        contentValues.put(ArbaeenHelper.DESCRIPTION,Place.getDescription());
        contentValues.put(ArbaeenHelper.ICON,Place.getIcon());

        //result
        long result = sqLiteDatabase.insert(ArbaeenHelper.TABLE_PLACES,null,contentValues);

        // After this close, the next call gets a freshly opened database from the helper.
        sqLiteDatabase.close();

        return result;
    }

    /**
     * A null where clause deletes every FRIENDS row; errors are only logged.
     */
    public void dropFriends(){
        //Gives us access to write the data into the database.
        try{
            SQLiteDatabase sqLiteDatabase = arbaeenHelper.getWritableDatabase();
            sqLiteDatabase.delete(ArbaeenHelper.TABLE_FRIENDS,null,null);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The friend's id goes into the NUMBER column, which getAllFriends reads back into setId;
     * returns the row id or -1.
     */
    public long insertFriend(FRIEND friend){

        //Gives us access to write the data into the database.
        SQLiteDatabase sqLiteDatabase = arbaeenHelper.getWritableDatabase();

        //Content value stores data in the name/value pairs
        ContentValues contentValues = new ContentValues();

        contentValues.put(ArbaeenHelper.NAME,friend.getName());
        contentValues.put(ArbaeenHelper.NUMBER,friend.getId());
        contentValues.put(ArbaeenHelper.PHOTO,friend.getAvatar());

        //result
        long result = sqLiteDatabase.insert(ArbaeenHelper.TABLE_FRIENDS,null,contentValues);

        sqLiteDatabase.close();

        return result;
    }

    public List<FRIEND> getAllFriends(){
        List<FRIEND> friends = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = arbaeenHelper.getReadableDatabase();
        try {
            // Cursor indices follow this projection: 0 name, 1 number, 2 photo. If anything
            // throws, the friends collected up to that point are returned, possibly none.
            Cursor cursor = sqLiteDatabase.query(ArbaeenHelper.TABLE_FRIENDS,new String []{ArbaeenHelper.NAME,
                            ArbaeenHelper.NUMBER,
                            ArbaeenHelper.PHOTO}
                    ,null,null,null,null,null);

            while (cursor.moveToNext()){
                FRIEND friend = new FRIEND();
                friend.setName(cursor.getString(0));
                friend.setId(cursor.getString(1));
                friend.setAvatar(cursor.getString(2));
                friends.add(friend);
            }
            cursor.close();
            sqLiteDatabase.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        Log.i("GETALLFRIENDS","friend count"+  friends.size());
        return friends;
    }

    public List<PLACE> getAllPlaces(){
        List<PLACE> places = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = arbaeenHelper.getReadableDatabase();
        // This method has no catch, so a query failure reaches the caller. ICON is selected as
        // index 6 but never read; the icon comes from the type map below.
        Cursor cursor = sqLiteDatabase.query(ArbaeenHelper.TABLE_PLACES,new String []{ArbaeenHelper.ID,
                        ArbaeenHelper.TITLE,
                        ArbaeenHelper.LAT,
                        ArbaeenHelper.LON,
                        ArbaeenHelper.TYPE,
                        ArbaeenHelper.DESCRIPTION,
                        ArbaeenHelper.ICON}
                ,null,null,null,null,null);
        // Maps the text stored in the TYPE column to drawable ids; two names share ic_area and two
        // share ic_iran. The map is rebuilt on every call and repeated in getSearchedPlaces and
        // getTypes, so a new category has to be added in all three.
        HashMap<String,Integer> categoryNames = new HashMap<>();
        categoryNames.put("هتل",R.drawable.ic_hotel);
        categoryNames.put("بیمارستان",R.drawable.ic_hospital);
        categoryNames.put("رستوران",R.drawable.ic_restaurant);
        categoryNames.put("موکب",R.drawable.ic_mokeb);
        categoryNames.put("عمود",R.drawable.ic_amod);
        categoryNames.put("محله",R.drawable.ic_area);
        categoryNames.put("زیارتی",R.drawable.ic_holy);
        categoryNames.put("درمانی",R.drawable.ic_medical);
        categoryNames.put("سایر",R.drawable.ic_other);
        categoryNames.put("پارکینگ",R.drawable.ic_parking);
        categoryNames.put("مدرسه",R.drawable.ic_school);
        categoryNames.put("کنسولگری ایران",R.drawable.ic_iran);
        categoryNames.put("دفتر حج و زيارت",R.drawable.ic_iran);
        categoryNames.put("ستاد گم شدگان",R.drawable.ic_lost);
        categoryNames.put("منطقه",R.drawable.ic_area);
        // Indices follow the projection above: 0 id, 1 title, 2 lat, 3 lon, 4 type, 5 description.
        while (cursor.moveToNext()){
            PLACE place = new PLACE();
            place.setId(cursor.getInt(0));
            place.setTitle(cursor.getString(1));
            place.setLat(cursor.getString(2));
            place.setLon(cursor.getString(3));
            place.setType(cursor.getString(4));
            place.setDescription(cursor.getString(5));
            // If setting the looked-up icon throws, a type containing ي is retried with each ي
            // replaced by ی, and any other type gets ic_other.
            try{
                place.setIcon(categoryNames.get(cursor.getString(4)));
            }
            catch (Exception e){
                if(cursor.getString(4).contains("ي")){
                    place.setIcon(categoryNames.get(cursor.getString(4).replace("ي","ی")));
                }
                else{
                    place.setIcon(R.drawable.ic_other);
                }
            }
            places.add(place);
        }
        cursor.close();
        sqLiteDatabase.close();
        return places;

    }

    /**
     * Same row mapping and icons as getAllPlaces, limited to rows whose title, description or type
     * contains query. The value is bound as an argument, yet % and _ in it still act as LIKE
     * wildcards: "ab" binds "%ab%" three times, an empty query binds "%%" and matches every
     * non-null value, and null becomes the text "%null%".
     */
    public List<PLACE> getSearchedPlaces(String query){
        List<PLACE> places = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = arbaeenHelper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(ArbaeenHelper.TABLE_PLACES,new String []{ArbaeenHelper.ID,
                        ArbaeenHelper.TITLE,
                        ArbaeenHelper.LAT,
                        ArbaeenHelper.LON,
                        ArbaeenHelper.TYPE,
                        ArbaeenHelper.DESCRIPTION,
                        ArbaeenHelper.ICON}
                ,ArbaeenHelper.TITLE+" LIKE ? OR "+ArbaeenHelper.DESCRIPTION+" LIKE ? OR "+ArbaeenHelper.TYPE+" LIKE ?",new String[]{"%"+query+"%","%"+query+"%","%"+query+"%"},null,null,null);

        HashMap<String,Integer> categoryNames = new HashMap<>();
        categoryNames.put("هتل",R.drawable.ic_hotel);
        categoryNames.put("بیمارستان",R.drawable.ic_hospital);
        categoryNames.put("رستوران",R.drawable.ic_restaurant);
        categoryNames.put("موکب",R.drawable.ic_mokeb);
        categoryNames.put("عمود",R.drawable.ic_amod);
        categoryNames.put("محله",R.drawable.ic_area);
        categoryNames.put("زیارتی",R.drawable.ic_holy);
        categoryNames.put("درمانی",R.drawable.ic_medical);
        categoryNames.put("سایر",R.drawable.ic_other);
        categoryNames.put("پارکینگ",R.drawable.ic_parking);
        categoryNames.put("مدرسه",R.drawable.ic_school);
        categoryNames.put("کنسولگری ایران",R.drawable.ic_iran);
        categoryNames.put("دفتر حج و زيارت",R.drawable.ic_iran);
        categoryNames.put("ستاد گم شدگان",R.drawable.ic_lost);
        categoryNames.put("منطقه",R.drawable.ic_area);
        while (cursor.moveToNext()){
            PLACE place = new PLACE();
            place.setId(cursor.getInt(0));
            place.setTitle(cursor.getString(1));
            place.setLat(cursor.getString(2));
            place.setLon(cursor.getString(3));
            place.setType(cursor.getString(4));
            place.setDescription(cursor.getString(5));
            try{
                place.setIcon(categoryNames.get(cursor.getString(4)));
            }
            catch (Exception e){
                if(cursor.getString(4).contains("ي")){
                    place.setIcon(categoryNames.get(cursor.getString(4).replace("ي","ی")));
                }
                else{
                    place.setIcon(R.drawable.ic_other);
                }
            }
            places.add(place);
        }
        cursor.close();
        sqLiteDatabase.close();
        return places;

    }

    /**
     * Grouping by TYPE returns one row per distinct type, so each CATEGORY is a unique type with
     * its icon; the single selected column is index 0.
     */
    public List<CATEGORY> getTypes(){
        List<CATEGORY> places = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = arbaeenHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(ArbaeenHelper.TABLE_PLACES
                ,new String []{ArbaeenHelper.TYPE}
                ,null
                ,null
                ,ArbaeenHelper.TYPE
                ,null
                ,null);

        HashMap<String,Integer> categoryNames = new HashMap<>();
        categoryNames.put("هتل",R.drawable.ic_hotel);
        categoryNames.put("بیمارستان",R.drawable.ic_hospital);
        categoryNames.put("رستوران",R.drawable.ic_restaurant);
        categoryNames.put("موکب",R.drawable.ic_mokeb);
        categoryNames.put("عمود",R.drawable.ic_amod);
        categoryNames.put("محله",R.drawable.ic_area);
        categoryNames.put("زیارتی",R.drawable.ic_holy);
        categoryNames.put("درمانی",R.drawable.ic_medical);
        categoryNames.put("سایر",R.drawable.ic_other);
        categoryNames.put("پارکینگ",R.drawable.ic_parking);
        categoryNames.put("مدرسه",R.drawable.ic_school);
        categoryNames.put("کنسولگری ایران",R.drawable.ic_iran);
        categoryNames.put("دفتر حج و زيارت",R.drawable.ic_iran);
        categoryNames.put("ستاد گم شدگان",R.drawable.ic_lost);
        categoryNames.put("منطقه",R.drawable.ic_area);

        while (cursor.moveToNext()){
            CATEGORY place = new CATEGORY();
            place.setTitle(cursor.getString(0));
            try{
                place.setIcon(categoryNames.get(cursor.getString(0)));
            }
            catch (Exception e){
                if(cursor.getString(0).contains("ي")){
                    place.setIcon(categoryNames.get(cursor.getString(0).replace("ي","ی")));
                }
                else{
                    place.setIcon(R.drawable.ic_other);
                }
            }

            places.add(place);
        }
        cursor.close();
        sqLiteDatabase.close();
        return places;

    }


    /**
     * Holds the database name, version and the table and column names the adapter uses; the outer
     * class can call the private constructor and read the private constants because this class is
     * nested in it.
     */
    static class ArbaeenHelper extends SQLiteOpenHelper {

        /**
         * A database file created at a lower version makes SQLiteOpenHelper call onUpgrade when it
         * is first opened.
         */
        private static final int DATABASE_VERSION = 2;
        //database Name
        private static final String DATABASE_NAME = "Arbaeen_database";
        //table names
        private static final String TABLE_PLACES = "PLACES";
        private static final String TABLE_FRIENDS = "FRIENDS";

        //column names
        private static final String ID = "id";
        private static final String TITLE = "title";
        /**
         * Coordinates are stored as VARCHAR and come back from the cursor as strings.
         */
        private static final String LAT = "lat";
        private static final String LON = "lon";
        private static final String TYPE = "type";
        private static final String DESCRIPTION = "description";
        private static final String ICON = "icon";
        //friends
        private static final String NAME = "name";
        private static final String NUMBER = "number";
        private static final String PHOTO = "photo";

        private ArbaeenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Logs at error level whenever a helper is built, which is once per adapter.
            Log.e("sql","created");
        }

        /**
         * SQLiteOpenHelper runs this only when the database file does not exist yet. If the first
         * CREATE fails, the SQLException skips the second one and is only logged.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                sqLiteDatabase.execSQL(
                        "CREATE TABLE " + TABLE_PLACES + " ( " +
                                ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                                TITLE + " VARCHAR NOT NULL," +
                                LAT + "         VARCHAR, " +
                                LON + "         VARCHAR, " +
                                TYPE + "         VARCHAR, " +
                                DESCRIPTION + " TEXT, " +
                                ICON + " VARCHAR " + ");");
                sqLiteDatabase.execSQL(
                        "CREATE TABLE " + TABLE_FRIENDS + " ( " +
                                ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," +
                                NAME + "         VARCHAR, " +
                                NUMBER + "         VARCHAR, " +
                                PHOTO + "         VARCHAR ); ");
            }
            catch (SQLException e){
                e.printStackTrace();
            }

        }

        /**
         * Empty, so a database opened at an older version keeps its existing tables and columns.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }
    }

}
