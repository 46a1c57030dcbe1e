/*
 * Posts a pid and hash as a multipart form and reads back a JSON array whose entries hold "pid"
 * and "latlong". It turns each entry into a PLACE_old using the locally stored person for that
 * pid, then puts an azure marker on the map for each place. doInBackground does the network call
 * and parsing off the UI thread and appends to the places list given to the constructor.
 * onPostExecute then appends one marker per place to the caller's markers list. Both lists are the
 * caller's own and are filled in place, so reusing them across runs adds to what they already
 * hold.
 */
package com.cymetra.arbaeen.android.FriendRequest;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cymetra.arbaeen.android.crypto.AES;
import com.cymetra.arbaeen.android.database.PersonInfo;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.sampleClasses.PLACE_old;
import com.cymetra.arbaeen.android.util.Convert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetFriendLocation  extends AsyncTask<String, Void, List<PLACE_old>> {
    GoogleMap map = null;
    /**
     * The Content-Type header and every part separator written by addFormField must use this same
     * string, or the server cannot split the body into fields.
     */
    public static String boundary =  "------------------------7da24f2e50046";
    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    Activity context=null;
    List<PLACE_old> places=new ArrayList<>();
    List< Marker> markers=null;

    /**
     * Returns every response line joined into one string, or an empty string for an empty body. It
     * returns null if the URL is malformed, the connection cannot be opened, or any write or read
     * throws.
     */
    public String getUrlBytes(String urlSpec, String pid, String hash) {
        String resp = "";

        URL url = null;
        try {
            url = new URL(urlSpec);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
        if (httpURLConnection == null) return null;

        try {
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

            httpURLConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setReadTimeout(20000);
            httpURLConnection.connect();

            // The output stream is taken after connect(), and both form fields must be written to
            // it before the response is requested below.
            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());


            addFormField(dos, "pid", pid);
            // Only the final field passes true, so the closing "--boundary--" delimiter follows
            // the hash part.
            addFormField(dos, "hash", hash, true);


            // Asking for the status sends the request and waits for the reply. For an error
            // status, getInputStream below throws, and the method returns null.
            httpURLConnection.getResponseCode();
            httpURLConnection.getResponseMessage().toString();
            try {
                DataInputStream inStream = new DataInputStream(httpURLConnection.getInputStream());
                String str = "";
                // readLine drops line terminators, so a body "[{...}" then "]" becomes "[{...}]"
                // with no separator.
                while ((str = inStream.readLine()) != null) {
                    resp = resp + str;
                    Log.e("Tag", "SOF Server Response" + str);
                }
                inStream.close();
            } catch (Exception ioex) {
                ioex.printStackTrace();
                return null;
            }
            dos.flush();
            dos.close();
            return resp;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes one part: a separator line, a Content-Disposition header, a blank line, then the
     * value and CRLF. writeBytes emits only the low eight bits of each char. A write failure is
     * logged and swallowed, so the body may be left partial without the caller knowing.
     */
    public static void addFormField(DataOutputStream outputStream, String fieldName, String fieldValue, boolean isLast) {
        try {

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(fieldValue);
            outputStream.writeBytes(lineEnd);

            if (isLast)
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens);
        } catch (Exception e) {
            Log.i("error", e.toString());
        }
    }

    /**
     * Delegates straight to getUrlBytes, with the same null-on-failure contract.
     */
    public String getUrlString(String urlSpec, String pid, String hash) {
        try {
            return getUrlBytes(urlSpec, pid, hash);
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    public static void addFormField(DataOutputStream outputStream, String fieldName, String fieldValue) {
        addFormField(outputStream, fieldName, fieldValue, false);
    }

    /**
     * The markers and places lists are kept by reference and filled later by the task, so the
     * caller sees the results in its own lists.
     */
    public GetFriendLocation(Activity context,  GoogleMap map, List< Marker> markers, List<PLACE_old> places) {
        this.context = context;
        this.map = map;
        this.markers=markers;
        this.places=places;
    }

    @Override
    protected List<PLACE_old> doInBackground(String... strings) {
        try {
            SchemaHelper schemaHelper = new SchemaHelper(context);
            String json = getUrlBytes(strings[0], strings[1], strings[2]);
            if(json==null || json.isEmpty()) {
                return places;
            }
            JSONArray arr = new JSONArray(json);
            for(int i=0;i< arr.length();i++){
                PersonInfo person = schemaHelper.getPerson(arr.getJSONObject(i).getString("pid"));
                LatLng latLng = Convert.stringToLatlng(arr.getJSONObject(i).getString("latlong"));

                PLACE_old place=new PLACE_old();
                place.setType("place");
                String password= Convert.pie + Convert.pie2;
                String salt= Convert.ii + Convert.ii2;
                // A decryption failure is only printed, and that place keeps no description.
                try
                {
                    // The person's MeliCode is decrypted with a password and salt each built by
                    // joining two Convert fields. If person is null, this inner catch absorbs the
                    // exception, but person.Name below then throws and the whole call returns
                    // null.
                    place.setDescription(AES.decrypt(password,salt,person.MeliCode));
                }
                catch (Exception e)
                {

                    e.printStackTrace();

                }
                // The id is the index within this response only. If places already held two
                // entries, the first new place still gets id 0, while the marker tag given in
                // onPostExecute would be 2.
                place.setId(i);
                place.setLat(Double.toString(latLng.latitude));
                place.setLon(Double.toString(latLng.longitude));
                place.setTitle(person.Name + " " + person.Family);

                places.add(place);
            }
            return places ;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<PLACE_old> places) {
        super.onPostExecute(places);
        if (places == null) Toast.makeText(context, "خطا در برقراری ارتباط", Toast.LENGTH_LONG).show();
        try {
            int i=0;
            for (PLACE_old p:places){
                LatLng ltg = Convert.stringToLatlng(p.getLat() + "," + p.getLon());
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(ltg)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                // The tag is the place's position in the full list, so places.get(tag) finds the
                // place behind a tapped marker.
                marker.setTag(i);
                markers.add(marker);
                // Only the first place moves the camera. It centres instantly, then zoomIn starts,
                // and the later zoomTo(1) animation over 2000 ms replaces it, ending at a very
                // wide view.
                if (i == 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(Convert.stringToLatlng(p.getLat() + "," + p.getLon())));
                    map.animateCamera(CameraUpdateFactory.zoomIn());
                    map.animateCamera(CameraUpdateFactory.zoomTo(1), 2000, null);

                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
