/*
 * Asks the server for new friendship requests and, when some arrive, shows a notification and
 * reports them back as seen. The init task posts pid, hash and the type "getNewRequests" through
 * getUrlBytes, which works like the request in ChangeIsNewFlag and returns null on any failure.
 * onPostExecute, back on the main thread, skips null, empty and "-1" replies. Otherwise it posts
 * notification 1, which opens friendshipRequests, and starts ChangeIsNewFlag.init with the whole
 * reply as the old list. That task receives the same UploadStatus and is the one that marks it
 * complete.
 */
package com.cymetra.arbaeen.android.Notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.cymetra.arbaeen.android.Activities.friendshipRequests;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.UploadStatus;
import com.cymetra.arbaeen.android.crypto.MD5Hash;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.util.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequests {


    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    public static String boundary =  "------------------------7da24f2e50046";


    /**
     * Returns the reply with line breaks stripped, "" for an empty body, or null if the URL, the
     * connection or any I/O step fails.
     */
    public String getUrlBytes(String urlSpec, String pid, String hash)
    {
        URL url = null ;
        String dataResponce="";
        try {
            url =new URL(urlSpec);
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection conn = null ;
        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        if(conn == null)
            return null;
        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");

            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            conn.connect();

            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            addFormField(outputStream, "pid", pid);
            addFormField(outputStream, "type", "getNewRequests");
            // The hash goes last with last=true so the closing boundary ends the body; every field
            // must be written before getResponseCode below sends the request.
            addFormField(outputStream, "hash", hash, true);

            conn.getResponseCode();
            conn.getResponseMessage().toString();

            try{
                DataInputStream inputStream = new DataInputStream(conn.getInputStream());
                String  strLine = null;
                while (( strLine = inputStream.readLine()) != null)
                {
                    dataResponce += strLine;
                    Log.e("Tag", "SOF Server Response"+strLine);
                }
                inputStream.close();
            } catch (Exception e) {e.printStackTrace();return null;}

            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {e.printStackTrace();return null;}

        return dataResponce;
    }

    /**
     * Same part layout as ChangeIsNewFlag.addFormField: boundary line, Content-Disposition, blank
     * line, value and CRLF, with the closing marker only when last is true; errors are only
     * logged.
     */
    public static void addFormField(DataOutputStream outputStream,String name, String value, boolean last)
    {
        try {
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(value);
            outputStream.writeBytes(lineEnd);

            if (last) {
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens);
            }
        } catch (Exception e) {Log.i("error" , e.toString());}
    }


    /**
     * Maps any exception escaping getUrlBytes to null.
     */
    public String getUrlString(String urlSpec,String pid,String hash) {
        try {
            return getUrlBytes(urlSpec,pid,hash);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void addFormField(DataOutputStream outputStream,String name, String value)
    {
        addFormField(outputStream, name, value, false);
    }


    public static class init extends AsyncTask<String,Void,String> {
        private Context context ;
        UploadStatus uploadStatus ;

        public init(Context context,UploadStatus uploadStatus) {
            this.context=context ;
            this.uploadStatus = uploadStatus ;
        }

        /**
         * Expects server, pid and hash in that order; a shorter array throws inside the try and
         * gives null.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                String server           = strings[0];
                String pid              = strings[1];
                String hash             = strings[2];

                GetRequests requests = new GetRequests();
                return requests.getUrlString(server,pid,hash);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Nothing is shown and uploadStatus stays unchanged when there is no context or the
            // reply is null or empty.
            if(context == null || s == null || s.isEmpty()) return;
            try {

                // The follow-up request goes to the address built from Constants, not to the
                // server given to doInBackground.
                final String server = Constants.DYNAMIC_IP(context) + Constants.REQUEST ;

                // A reply of "-1" also ends here, before any notification or follow-up request.
                if(s == null || s.isEmpty() || s.equals("-1")) return ;


                // The current user's MeliCode is sent as pid, together with its GET_PUBLIC_HASH
                // value, in the follow-up request.
                final String pid = new SchemaHelper(context).getCurrentUser().MeliCode ;
                final String pidHash = new MD5Hash().GET_PUBLIC_HASH(pid);
                final String oldRequests = s ;

                Intent resultIntent=new Intent(context, friendshipRequests.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent resultPendingIntent=PendingIntent.getActivity(context,0, resultIntent,0);
                // The count is the number of comma-separated entries: "12,34,56" gives 3, and
                // because split drops trailing empties "12,34," gives 2.
                NotificationCompat.Builder notification=new NotificationCompat.Builder(context)
                        .setContentTitle("درخواست دوستی زائریار")
                        .setContentText( s.split(",").length + " نفر درخواست مشاهده موقعیت شما را کرده اند ")
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(resultPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
                NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
                // The fixed id 1 makes each new notification replace the one shown before instead
                // of stacking.
                managerCompat.notify(1,notification.build());

                // report the shown requests back to the server so they are no longer new
                ChangeIsNewFlag.init set = new ChangeIsNewFlag.init(uploadStatus);
                set.execute(server,pid,pidHash,oldRequests);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
