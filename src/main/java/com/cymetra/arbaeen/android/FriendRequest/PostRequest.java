/*
 * Sends a friend-request action as a multipart POST with the fields rel, do, type, pid and hash,
 * and handles the server's reply on the UI thread. The nested init task runs getUrlString in the
 * background with six string parameters. A reply of exactly "1" counts as success. On success, a
 * task holding only an activity starts GetAllRequest to reload the current user's requests. A task
 * holding buttons or an upload status instead marks that status complete, hides the loading view
 * and shows a toast. Any other reply shows a toast and hides the loading view.
 */
package com.cymetra.arbaeen.android.FriendRequest;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.UploadStatus;
import com.cymetra.arbaeen.android.crypto.MD5Hash;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.util.ActionHelper;
import com.cymetra.arbaeen.android.util.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostRequest {

    public static String boundary =  "------------------------7da24f2e50046";
    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";

    public PostRequest() {

    }
    /**
     * Parameter t is sent as the "type" field and d as the "do" field. Like GetFriendLocation, it
     * returns the joined response lines, or null on any connection, write or read failure.
     */
    public String getUrlBytes(String urlSpec, String pid, String hash, String rel, String t, String d) {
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
        if(httpURLConnection == null) return null;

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
            DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());

            // Five fields are written in a fixed order, and only the last, hash, writes the
            // closing delimiter.
            addFormField( dos,"rel", rel);
            addFormField( dos,"do", d);
            addFormField( dos,"type",t);
            addFormField( dos,"pid", pid);
            addFormField( dos,"hash", hash, true);


            // Requesting the status sends the body. An error status makes getInputStream throw,
            // giving null.
            httpURLConnection.getResponseCode();
            httpURLConnection.getResponseMessage().toString();
            try
            {
                DataInputStream inStream =new DataInputStream( httpURLConnection.getInputStream() );
                String str = "";
                // Terminators are stripped, so a body of "1\n" becomes "1" and passes the exact
                // "1" check in onPostExecute.
                while (( str = inStream.readLine()) != null)
                {
                    resp = resp + str;
                    Log.e("Tag", "SOF Server Response"+str);
                }
                inStream.close();
            }
            catch (Exception ioex){
                ioex.printStackTrace();
                return null;
            }



            dos.flush();

            dos.close();

            return resp;

        } catch (Exception io) {
            io.printStackTrace();
            return null;
        }
    }

    /**
     * Same part layout as in GetFriendLocation. Write errors are only logged, and writeBytes keeps
     * just the low byte of each char.
     */
    public static void addFormField(DataOutputStream outputStream, String fieldName, String fieldValue, boolean isLast) {
        try {

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(fieldValue);
            outputStream.writeBytes(lineEnd);

            if(isLast)
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens );
        } catch (Exception e) {
            Log.i("error", e.toString());
        }
    }

    public String getUrlString(String urlSpec, String pid, String hash, String rel, String t, String d) {
        try {
            return getUrlBytes(urlSpec, pid,  hash,  rel, t,  d);
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    public static void addFormField(DataOutputStream outputStream, String fieldName, String fieldValue) {
        addFormField(outputStream, fieldName, fieldValue, false);
    }

    /**
     * The constructor used decides the success path: only an activity means a reload of all
     * requests, while buttons and an UploadStatus mean status updates and a toast.
     */
    public static class init extends AsyncTask<String, Void, String>
    {
        private Activity context;
        int[] actionButtons;
        /**
         * This object is shared with the caller, which can read its uploading, complete and error
         * flags after the task ends.
         */
        UploadStatus uploadStatus;
        private Context thisContext;

        int _id = -1;
        String r_date = null;

        public init(Activity context) {
            this.context=context;
        }
        public init(Activity context, int[] actionButtons, UploadStatus uploadStatus) {
            this.actionButtons=actionButtons;
            this.context=context;
            this.uploadStatus=uploadStatus;
        }
        @Override
        protected String doInBackground(String... params) {

            try {
                PostRequest postRequest = new PostRequest();
                String addr = params[0];
                String pid = params[1];
                String hash = params[2];
                String rel =params[3];
                String type =params[4];
                String d =params[5];

                return postRequest.getUrlString(addr,pid,hash,rel,type,d);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }

        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // uploading is cleared before either branch, so the caller sees the upload as finished
            // whether it succeeded or not.
            if(uploadStatus != null) uploadStatus.uploading = false;
            if(result != null && result.equals("1")) {
                // This branch needs the one-argument constructor, or nulls passed to the other
                // one.
                if (context != null && actionButtons== null && uploadStatus==null) {

                    String url = Constants.DYNAMIC_IP(context) + Constants.ALLREQUEST;

                    //get the current user...
                    SchemaHelper schemaHelper = new SchemaHelper(context);
                    SignedUser user = schemaHelper.getCurrentUser();

                    String pid =user.MeliCode; //get the user melicode

                    //Get the hash for melicode...
                    MD5Hash md5Hash = new MD5Hash();
                    // The MeliCode and its GET_PUBLIC_HASH value form the same pid and hash pair
                    // the request fields use.
                    String hash = md5Hash.GET_PUBLIC_HASH(user.MeliCode);

                    new GetAllRequest(context).execute(url,pid,hash);

                }
                else {
                    // The status is marked complete with error set to no, so a caller polling
                    // uploadStatus sees success.
                    if(context!=null){
                        uploadStatus.error= UploadStatus.uploadError.no;
                        uploadStatus.complete=true;
                        ActionHelper.hideLoading(context,R.id.loading,actionButtons);
                        Toast.makeText(context, "درخواست با موفقیت ارسال شد", Toast.LENGTH_LONG).show();
                    }

                }
            }


            else {

                // Reached for a null result or any reply other than "1". The loading view is
                // hidden with the action buttons if present, or with null otherwise.
                Toast.makeText(context, "خطایی رخ داد مجدد امتحان کنید", Toast.LENGTH_LONG).show();

                if(actionButtons!=null) ActionHelper.hideLoading(context,R.id.loading,actionButtons);
                else ActionHelper.hideLoading(context,R.id.loading,null);

            }
        }
    }
}
