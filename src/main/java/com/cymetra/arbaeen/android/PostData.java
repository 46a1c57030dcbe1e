/*
 * Uploads a file stream as a multipart/form-data POST together with pid and hash fields, and
 * returns the server's reply body as one string. getUrlBytes writes the file part, then pid, then
 * hash, which closes the body, and reads the reply line by line. getUrlString only wraps it. The
 * init task runs it in the background with URL, extension, pid and hash as its four parameters,
 * then opens LocalSearchResult with the reply or shows a toast.
 */
package com.cymetra.arbaeen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cymetra.arbaeen.android.util.ActionHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostData {


    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    /**
     * Every part starts with "--" plus this boundary, and the body ends with "--", the boundary
     * and "--". The Content-Type header announces the same string, so both must stay in step.
     */
    public static String boundary = "------------------------7da24f2e50046";

    public String getUrlBytes(String urlSpec, InputStream IN, String Extension, String pid, String hash) {
        // Returned as is when the server sends an empty body or reading the reply fails, so a
        // connection that opened yields "" rather than null.
        String fullResponse = "";

        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(urlSpec);
            conn = (HttpURLConnection) url.openConnection();
        }catch (Exception ex){
            ex.printStackTrace();
            // A malformed URL or a failed openConnection returns null before any request is made.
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
            // 20000 ms is 20 seconds, both for connecting and for each read.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            // Enable POST method
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.connect();

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());

            // Read file
            try {
                // The file is read in chunks of up to 1 MiB (1048576 bytes) until the end of the stream.
                int bufferSize = 1048576;
                byte[] buffer = new byte[bufferSize];

                // Read file
                int bytesRead = IN.read(buffer, 0, bufferSize);

                out.writeBytes(twoHyphens + boundary + lineEnd);
                // The file part is named "p" and its filename is "test." plus the extension, for
                // example "test.jpg" for "jpg"; no part Content-Type is sent.
                out.writeBytes("Content-Disposition: form-data; name=\"p\"; filename=\"test."+ Extension +"\"" + lineEnd);
                out.writeBytes(lineEnd);

                // The loop stops when a read returns -1 at the end of the stream.
                while (bytesRead > 0) {
                    out.write(buffer, 0, bytesRead);
                    bytesRead = IN.read(buffer, 0, bufferSize);
                }
                // This CRLF ends the file bytes before the next boundary line.
                out.writeBytes(lineEnd);

                addFormField(out, "pid",pid);
                // hash is written last with isLast true so the closing boundary follows it; a
                // field added after it would fall outside the body.
                addFormField(out, "hash",hash,true);
                Log.i("yeahhhhhh" ,"Exist");
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
                return null;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                return null;
            }

            // Responses from the server (code and message)
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage().toString();
            Log.i("joshtag", "HTTP Response is : "
                    + serverResponseMessage + ": " + serverResponseCode);

            DataInputStream inStream;
            try {
                inStream = new DataInputStream(conn.getInputStream());
                String str;
                while ((str = inStream.readLine()) != null) {
                    // Lines are joined without separators, so a reply of the lines "a" and "b"
                    // comes back as "ab".
                    fullResponse += str;
                    Log.e("Tag", "SOF Server Response" + str);
                }
                inStream.close();
            } catch (IOException ioex) {
                Log.e("Tag", "SOF error: " + ioex.getMessage(), ioex);
            }

            out.flush();
            out.close();

            return fullResponse;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes one text part: the boundary line, a Content-Disposition with the field name, a blank
     * line, the value and a CRLF. writeBytes keeps only the low byte of each char. Write errors
     * are logged here and not passed to the caller.
     */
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

    /**
     * Shorthand for a field that is not the last one, so no closing boundary is written.
     */
    public static void addFormField(DataOutputStream out,String fieldName ,String value)
    {
        addFormField(out , fieldName , value , false);
    }

    public String getUrlString(String urlSpec, InputStream IN, String Extension, String pid, String hash) {
        String res = null;
        try {
            res = getUrlBytes(urlSpec, IN, Extension, pid , hash);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Expects the parameters in the order URL, extension, pid, hash. The file stream and the
     * button ids to restore come through the constructor.
     */
    public static class init extends AsyncTask<String, Void, String> {

        private InputStream IN;
        private Activity context;
        int[] actionButtons = null;

        public init(InputStream in, Activity acontext, int[] actionButtons) {
            this.actionButtons = actionButtons;
            context = acontext;
            IN = in;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                Log.i("params[0]",params[0]);
                PostData postData = new PostData();
                return postData.getUrlString( params[0], IN , params[1] , params[2] , params[3]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);

            // Every branch hides the loading indicator first. A reply of exactly "-1" shows a
            // toast. Any other non-empty reply goes unparsed to LocalSearchResult as the
            // face_search input. A null or empty reply shows a connection-error toast.
            if (res != null && !res.isEmpty()) {
                if(res.equals("-1")){
                    ActionHelper.hideLoading(context , R.id.loading , actionButtons);
                    Toast.makeText(context, "عکس بروزی از تصویر مورد نظر در سامانه قرار نگرفته است", Toast.LENGTH_LONG).show();
                }else {
                    Log.i("response:" ,res);
                    ActionHelper.hideLoading(context , R.id.loading , actionButtons);
                    Intent intent = new Intent(context, LocalSearchResult.class);
                    intent.putExtra("type" , "face_search");
                    intent.putExtra("input", res);
                    context.startActivity(intent);
                }
            } else {
                ActionHelper.hideLoading(context , R.id.loading , actionButtons);
                Toast.makeText(context, "خطا در برقراری ارتباط" , Toast.LENGTH_LONG).show();
            }
        }
    }
}
