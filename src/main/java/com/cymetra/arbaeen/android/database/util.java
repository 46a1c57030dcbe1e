/*
 * Installs a prebuilt database by copying an asset byte for byte into SchemaHelper.DBPATH. The
 * one-argument constructor also replaces an existing "drawable_cache.so" when a signed user is
 * still held in Constants or when the stored App_Version is not 9. In those cases it carries the
 * user across the swap: the user is saved to Constants, the file is overwritten, the user is
 * inserted into the new database through SchemaHelper, and only then is the saved copy cleared.
 */
package com.cymetra.arbaeen.android.database;

import android.content.Context;
import android.util.Log;

import com.cymetra.arbaeen.android.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class util {

    /**
     * Copies the named asset only when no database of that name exists; an existing file is left
     * as it is.
     */
    public util(Context context,String DB_NAME) {
        boolean mhdbExists = context.getDatabasePath(DB_NAME).exists();
        if (!mhdbExists) {
            copyDatabase(context,DB_NAME);
        }
    }
    public util(Context context) {
        boolean mhdbExists = context.getDatabasePath("drawable_cache.so").exists();
        if (!mhdbExists) {
            copyDatabase(context);
        }
        else {
            try {
                // A user still held in Constants means an earlier replacement did not finish,
                // because clearSignedUser runs only after a successful copy and insert, so the
                // copy and restore are tried again here.
                if (Constants.getSignedUser(context)!=null){
                    if(copyDatabase(context)){
                        new SchemaHelper(context).insertSignedUser(Constants.getSignedUser(context));
                        Constants.clearSignedUser(context);
                    }
                }else{

                    try {
                        SchemaHelper schemaHelper = new SchemaHelper(context);
                        // Reading the version opens the existing database; if that throws, the
                        // catch below treats the file as unusable and copies the asset again.
                        int var = schemaHelper.getVariable().App_Version;
                        // on a version change, keep the signed user across the database replacement
                        if(var!=9) {
                            // The save has to come before copyDatabase, because the copy
                            // overwrites the file that holds the current user.
                            Constants.saveSignedUser(context, schemaHelper.getCurrentUser());
                            if (copyDatabase(context)) {
                                new SchemaHelper(context).insertSignedUser(Constants.getSignedUser(context));
                                Constants.clearSignedUser(context);
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        if (Constants.getSignedUser(context)!=null){
                            if(copyDatabase(context)){
                                new SchemaHelper(context).insertSignedUser(Constants.getSignedUser(context));
                                Constants.clearSignedUser(context);
                            }
                        }else{
                            copyDatabase(context);
                        }
                    }

                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only after the whole asset has been written; any IOException, including a
     * missing asset, is logged and gives false.
     */
    private boolean copyDatabase(Context context,String DB_NAME) {
        try (InputStream mInputStream = context.getAssets().open(DB_NAME)) {
            String outFileName = SchemaHelper.DBPATH + DB_NAME;
            File f = new File(SchemaHelper.DBPATH);
            // mkdir creates only the last directory level, so the parent of DBPATH must already
            // exist.
            if (!f.isDirectory()) {
                f.mkdir();
            }
            try{
                File cache = context.getCacheDir();
                if (!cache.isDirectory()) {
                    cache.mkdir();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // FileOutputStream truncates an existing file, so the old database is replaced, not
            // appended to; the loop ends when read returns -1 at the end of the asset.
            try (OutputStream mOutputStream = new FileOutputStream(outFileName)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = mInputStream.read(buffer)) > 0) {
                    mOutputStream.write(buffer, 0, length);
                }
                mOutputStream.flush();
            }
            Log.i("MainActivity", "Database Copied !");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same copy as the two-argument version, fixed to the "drawable_cache.so" asset.
     */
    private boolean copyDatabase(Context context) {
        try (InputStream mInputStream = context.getAssets().open("drawable_cache.so")) {
            String outFileName = SchemaHelper.DBPATH + "drawable_cache.so";
            File f = new File(SchemaHelper.DBPATH);
            if (!f.isDirectory()) {
                f.mkdir();
            }

            try{
                File cache = context.getCacheDir();
                if (!cache.isDirectory()) {
                    cache.mkdir();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try (OutputStream mOutputStream = new FileOutputStream(outFileName)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = mInputStream.read(buffer)) > 0) {
                    mOutputStream.write(buffer, 0, length);
                }
                mOutputStream.flush();
            }
            Log.i("MainActivity", "Database Copied !");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
