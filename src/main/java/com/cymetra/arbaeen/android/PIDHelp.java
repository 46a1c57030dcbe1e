/*
 * Signs a person in from the local database. The button handler shows a loading indicator and
 * starts SearchPerson, which runs the lookup off the main thread and hides the indicator when it
 * returns. On a match, the person is written as the signed user and their Details screen opens
 * with request code 1. When Details answers with status true, this screen finishes with RESULT_OK
 * and status true for its own caller.
 */
package com.cymetra.arbaeen.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cymetra.arbaeen.android.Activities.Details;
import com.cymetra.arbaeen.android.crypto.AES;
import com.cymetra.arbaeen.android.crypto.MD5Hash;
import com.cymetra.arbaeen.android.database.PersonDetails;
import com.cymetra.arbaeen.android.database.PersonInfo;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.database.util;
import com.cymetra.arbaeen.android.util.ActionHelper;
import com.cymetra.arbaeen.android.util.Constants;
import com.cymetra.arbaeen.android.util.Convert;

/**
 * The older screens' sign-in: looks up a person stored in the local database by the entered ID
 * and code and makes them the signed user.
 */
public class PIDHelp extends AppCompatActivity {

    Activity activity;

    /**
     * Url is assembled in onCreate, while Res1 and Res2 are rebuilt from Convert pieces on each
     * search. The three are passed to generate_ph and AES.encrypt.
     */
    private String Url = null;
    private String Res1 = null;
    private String Res2 = null;
    private MD5Hash md5Hash = null;
    /**
     * Built when the object is constructed, from Convert.col and Constants.version; it forms the
     * tail of Url.
     */
    private String mapVer = "maps" + Convert.col + Constants.version ;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply with extras to request code 1, the Details screen opened after a
        // match, is handled. A false or missing status leaves this screen open.
        if(resultCode == RESULT_OK && data!=null && data.getExtras() != null)
            if(requestCode == 1){
                Boolean status = data.getExtras().getBoolean("status");
                if(status){
                    Intent intent = new Intent();
                    intent.putExtra("status", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pidhelp);
        md5Hash = new MD5Hash();

        Url = Convert.googlePackage + Convert.GSM;
        Url = Url + Convert.col;
        Url = Url + Convert.play + Convert.dash + Convert.serv + Convert.dash + mapVer ;

        activity = this;
        Button btn = (Button) findViewById(R.id.login);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText mPID = (EditText) findViewById(R.id.PID);
                EditText mCode = (EditText) findViewById(R.id.melicode);
                // The ID is lower-cased here and again before hashing; the code is passed exactly
                // as typed.
                String g = mPID.getText().toString().toLowerCase();
                String m = mCode.getText().toString();
                // The login button id is passed with the indicator, and onPostExecute passes the
                // same id to hideLoading.
                ActionHelper.showLoading(activity , R.id.loading , new int[]{R.id.login});
                new SearchPerson().execute(g ,m);
            }
        });
    }

    private class SearchPerson extends AsyncTask<String, Void, PersonInfo>{

        @Override
        protected PersonInfo doInBackground(String... params) {

            Res1 = Convert.pie;
            Res1 = Res1 + Convert.pie2 ;

            Res2 = Convert.ii;
            Res2 = Res2 + Convert.ii2 ;

            // Both inputs must be non-null and non-empty; otherwise no lookup is made and null is
            // returned, which onPostExecute reports with a toast.
            if(params.length>0){
                String PID = params[0];
                String MID = params[1];
                if(PID!=null && !PID.isEmpty() && MID!=null && !MID.isEmpty()) {
                    new util(getBaseContext());
                    SchemaHelper db = new SchemaHelper(getBaseContext());
                    // The ID is hashed by generate_ph with Url, and the code is AES-encrypted with
                    // Res1 and Res2 and then trimmed. Both results go to getPersonWithPID.
                    PersonInfo p = db.getPersonWithPID(md5Hash.generate_ph(PID.toLowerCase(), Url) ,AES.encrypt(Res1 ,Res2 ,MID).trim());
                    if(p!=null) {
                        // the found person becomes the signed user of the older screens
                        PersonDetails details = db.getPersonDetails(p.MeliCode);
                        SignedUser user = new SignedUser();
                        user.PlayerId = p.PID;
                        user.Name = p.Name;
                        user.Family = p.Family;
                        user.MeliCode = p.MeliCode;
                        user.Type = p.Type;
                        user.ManagerId = p.ManagerId;
                        user.GroupId = p.GroupId;
                        user.Line = p.Line;
                        user.Color = p.Color;
                        // When no details row exists, IsManager and the three coordinates keep
                        // SignedUser's defaults.
                        if (details != null) {
                            user.IsManager = details.IsManager;
                            user.MeccaLatlng = details.MeccaLatlng;
                            user.MedinaLatlng = details.MedinaLatlng;
                            user.MenaLatlng = details.MenaLatlng;
                        }
                        // The signed user is stored before the task returns, so the write is done
                        // before Details is started in onPostExecute.
                        db.insertSignedUser(user);
                        return p;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(PersonInfo personInfo) {
            super.onPostExecute(personInfo);
            ActionHelper.hideLoading(activity, R.id.loading, new int[]{R.id.login});
            // A null result gets a message; the signed-in person's own details open (request code 1).
            if(personInfo == null) {
                Toast.makeText(activity, "زائری پیدا نشد", Toast.LENGTH_LONG).show();
            } else {
                // The Details screen is keyed by MeliCode, and isMyDetails marks it as the signed
                // person's own view.
                startActivityForResult(new Intent(activity, Details.class).putExtra("id", personInfo.MeliCode).putExtra("isMyDetails", true), 1);
            }
        }
    }
}
