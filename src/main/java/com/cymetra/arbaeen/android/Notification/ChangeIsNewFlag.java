/*
 * Sends one multipart POST that reports a list of requests to the server under the type "isOld",
 * off the main thread. The init task takes four strings, builds a ChangeIsNewFlag and calls
 * getUrlString, which delegates to getUrlBytes. getUrlBytes opens the connection, writes the form
 * fields through addFormField and reads the whole reply. Any failure turns into a null result, and
 * onPostExecute marks the shared UploadStatus complete only for a non-null result.
 */
package com.cymetra.arbaeen.android.Notification;

import android.os.AsyncTask;
import android.util.Log;

import com.cymetra.arbaeen.android.UploadStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChangeIsNewFlag {




    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    /**
     * The Content-Type header carries this value as is, while each body part starts with
     * twoHyphens followed by it, as multipart syntax requires.
     */
    public static String boundary =  "------------------------7da24f2e50046";


    /**
     * Returns the reply with line breaks removed, "" for an empty body, or null if the URL is
     * malformed, the connection cannot be opened or any I/O step throws.
     */
    public String getUrlBytes(String urlSpec,String pid,String hash,String oldRequests)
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

            // All fields must be written before getResponseCode sends the request; only hash
            // passes last=true, so it must stay the final field to close the body.
            addFormField(outputStream, "pid", pid);
            addFormField(outputStream, "type", "isOld");
            addFormField(outputStream, "oldList", oldRequests);
            addFormField(outputStream, "hash", hash, true);
            // Asking for the response code sends the buffered body and waits for the server, so
            // reading the input below starts only after the reply has come.
            conn.getResponseCode();
            conn.getResponseMessage().toString();

            try{
                DataInputStream inputStream = new DataInputStream(conn.getInputStream());
                String  strLine = null;
                // readLine drops line terminators, so a reply of "a\nb" comes back as "ab".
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
     * Writes one part: the boundary line, a Content-Disposition header naming the field, a blank
     * line, the value and CRLF, plus the closing "--boundary--" marker when last is set.
     * writeBytes keeps only the low eight bits of each char. Write errors are only logged, so the
     * caller carries on.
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


    public String getUrlString(String urlSpec,String pid,String hash,String oldRequests) {
        try {
            return getUrlBytes(urlSpec,pid,hash,oldRequests);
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
        UploadStatus uploadStatus ;

        public init(final UploadStatus uploadStatus) {
            this.uploadStatus = uploadStatus ;
        }

        /**
         * Expects server, pid, hash and the old request list in that order; a shorter array throws
         * inside the try and yields null.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                String server           = strings[0];
                String pid              = strings[1];
                String hash             = strings[2];
                String oldRequests      =  strings[3];

                ChangeIsNewFlag changeIsNewFlag = new ChangeIsNewFlag();
                return changeIsNewFlag.getUrlString(server,pid,hash,oldRequests);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A null result leaves uploadStatus untouched; an empty reply still counts as
                // success.
                if (s == null) return;
                uploadStatus.error= UploadStatus.uploadError.no ;
                uploadStatus.complete = true ;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
