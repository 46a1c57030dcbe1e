/*
 * Sends a location as a multipart/form-data POST with pid, hash and optional type, name and date
 * fields, and returns the reply body. The init task has two modes, chosen by its constructor.
 * Built with an Activity, it reports the result with a toast and closes that activity. Built with
 * a stored row id, a context and a date, it runs without UI and deletes that row from the local
 * database on a reply of exactly "1". doInBackground takes four parameters (url, latlong, pid,
 * hash) or six, which add type and search name.
 */
package com.cymetra.arbaeen.android;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.util.ActionHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PostLocation {

    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    /**
     * The Content-Type header and every part delimiter use this same boundary string.
     */
    public static String boundary = "------------------------7da24f2e50046";

    /**
     * Unlike PostData, a failure reading the reply returns null here rather than an empty string.
     */
    public String getUrlBytes(String urlSpec, String latlong, String pid, String hash, String type, String search_name, String date) {
        String fullResponse = "";

        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(urlSpec);
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
        try {
            conn = (HttpURLConnection) url.openConnection();
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
        if (conn == null) {
            return null;
        }
        try {
            // Allow Inputs & Outputs
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Enable POST method
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setConnectTimeout(20000);
            // 20000 ms, that is 20 seconds, for connecting and for each read.
            conn.setReadTimeout(20000);

            conn.connect();

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());

            // The fields go in this order: latlong; type, name and date only when non-empty; pid;
            // and hash last with isLast, so the closing boundary ends the body.
            addFormField(out,"latlong", latlong);
            if(type != null && !type.isEmpty()) addFormField(out,"type", type);
            // URL-encoding as UTF-8 turns the name into ASCII escapes, which writeBytes can carry
            // whole; for example, a space becomes "+".
            if(search_name != null && !search_name.isEmpty()) addFormField(out,"name", URLEncoder.encode(search_name,"UTF-8"));
            if(date != null && !date.isEmpty()) addFormField(out,"date", date);
            addFormField(out, "pid",pid);
            addFormField(out, "hash",hash , true);

            // getResponseCode sends the request and waits for the status; the code and message
            // values are discarded.
            conn.getResponseCode();
            conn.getResponseMessage().toString();

            DataInputStream inStream;
            try {
                inStream = new DataInputStream(conn.getInputStream());
                String str;
                while ((str = inStream.readLine()) != null)
                {
                    // Lines are joined without separators into one string.
                    fullResponse += str;
                    Log.e("Tag","SOF Server Response"+str);
                }
                inStream.close();
            }catch (Exception ex){
                // An error status makes getInputStream throw, so it and any other read failure
                // return null, which init treats as failure.
                ex.printStackTrace();
                return null;
            }
            out.flush();
            out.close();

            return fullResponse;
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    public static void addFormField(DataOutputStream out,String fieldName ,String value,boolean isLast)
    {
        try
        {
            out.writeBytes(twoHyphens + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineEnd);
            out.writeBytes(lineEnd);
            out.writeBytes(value);
            out.writeBytes(lineEnd);
            if(isLast)out.writeBytes(twoHyphens + boundary + twoHyphens);
        }
        catch(Exception e)
        {
            Log.i("error",e.toString());
        }
    }

    public static void addFormField(DataOutputStream out,String fieldName ,String value)
    {
        addFormField(out ,fieldName ,value ,false);
    }

    public String getUrlString(String urlSpec, String latlong, String pid, String hash, String type, String search_name, String date) {
        String res = null;
        try {
            res = getUrlBytes(urlSpec, latlong , pid , hash , type , search_name , date);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    public static class init extends AsyncTask<String, Void, String> {

        private Activity context;
        private Context thisContext;
        /**
         * _id stays -1 for the Activity constructor; any other value marks the background mode
         * whose stored row is deleted on success.
         */
        int _id = -1;
        /**
         * Sent as the date field. It stays null for the Activity constructor, so no date field is
         * written in that mode.
         */
        String r_date = null;

        public init(Activity context, int [] actionButtons){
            this.actionButtons = actionButtons;
            this.context = context;
        }

        /**
         * Button ids passed back to hideLoading along with the indicator; set only by the Activity
         * constructor.
         */
        int [] actionButtons;

        public init(int id , Context cx ,String rDate){
            Log.i("Post Location", "location service called it and post location id:"+id+" rdate: "+ rDate);
            this._id = id;
            this.thisContext = cx;
            this.r_date = rDate;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                PostLocation postLocation = new PostLocation();

                String url = null;
                String latlong = null;
                String pid = null;
                String hash = null;
                String type = null;
                String search_name = null;
                // Any parameter count other than 4 or 6 leaves url null, so building the URL fails
                // and null comes back.
                switch (params.length) {
                    case 4:
                        url = params[0];
                        latlong = params[1];
                        pid = params[2];
                        hash = params[3];
                        type = null;
                        search_name = null;
                        break;
                    case 6:
                        url = params[0];
                        latlong = params[1];
                        pid = params[2];
                        hash = params[3];
                        type = params[4];
                        search_name = params[5];
                        break;
                }
                return postLocation.getUrlString( url, latlong, pid, hash, type,search_name,r_date);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // context is non-null only in Activity mode. There, success needs the exact body "1",
            // and both branches hide loading, show a toast and finish the activity.
            if(context != null){
                if (res != null && !res.isEmpty() && res.equals("1")) {
                    Log.i("response:" ,res);
                    ActionHelper.hideLoading(context , R.id.loading , actionButtons);
                    Toast.makeText(context, "آپدیت انجام شد" , Toast.LENGTH_LONG).show();
                    context.finish();
                }else{
                    ActionHelper.hideLoading(context , R.id.loading , actionButtons);
                    Toast.makeText(context, "خطا در برقراری ارتباط" , Toast.LENGTH_LONG).show();
                    context.finish();
                }
            }else {
                // In the background case too, only the exact body "1" counts as success.
                if (res != null && res.equals("1")) {
                    // The stored location is deleted only when an id and a context were supplied;
                    // a failed send leaves the row in place, and a failed delete is only logged.
                    if (_id != -1) {
                        try {
                            if (thisContext != null) {
                                SchemaHelper db = new SchemaHelper(thisContext);
                                db.deleteLocation(_id);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    Log.i("response:", res);
                } else {
                    Log.i("response:", "not internet");
                }
            }
        }
    }
}
