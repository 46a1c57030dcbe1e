/*
 * Runs as a scheduled job that polls for friendship requests and records the device's position.
 * onStartJob starts the GetRequests poll for the signed-in user, then asks LocationManager for one
 * fix on the main looper and returns true so the job stays open; the listener handles that fix and
 * ends the job through jobFinished. If location permission is missing or the GPS provider is off,
 * no fix is requested and the job returns false at once. Each fix is saved to the "user"
 * preferences and posted through posLocation when it is the first one or has moved, and for a
 * signed-in user it is also stored and posted through SchemaHelper and PostLocation.
 */
package com.cymetra.arbaeen.android.Firebase;

import com.cymetra.arbaeen.android.Constants;
import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.maps.model.LatLng;
import com.cymetra.arbaeen.android.Notification.GetRequests;
import com.cymetra.arbaeen.android.PostLocation;
import com.cymetra.arbaeen.android.UploadStatus;
import com.cymetra.arbaeen.android.crypto.MD5Hash;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.util.Convert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JobScheduleTracking extends JobService {
    private static final String TAG = "MyJobService";

    LocationManager locationManager;
    LocationListener locationListenerGPS;
    /**
     * Latest fix, written by the listener. It stays null until this instance receives its first
     * fix.
     */
    LatLng currentLocation=null;
    @Override
    public boolean onStartJob(final JobParameters params) {

        // The older layer's signed-in pilgrim: their new friendship requests are polled on each run.
        final SchemaHelper schemaHelper = new SchemaHelper(this);
        final SignedUser signedUser = schemaHelper.getCurrentUser();
        // The hash is computed once per run and shared by the poll and by every location post
        // below. Both are skipped when no user is signed in.
        final String hash = signedUser != null ? new MD5Hash().GET_PUBLIC_HASH(signedUser.MeliCode) : null;
        if (signedUser != null) {
            new GetRequests.init(getApplicationContext(), new UploadStatus()).execute(schemaHelper.getVariable().API_POLL,
                    signedUser.MeliCode, hash);
        }


        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationListenerGPS = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                try {


                    Log.i(TAG,"location received");
                    currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    final SharedPreferences sp=getSharedPreferences("user", Context.MODE_PRIVATE);
                    if(sp!=null){

                        // Nothing is posted to the GPS endpoint unless a "token" is saved. Without
                        // one, the fix only reaches the SchemaHelper branch below.
                        if((sp.getString("token",null))!=null){


                            final String token=sp.getString("token","");



                            if((sp.getString("latlng",null))!=null){     //location not null
                                // The saved position is the last one posted, not the last one
                                // received, because the preference is rewritten only when a post
                                // is made.
                                LatLng oldLatlng= Convert.stringToLatlng((sp.getString("latlng",null)));

                                // Arguments go as current latitude, old latitude, current
                                // longitude, old longitude. Example: a distance of 15 leaves the
                                // preference and the server untouched, while a distance of 25
                                // replaces the saved position and posts it.
                                double dist= Convert.getMeterFromLatlng(currentLocation.latitude,oldLatlng.latitude,currentLocation.longitude,oldLatlng.longitude);
                                if(dist>20){    //if location changed send a post request
                                    // The new position is saved before the post starts, so a
                                    // failed post is not retried. The next fix is measured against
                                    // this position.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("latlng", Convert.latLngToString(currentLocation));
                                    editor.apply();
                                    posLocation pos=new posLocation(){
                                        @Override
                                        protected void onPostExecute(final String response) {
                                            Log.i(TAG,"executed success");
                                            super.onPostExecute(response);
                                        }


                                    };
                                    pos.execute(token,Convert.latLngToString(currentLocation));

                                }

                            }
                            else{  //location is null send latlng
                                // For the first fix with a token, the position is saved as the
                                // baseline and posted unconditionally.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("latlng", Convert.latLngToString(currentLocation));
                                editor.apply();

                                posLocation pos=new posLocation(){
                                    @Override
                                    protected void onPostExecute(final String response) {
                                        Log.i(TAG,"executed success");
                                        super.onPostExecute(response);
                                    }


                                };
                                pos.execute(token,Convert.latLngToString(currentLocation));

                            }
                        }



                    }

                    // The older layer keeps each fix and posts every kept one to its server; a
                    // failed post leaves its row for the next run.
                    if (signedUser != null) {
                        // The time is stored as a decimal string of epoch milliseconds.
                        schemaHelper.insertLocation(Convert.latLngToString(currentLocation), Long.toString(System.currentTimeMillis()));
                        String url = com.cymetra.arbaeen.android.util.Constants.DYNAMIC_IP(getApplicationContext())
                                + com.cymetra.arbaeen.android.util.Constants.LOCATION;
                        for (com.cymetra.arbaeen.android.database.Location stored : schemaHelper.getAllLocations())
                            new PostLocation.init(stored.Id, getApplicationContext(), stored.RDate).execute(url, stored.latLng, signedUser.MeliCode, hash);
                    }

                }catch (Exception e){
                    // Any exception while the fix is handled is only printed. jobFinished still
                    // runs afterwards, so the job is not left open.
                    e.printStackTrace();
                }
                // the run ends once its fix has been handled
                jobFinished(params, false);


            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // Only ACCESS_FINE_LOCATION is checked. Without it, or with GPS off, no listener is
        // registered and the method falls through to return false.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG,"we have permission");

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                Log.i(TAG,"gps is online");


                // The criteria ask for coarse accuracy, so LocationManager picks the provider that
                // best fits them. That provider need not be GPS, even though an enabled GPS is the
                // precondition checked above.
                Criteria c = new Criteria();

                c.setAccuracy(Criteria.ACCURACY_COARSE);
                locationManager.requestSingleUpdate(c, locationListenerGPS, Looper.getMainLooper());
                // Returning true tells the dispatcher that work continues after this method
                // returns. The listener's jobFinished call closes the job.
                return true;


            }

        }


        // Returning false marks the job finished at once. The GetRequests poll started above keeps
        // running on its own.
        return false;

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "job stoped ...");
        // Returning false asks the dispatcher not to reschedule a stopped run.
        return false;
    }



    /**
     * Posts one token and position pair to Constants.API_GPS as a multipart/form-data body. It
     * returns the server's response lines joined without separators, or null if any step fails.
     */
    private class posLocation extends AsyncTask<String,Void,String> {
        public String lineEnd = "\r\n";
        public String twoHyphens = "--";
        /**
         * Each part begins with "--" plus this value, and the body ends with "--" plus this value
         * plus "--", so the value must not appear inside any field.
         */
        public String boundary =  "------------------------7da24f2e50046";


        @Override
        protected String doInBackground(String... params) {

            StringBuilder response = new StringBuilder();
            String token="";
            String latLong="";
            URL url=null;
            try {
                token = params[0];
                latLong = params[1];
                // params[0] is the token and params[1] the serialized position. Passing fewer than
                // two arguments throws here and yields null.
                url = new URL(Constants.API_GPS);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


            HttpURLConnection conn=null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }

            if(conn==null){
                return null;
            }

            DataOutputStream dos;
            try {


                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Both the connect and read timeouts are 20 seconds.
                conn.setConnectTimeout(1000 * 20);
                conn.setReadTimeout(1000*20);
                conn.connect();

                dos = new DataOutputStream(conn.getOutputStream());
                // Fields are written in order, and only the last one is passed end as true, which
                // appends the closing boundary. A field written after it would fall outside the
                // multipart body.
                addFormField(dos, "token", token);
                addFormField(dos, "latlong", latLong,true);


            }
            catch (Exception e){
                e.printStackTrace();
                return null;

            }


            try {
                // Reading the response code sends the request. The reply is then read line by
                // line.
                conn.getResponseCode();

                java.io.DataInputStream ds = new java.io.DataInputStream(conn.getInputStream());
                String s = "";
                try {
                    // readLine drops line terminators, so a reply of several lines comes back as
                    // one concatenated string.
                    while ((s = ds.readLine()) != null) {
                        response.append(s);
                        Log.e("Tag", "SOF Server Response" + s);
                    }
                    ds.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // The output stream is flushed and closed only after the response has been read.
                // An exception while reading returns null before this point.
                dos.flush();
                dos.close();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return response.toString();
        }

        public void addFormField(DataOutputStream out,String name, String value) {
            addFormField(out,name,value,false);
        }

        /**
         * For name "token" and value "abc", this writes "--" + boundary + CRLF, then
         * Content-Disposition: form-data; name="token" + CRLF, a blank CRLF line, abc and CRLF.
         * With end set to true, the closing delimiter follows with no trailing CRLF.
         */
        public void addFormField( DataOutputStream out, String name, String value,boolean end ) {
            try{

                out.writeBytes(twoHyphens + boundary + lineEnd);
                out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
                out.writeBytes(lineEnd);
                out.writeBytes(value);
                out.writeBytes(lineEnd);
                if(end){
                    out.writeBytes(twoHyphens + boundary + twoHyphens);
                }

            }
            catch (Exception e){
                // Write failures are only logged, so doInBackground goes on and sends whatever
                // part of the body was written.
                Log.i("error",e.toString());

            }


        }

    }


}
