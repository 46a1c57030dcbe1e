/*
 * A background task that loads a user's new friend requests and lists them. execute takes a URL, a
 * pid and a hash. doInBackground posts them as multipart form fields with type "getNewRequests",
 * parses the returned JSON array of {pid, inRel}, and fills each entry's name and pid from the
 * local SchemaHelper person record. onPostExecute hides the loading view. It then either binds
 * ListViewAdaptor to listOfRequest, or shows a toast and finishes the activity when the result is
 * null or empty. Tapping a row asks for confirmation, then starts a PostRequest that carries
 * "tracking" and the disable or accept ordinal, depending on the row's accepted flag.
 */
package com.cymetra.arbaeen.android.FriendRequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.crypto.AES;
import com.cymetra.arbaeen.android.crypto.MD5Hash;
import com.cymetra.arbaeen.android.database.PersonInfo;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.util.ActionHelper;
import com.cymetra.arbaeen.android.util.Constants;
import com.cymetra.arbaeen.android.util.Convert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetAllRequest extends AsyncTask<String, Void, List<FriendRequest>> {

    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    /**
     * This boundary is used both in the Content-Type header and in every part written by
     * addFormField, so the two always match.
     */
    public static String boundary = "------------------------7da24f2e50046";
    /**
     * Assigned in onPostExecute just before ListViewAdaptor is created. The adapter reads it, so
     * it is non-null whenever the adapter exists.
     */
    List<FriendRequest> gNotifications;
    /**
     * An Activity rather than a plain Context, because the task calls findViewById,
     * getLayoutInflater and finish on it.
     */
    Activity context;

    public GetAllRequest(Activity context) {
        this.context = context;
    }


    @Override
    protected List<FriendRequest> doInBackground(String... strings) {
        try {
            SchemaHelper schemaHelper = new SchemaHelper(context);
            String s = getUrlBytes(strings[0], strings[1], strings[2]);
            List<FriendRequest> friendRequests = new ArrayList<>();
            // A null or empty body gives an empty list, not null. onPostExecute treats both cases
            // the same way.
            if (s != null && !s.isEmpty()) {
                JSONArray jsonArray = new JSONArray(s);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Any exception inside this loop, such as a missing key or a failed local
                    // lookup, discards all entries, because the catch returns null.
                    PersonInfo info = schemaHelper.getPerson(jsonArray.getJSONObject(i).getString("pid"));
                    FriendRequest request = new FriendRequest();
                    request.Name = info.Name;
                    request.Family = info.Family;
                    // The pid comes from the local record's MeliCode, not from the server's pid.
                    // getView AES-decrypts it for display and sends it unchanged as the target id.
                    request.pid = info.MeliCode;
                    request.inRel = jsonArray.getJSONObject(i).getBoolean("inRel");

                    friendRequests.add(request);
                }

            }
            return friendRequests;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    @Override
    protected void onPostExecute(List<FriendRequest> requests) {
        super.onPostExecute(requests);
        ActionHelper.hideLoading(context, R.id.loading, null);
        // Both failure (null) and an empty list take the else branch.
        if (requests != null && requests.size() > 0) {
            gNotifications = requests;
            ListView listView = (ListView) context.findViewById(R.id.listOfRequest);
            listView.setAdapter(new ListViewAdaptor());
        } else {
            Toast.makeText(context, "لیست درخواست ها خالی است", Toast.LENGTH_LONG).show();
            // Finishing closes the hosting screen when there are no requests to show.
            context.finish();
        }


    }


    /**
     * Writes one form part: "--" + boundary + CRLF, a Content-Disposition header + CRLF, a blank
     * CRLF, then the value + CRLF. For example, name "pid" with value "42" gives --boundary,
     * name="pid", an empty line, 42. If isLast is set, the closing "--boundary--" follows.
     * writeBytes keeps only the low eight bits of each char, so only ASCII values arrive intact.
     */
    public static void addFormField(DataOutputStream dos, String name, String value, boolean isLast) {
        try {
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.writeBytes(value);
            dos.writeBytes(lineEnd);
            if (isLast) {
                dos.writeBytes(twoHyphens + boundary + twoHyphens);
            }
        } catch (Exception e) {
            // Errors are only logged. The caller cannot tell that a part went unwritten.
            Log.i("error", e.toString());
        }
    }


    public static void addFormField(DataOutputStream dos, String name, String value) {
        addFormField(dos, name, value, false);
    }


    /**
     * Same as getUrlBytes, with an extra catch that turns any exception into null.
     */
    public String getUrlString(String url, String pid, String hash) {
        try {
            return getUrlBytes(url, pid, hash);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Despite the name, this returns the response body as a String. It returns null if the URL,
     * the connection, the write or the read fails.
     */
    public String getUrlBytes(String urlAddress, String pid, String hash) {
        URL url;
        try {
            url = new URL(urlAddress);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (urlConnection == null) return null;
        try {
            // ------------------ CLIENT REQUEST
            urlConnection.setDoInput(true);
            // Allow writing a request body
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // Both the connect and read timeouts are 20 seconds (20 * 1000 ms).
            urlConnection.setConnectTimeout(20 * 1000);
            urlConnection.setReadTimeout(20 * 1000);
            urlConnection.connect();
            // Open a stream which can write to the URL
            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            // Write parameters to the request
            addFormField(dos, "pid", pid);
            addFormField(dos, "type", "getNewRequests");
            // Passing true adds the closing boundary, so this must be the last field written.
            addFormField(dos, "hash", hash, true);

            // Requesting the response code sends the written body and waits for the response
            // headers before the input stream is read.
            urlConnection.getResponseCode();
            urlConnection.getResponseMessage().toString();

            String s = "";
            try {
                // ------------------ read the SERVER RESPONSE
                DataInputStream inStream = new DataInputStream(urlConnection.getInputStream());
                String str;

                // readLine strips line terminators, so a multi-line body is joined without
                // newlines. That is harmless for the JSON parsed later.
                while ((str = inStream.readLine()) != null) {
                    s += str;
                    Log.e("Tag", "SOF Server Response" + str);
                }
                inStream.close();

            } catch (Exception ioex) {
                ioex.printStackTrace();
                // A read failure returns null. doInBackground then produces an empty list, which
                // leads to the toast-and-finish path.
                return null;
            }
            dos.flush();
            dos.close();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    private class ListViewAdaptor extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count equals the number of loaded requests.
            return gNotifications.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View convertView = view;
            try {
                // A fresh row is inflated on every call and the passed-in view is not reused, so
                // status text below always starts from the layout's default.
                convertView = context.getLayoutInflater().inflate(R.layout.friend_request_layout, null);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final TextView hidden = (TextView) view.findViewById(R.id.hidden);
                        final String text = ((TextView) view.findViewById(R.id.text)).getText().toString();
                        // The hidden text has the form "flag,pid", built at the end of getView.
                        // For example, "1,abc" gives enable true and id "abc". A pid containing a
                        // comma would be cut at that comma.
                        boolean enable = hidden.getText().toString().split(",")[0].equals("1");
                        final String id = hidden.getText().toString().split(",")[1];
                        // Accepted rows offer to cut location access (disable). Pending rows offer
                        // to grant it (accept).
                        if (enable) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setMessage("آیا مایلید دسترسی " + text + " را به موقعیت خود قطع نمایید؟");
                            alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String validUrl = Constants.DYNAMIC_IP(context) + Constants.REQUEST;
                                        ActionHelper.showLoading(context, R.id.loading, null);
                                        SignedUser user = new SchemaHelper(context).getCurrentUser();
                                        // The arguments are URL, own MeliCode, its hash, the
                                        // target id, "tracking", and the disable ordinal as a
                                        // string, which is "3".
                                        String[] args = {validUrl, user.MeliCode, new MD5Hash().GET_PUBLIC_HASH(user.MeliCode), id, "tracking", Integer.toString(FriendRequest.type.disable.ordinal())};
                                        new PostRequest.init(context).execute(args);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                            alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog.create().show();
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setMessage("آیا مایلید دسترسی " + text + " به موقعیتتان بازشود؟");

                            alertDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String validUrl = Constants.DYNAMIC_IP(context) + Constants.REQUEST;
                                        ActionHelper.showLoading(context, R.id.loading, null);
                                        SignedUser user = new SchemaHelper(context).getCurrentUser();
                                        // Same argument layout as above, but with the accept
                                        // ordinal, which is "1".
                                        String[] args = {validUrl, user.MeliCode, new MD5Hash().GET_PUBLIC_HASH(user.MeliCode), id, "tracking", Integer.toString(FriendRequest.type.accept.ordinal())};
                                        new PostRequest.init(context).execute(args);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                            alertDialog.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alertDialog.create().show();

                        }

                    }
                });

                ((TextView) convertView.findViewById(R.id.text)).setText(gNotifications.get(i).Name + " " + gNotifications.get(i).Family);
                TextView status = (TextView) convertView.findViewById(R.id.status);
                TextView melicode = (TextView) convertView.findViewById(R.id.melicode);
                // The key and IV are each formed by concatenating two Convert fields.
                String key = Convert.pie + Convert.pie2;
                String iv = Convert.ii + Convert.ii2;
                try {
                    // If decryption fails, the field keeps its layout text and the row still
                    // renders.
                    melicode.setText(AES.decrypt(key, iv, gNotifications.get(i).pid));

                } catch (Exception err) {
                    err.printStackTrace();
                }

                // Appends an accepted or pending label to the status view's layout text.
                status.setText(gNotifications.get(i).inRel ? status.getText() + " قبول شده" : status.getText() + " معلق");
                TextView hidden = (TextView) convertView.findViewById(R.id.hidden);
                // These two calls build the "flag,pid" string that the click handler splits: "1"
                // for accepted, "0" otherwise.
                hidden.setText(gNotifications.get(i).inRel ? "1" : "0");
                hidden.setText(hidden.getText() + "," + gNotifications.get(i).pid);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

}
