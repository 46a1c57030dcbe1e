/*
 * Shows one person's stored record. onCreate reads the id and the isMyDetails flag from the intent
 * and starts SearchAndFillData, which loads PersonDetails from the local database off the UI
 * thread. fillData then fills the views, wires the request, dial, map and logout taps, and starts
 * network fetches for the photo and extra data. Each map tap sets the shared target and
 * targetLocation fields and calls getLocationAndOpenMap, which waits for a single GPS fix or a
 * timeout. checkLocationStatus then either sends the fix to GetLocation for mena or opens MapRout.
 */
package com.cymetra.arbaeen.android.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.cymetra.arbaeen.android.FriendRequest.FriendRequest;
import com.cymetra.arbaeen.android.FriendRequest.PostRequest;
import com.cymetra.arbaeen.android.GetExtraData;
import com.cymetra.arbaeen.android.GetLocation;
import com.cymetra.arbaeen.android.GetPersonImage;
import com.cymetra.arbaeen.android.MapRout;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.UploadStatus;
import com.cymetra.arbaeen.android.crypto.AES;
import com.cymetra.arbaeen.android.crypto.MD5Hash;
import com.cymetra.arbaeen.android.database.PersonDetails;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.util.ActionHelper;
import com.cymetra.arbaeen.android.util.ConnectionChecker;
import com.cymetra.arbaeen.android.util.Constants;
import com.cymetra.arbaeen.android.util.Convert;
import com.cymetra.arbaeen.android.util.MapHelper;
import com.cymetra.arbaeen.android.util.MenuHelper;
import com.cymetra.arbaeen.android.util.PermissionHelper;

import java.util.Timer;
import java.util.TimerTask;

public class Details extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Context context;
    Activity activity;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    MenuHelper menuHelper;
    /**
     * Id from the intent's "id" extra. It is the database lookup key and, in checkLocationStatus,
     * both the uid and the hash input for the mena request.
     */
    String personId = null;
    LocationManager locationManager;
    /**
     * Listener for the single GPS update. Once set, it is removed either on the no-fix path in
     * checkLocationStatus or in onDestroy.
     */
    LocationListener locationListenerGPS;
    int[] actionButtons = null;
    /**
     * currentLocation is reset to null before each fix request and set only by the listener, so
     * null means no fix yet. targetLocation holds the coordinates from the last map tap that had
     * them.
     */
    LatLng currentLocation = null, targetLocation = null;
    /**
     * Shared by the photo and extra-data requests in fillData; each overwrites it just before its
     * own call.
     */
    String URL = null;
    /**
     * Set by each map tap before getLocationAndOpenMap. checkLocationStatus reads it later to
     * choose between the mena request and the route screen.
     */
    MapHelper.target target = null;
    /**
     * Shared with the PostRequest started from the request tap. The tap checks its uploading,
     * complete and error fields to refuse a second send.
     */
    UploadStatus uploadStatus = new UploadStatus();

    /**
     * True when the intent's "isMyDetails" extra is true. showAnimate then hides the request row
     * and shows the ln7 row.
     */
    boolean isMyDetails;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // The loop stops at the first denied result. With results {granted, denied} it
                // returns at index 1, and no map opens.
                for (Integer i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) return;
                }
                getLocationAndOpenMap();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Drawer item taps are handled entirely by MenuHelper, which was built in onCreate with
        // this drawer.
        return menuHelper.onNavigationItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar item taps, including the home/up button enabled in onCreate, are passed to
        // MenuHelper.
        return menuHelper.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation_action, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        context = this;
        activity = this;

        // Kept for the whole activity. getLocationAndOpenMap, checkLocationStatus and onDestroy
        // all use this one manager.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.navigation_action);
        toolbar.setTitle(R.string.details);
        setSupportActionBar(toolbar);

        navigationView = (NavigationView) findViewById(R.id.main_navigation);
        navigationView.setNavigationItemSelectedListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        // The toggle ties the toolbar's home button to the drawer. syncState aligns its icon with
        // the drawer's current open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open, R.string.Close);

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        menuHelper = new MenuHelper(this, drawerLayout);

        // Without extras no lookup runs and the views stay as the layout defines them. Any
        // exception while reading the extras logs it and closes the screen.
        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                isMyDetails = getIntent().getExtras().getBoolean("isMyDetails");
                personId = getIntent().getExtras().getString("id");
                // The loading view stays up until showAnimate, or the end of fillData, hides it
                // again.
                ActionHelper.showLoading(activity, R.id.loading, null);
                new SearchAndFillData().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Runs the database lookup in the background and handles the result on the UI thread. A null
     * result means no record was found or the lookup failed, and the screen closes.
     */
    private class SearchAndFillData extends AsyncTask<Void, Void, PersonDetails> {

        @Override
        protected PersonDetails doInBackground(Void... params) {
            try {
                // A null personId skips the lookup. A thrown exception is logged. Both cases fall
                // through to return null.
                if (personId != null) return new SchemaHelper(context).getPersonDetails(personId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PersonDetails data) {
            super.onPostExecute(data);
            if (data != null) {
                // fillData runs before showAnimate, so the views are filled before ln1 becomes
                // visible and animates in.
                fillData(data);
                showAnimate(data.IsManager);
            } else {
                // Shows a toast and closes the activity, since there is nothing to show.
                Toast.makeText(context, "زائری پیدا نشد", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Hides the loading view, then reveals ln1 with the pull_up_fade animation. The isManager
     * argument is not read here; only isMyDetails decides whether the ln7 row is revealed.
     */
    private void showAnimate(boolean isManager) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pull_up_fade);
        ActionHelper.hideLoading(activity, R.id.loading, null);
        LinearLayout ln1 = (LinearLayout) findViewById(R.id.ln1), requestLn = (LinearLayout) findViewById(R.id.ln7);
        ln1.setVisibility(View.VISIBLE);
        ln1.startAnimation(animation);
        if (isMyDetails) {
            ((LinearLayout) findViewById(R.id.request)).setVisibility(View.INVISIBLE);
            // The same Animation instance drives both rows, so ln1 and ln7 animate together.
            requestLn.setVisibility(View.VISIBLE);
            requestLn.startAnimation(animation);
        }
    }

    /**
     * Fills every section from one PersonDetails and attaches all click handlers. The handlers
     * capture data and signedUser, so later taps use this record even though they fire long after
     * fillData returns. Empty sections show "--" or a labelled placeholder, and empty staff rows
     * are removed from the layout.
     */
    private void fillData(final PersonDetails data) {
        // The signed-in user supplies the uid and hash input for the follow request and the photo
        // fetch.
        final SignedUser signedUser = new SchemaHelper(this).getCurrentUser();

        ((LinearLayout) findViewById(R.id.request)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This toast appears on every tap, before the two guard checks below decide
                // whether anything is sent.
                Toast.makeText(getApplicationContext(), "در حال ارسال درخواست ...", Toast.LENGTH_LONG).show();

                // While uploading is true, a tap only shows a toast, so repeated taps cannot start
                // parallel requests.
                if (uploadStatus.uploading) {
                    Toast.makeText(getApplicationContext(), "در حال ارسال درخواست", Toast.LENGTH_LONG).show();
                    return;
                }

                // A request that completed with uploadError.no is not sent again. A completed
                // request with any other error falls through and is retried.
                if (uploadStatus.complete && uploadStatus.error == UploadStatus.uploadError.no) {
                    Toast.makeText(getApplicationContext(), "درخواست قبلا با موفقیت ارسال شده است", Toast.LENGTH_LONG).show();
                    return;
                }

                ActionHelper.showLoading(activity, R.id.loading, actionButtons);

                // The local URL hides the URL field. The password is the public hash of the
                // signed-in user's own MeliCode.
                String URL = Constants.DYNAMIC_IP(activity) + Constants.REQUEST, uid = signedUser.MeliCode,
                        psw = new MD5Hash().GET_PUBLIC_HASH(signedUser.MeliCode);
                String id = data.MeliCode;
                // The request type goes to the server as the ordinal of FriendRequest.type.follow,
                // passed as a decimal string.
                int reqType = FriendRequest.type.follow.ordinal();

                // uploading is set before execute, so a tap that arrives while the task is
                // starting is already refused by the guard above.
                uploadStatus.uploading = true;
                new PostRequest.init(activity, actionButtons, uploadStatus).execute(URL, uid, psw, id, "tracking", Integer.toString(reqType));
            }
        });

        ((TextView) findViewById(R.id.name)).setText(data.Name);

        // Any exception while setting the group id is logged, and the rest of the fill continues.
        try {
            ((TextView) findViewById(R.id.group_id)).setText(Integer.toString(data.GroupId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The maktab name and colour are filled only when MaktabName is non-empty. Otherwise both
        // views keep their layout text.
        if (data.MaktabName != null && !data.MaktabName.isEmpty()) {
            ((TextView) findViewById(R.id.maktab_id)).setText(data.MaktabName);
            TextView tv = (TextView) findViewById(R.id.maktab_color);
            // Colour codes "1" to "8" each map to one colour name. Any other code leaves the view
            // unset. A null Color makes the string switch throw NullPointerException, which the
            // catch logs.
            try {
                switch (data.Color) {
                    case "1":
                        tv.setText("سفید");
                        break;
                    case "2":
                        tv.setText("قرمز");
                        break;
                    case "3":
                        tv.setText("آبی");
                        break;
                    case "4":
                        tv.setText("اصغر");
                        break;
                    case "5":
                        tv.setText("بنفش");
                        break;
                    case "6":
                        tv.setText("قهوه ای");
                        break;
                    case "7":
                        tv.setText("صورتی");
                        break;
                    case "8":
                        tv.setText("سرمه ای");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TextView) findViewById(R.id.melicode)).setText(AES.decrypt(Convert.pie + Convert.pie2, Convert.ii + Convert.ii2, data.MeliCode));
        TextView line = (TextView) findViewById(R.id.line), color = (TextView) findViewById(R.id.color);
        line.setText(data.Line);
        // Line codes "1" to "21" map to a colour name, and several codes share one name. For
        // example, "6" through "9" all give the same text. A code outside that range leaves the
        // colour view as the layout set it.
        switch (data.Line) {
            case "1":
                color.setText("قرمز");
                break;
            case "2":
                color.setText("زرد");
                break;
            case "3":
                color.setText("زرد");
                break;
            case "4":
                color.setText("زرد");
                break;
            case "5":
                color.setText("زرد");
                break;
            case "6":
                color.setText("آبی");
                break;
            case "7":
                color.setText("آبی");
                break;
            case "8":
                color.setText("آبی");
                break;
            case "9":
                color.setText("آبی");
                break;
            case "10":
                color.setText("قهوه ای");
                break;
            case "11":
                color.setText("قهوه ای");
                break;
            case "12":
                color.setText("قهوه ای");
                break;
            case "13":
                color.setText("قهوه ای");
                break;
            case "14":
                color.setText("قهوه ای");
                break;
            case "15":
                color.setText("قهوه ای");
                break;
            case "16":
                color.setText("قهوه ای");
                break;
            case "17":
                color.setText("قهوه ای");
                break;
            case "18":
                color.setText("بنفش");
                break;
            case "19":
                color.setText("بنفش");
                break;
            case "20":
                color.setText("سبز");
                break;
            case "21":
                color.setText("سبز");
                break;
        }
        // The convoy manager's name and phone are filled only for non-managers. For a manager
        // these views keep their layout text.
        if (!data.IsManager) {
            TextView name = (TextView) findViewById(R.id.managerName);
            if (data.convoyManagerName != null) {
                name.setText(data.convoyManagerName);
            } else name.setText(" ..... ");

            TextView phone = (TextView) findViewById(R.id.ConvoyManagerPhone);
            if (data.SaudiArabiaPhoneNumber != null && !data.SaudiArabiaPhoneNumber.isEmpty()) {
                phone.setText(data.SaudiArabiaPhoneNumber);
                // ACTION_DIAL only opens the dialer with the number filled in. A stored "123"
                // becomes "tel:+123", because a plus sign is always prefixed.
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent in = new Intent(Intent.ACTION_DIAL);
                        in.setData(Uri.parse("tel:+" + data.SaudiArabiaPhoneNumber));
                        startActivity(in);
                    }
                });
            } else {
                phone.setText("--");
            }
        }

        // The same two variables are reused below for the collection assistant and the deputy
        // collection rows. Each block rebinds both before use.
        TextView name = (TextView) findViewById(R.id.DeputyName), phone = (TextView) findViewById(R.id.DeputyPhone);
        // The phone is checked only when a name exists. A phone stored without a name is never
        // shown.
        if (data.DeputyName != null && !data.DeputyName.isEmpty()) {
            name.setText(data.DeputyName);
            if (data.DeputyPhone != null && !data.DeputyPhone.isEmpty()) {
                phone.setText(data.DeputyPhone);
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent in = new Intent(Intent.ACTION_DIAL);
                        in.setData(Uri.parse("tel:+" + data.DeputyPhone));
                        startActivity(in);
                    }
                });
            } else {
                phone.setText("--");
            }
        } else {
            name.setText("--");
            LinearLayout ln = (LinearLayout) findViewById(R.id.deputyLn);
            ((ViewManager) ln.getParent()).removeView(ln);
        }


        name = (TextView) findViewById(R.id.CollectionAssistantName);
        phone = (TextView) findViewById(R.id.CollectionAssistantPhone);
        // Same pattern as the deputy row: a name plus an optional dialable phone, or the row is
        // removed.
        if (data.CollectionAssistantName != null && !data.CollectionAssistantName.isEmpty()) {
            name.setText(data.CollectionAssistantName);
            if (data.CollectionAssistantPhone != null && !data.CollectionAssistantPhone.isEmpty()) {
                phone.setText(data.CollectionAssistantPhone);
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent in = new Intent(Intent.ACTION_DIAL);
                        in.setData(Uri.parse("tel:+" + data.CollectionAssistantPhone));
                        startActivity(in);
                    }
                });
            } else {
                phone.setText("--");
            }
        } else {
            name.setText("--");
            LinearLayout ln = (LinearLayout) findViewById(R.id.CollectionAssistantLn);
            ((ViewManager) ln.getParent()).removeView(ln);
        }

        name = (TextView) findViewById(R.id.DeputyCollectionName);
        phone = (TextView) findViewById(R.id.DeputyCollectionPhone);
        // Same pattern again, for the deputy collection row.
        if (data.DeputyCollectionName != null && !data.DeputyCollectionName.isEmpty()) {
            name.setText(data.DeputyCollectionName);
            if (data.DeputyCollectionPhone != null && !data.DeputyCollectionPhone.isEmpty()) {
                phone.setText(data.DeputyCollectionPhone);
                phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent in = new Intent(Intent.ACTION_DIAL);
                        in.setData(Uri.parse("tel:+" + data.DeputyCollectionPhone));
                        startActivity(in);
                    }
                });
            } else {
                phone.setText("--");
            }
        } else {
            name.setText("--");
            LinearLayout ln = (LinearLayout) findViewById(R.id.DeputyCollectionLn);
            ((ViewManager) ln.getParent()).removeView(ln);
        }

        TextView mecca_name = (TextView) findViewById(R.id.mecca_name),
                mecca_address = (TextView) findViewById(R.id.mecca_address),
                mecca_phone = (TextView) findViewById(R.id.mecca_phone);
        // Each Mecca field gets its label prefix whether or not a value is present, and "--"
        // stands in for a null or empty value.
        if (data.MeccaName != null && !data.MeccaName.isEmpty()) {
            mecca_name.setText("نام: " + data.MeccaName);
        } else mecca_name.setText("نام: --");
        if (data.MeccaAddress != null && !data.MeccaAddress.isEmpty()) {
            mecca_address.setText("آدرس: " + data.MeccaAddress);
        } else mecca_address.setText("آدرس: --");
        if (data.MeccaPhone != null && !data.MeccaPhone.isEmpty()) {
            mecca_phone.setText("شماره تلفن: " + data.MeccaPhone);
            mecca_phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(Intent.ACTION_DIAL);
                    in.setData(Uri.parse("tel:+" + data.MeccaPhone));
                    startActivity(in);
                }
            });
        } else mecca_phone.setText("شماره تلفن: --");
        ((LinearLayout) findViewById(R.id.mecca_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target = MapHelper.target.mecca;
                if (data.MeccaLatlng != null) {
                    targetLocation = data.MeccaLatlng;
                    getLocationAndOpenMap();
                } else
                    Toast.makeText(getBaseContext(), "در حال حاضر مکان مورد نظر مشخص نیست!", Toast.LENGTH_LONG).show();
            }
        });

        TextView medina_name = (TextView) findViewById(R.id.medina_name),
                medina_address = (TextView) findViewById(R.id.medina_address),
                medina_phone = (TextView) findViewById(R.id.medina_phone);
        if (data.MedinaName != null && !data.MedinaName.isEmpty()) {
            medina_name.setText("نام: " + data.MedinaName);
        } else medina_name.setText("نام: --");
        if (data.MedinaAddress != null && !data.MedinaAddress.isEmpty()) {
            medina_address.setText("آدرس: " + data.MedinaAddress);
        } else medina_address.setText("آدرس: --");
        if (data.MedinaPhone != null && !data.MedinaPhone.isEmpty()) {
            medina_phone.setText("تلفن: " + data.MedinaPhone);
            medina_phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(Intent.ACTION_DIAL);
                    in.setData(Uri.parse("tel:+" + data.MedinaPhone));
                    startActivity(in);
                }
            });
        } else medina_phone.setText("تلفن: --");
        ((LinearLayout) findViewById(R.id.medina_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target = MapHelper.target.medina;
                if (data.MedinaLatlng != null) {
                    targetLocation = data.MedinaLatlng;
                    getLocationAndOpenMap();
                } else
                    Toast.makeText(getBaseContext(), "در حال حاضر مکان مورد نظر مشخص نیست!", Toast.LENGTH_LONG).show();
            }
        });

        TextView mena_name = (TextView) findViewById(R.id.mena_name);

        if (data.MenaName != null && !data.MenaName.isEmpty()) {
            mena_name.setText("نام: " + data.MenaName);
        } else mena_name.setText("نام: --");

        ((LinearLayout) findViewById(R.id.mena_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target = MapHelper.target.mena;
                getLocationAndOpenMap();
            }
        });

        TextView arafat_name = (TextView) findViewById(R.id.arafat_name);

        if (data.ArafatName != null && !data.ArafatName.isEmpty()) {
            arafat_name.setText("نام: " + data.ArafatName);
        } else arafat_name.setText("نام: --");

        ((LinearLayout) findViewById(R.id.arafat_map)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target = MapHelper.target.arafat;
                if (data.ArafatLatlng != null) {
                    targetLocation = data.ArafatLatlng;
                    getLocationAndOpenMap();
                } else {
                    Toast.makeText(getBaseContext(), "در حال حاضر مکان مورد نظر مشخص نیست!", Toast.LENGTH_LONG).show();
                }
            }
        });

        ((Button) findViewById(R.id.logout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("با خروج از زائریار تمامی اطلاعات مربوط به شما از جمله پیام ها و درخواست ها از بین خواهد رفت. " +
                        "آیا میخواهید از زائر یار خارج شوید؟");
                builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // When logOut returns false, the dialog closes and nothing else
                            // happens. An exception shows an error toast.
                            if (PermissionHelper.logOut(context)) {
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Toast.makeText(getBaseContext(), "با موفقیت خارج شدید", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), "خطایی رخ داد", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog ad = builder.create();
                ad.show();
            }
        });

        // The photo fetch starts only when a network is present. It authenticates as the signed-in
        // user while asking for the viewed person's image.
        try {
            if (ConnectionChecker.hasNetwork(this)) {
                URL = Constants.DYNAMIC_IP(this) + Constants.PHOTO;
                String personID = data.MeliCode;
                String uid = signedUser.MeliCode;
                MD5Hash md5Hash = new MD5Hash();
                String psw = md5Hash.GET_PUBLIC_HASH(signedUser.MeliCode);
                new GetPersonImage.init(this, null, null).execute(URL, uid, psw, personID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the photo fetch, this request uses the viewed person's MeliCode as both the id
        // and the hash input.
        try {
            if (ConnectionChecker.hasNetwork(this)) {
                URL = Constants.DYNAMIC_IP(this) + Constants.Person_Extra;
                String meliCode = data.MeliCode;
                MD5Hash md5Hash = new MD5Hash();
                String psw = md5Hash.GET_PUBLIC_HASH(data.MeliCode);
                new GetExtraData.init(this, null, null).execute(URL, meliCode, psw);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hides the loading view shown in onCreate. The hide in showAnimate, which runs right
        // after this, repeats it.
        ActionHelper.hideLoading(activity, R.id.loading, null);
    }

    /**
     * Checks permission and GPS, then asks for one fine-accuracy fix while a timer bounds the
     * wait. Both the timer and the listener finish in checkLocationStatus, which reads
     * currentLocation to tell a fix from a timeout.
     */
    private void getLocationAndOpenMap() {
        // Without permission this returns silently. onRequestPermissionsResult calls back in after
        // a full grant for request code 0.
        if (PermissionHelper.hasPermission(activity)) {

            // With GPS off, the user is offered the system location settings. No fix is requested,
            // so a later map tap must retry.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Details.this);
                alertDialog.setMessage("جی پی اس شما خاموش است. به صفحه تنظیمات بروید و آنرا فعال کنید. زائریار برای مسیریابی به جی پی اس نیازمند است.");
                alertDialog.setPositiveButton("برو به تنظیمات", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                alertDialog.setNegativeButton("لغو", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
            } else {
                ActionHelper.showLoading(activity, R.id.loading, actionButtons);
                // currentLocation is reset so that a fix from an earlier tap cannot be mistaken
                // for a new one if the timer fires first.
                currentLocation = null;

                // Give up waiting for a location fix after 20 seconds
                final Timer timer = new Timer();
                final TimerTask timerTask = new TimerTask() {
                    // The Handler is created while building the task on the UI thread, so it is
                    // bound to that thread's looper. checkLocationStatus then runs on the UI
                    // thread even though run() executes on the Timer's thread.
                    private Handler updateUI = new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            super.dispatchMessage(msg);
                            checkLocationStatus();
                        }
                    };

                    @Override
                    public void run() {
                        // Posts the timeout to the UI thread instead of touching views from the
                        // Timer thread. It then cancels the timer, since the wait is single use.
                        updateUI.sendEmptyMessage(0);
                        timer.cancel();
                    }
                };
                timer.schedule(timerTask, 20000);

                locationListenerGPS = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // A fix cancels the pending timeout before handling the location, so only
                        // one of the two paths normally reaches checkLocationStatus.
                        timerTask.cancel();
                        timer.cancel();
                        timer.purge();
                        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        checkLocationStatus();
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                    }

                    @Override
                    public void onProviderEnabled(String s) {
                    }

                    @Override
                    public void onProviderDisabled(String s) {
                    }
                };

                // The explicit platform permission check must pass before requestSingleUpdate. If
                // both permissions are missing, only a toast appears here. The timer already
                // scheduled still fires and hides the loading view.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "مجوز جی پی اس داده نشده است.", Toast.LENGTH_LONG).show();
                } else {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // A null Looper delivers the single update on the calling thread's looper,
                    // which is the UI thread here.
                    locationManager.requestSingleUpdate(criteria, locationListenerGPS, null);
                }
            }
        }
    }

    /**
     * Hides the loading view, then routes the result. With a fix and target mena, it sends the fix
     * to GetLocation. With a fix and other target coordinates, it opens MapRout if a network is
     * present. A fix with no target coordinates shows a toast. No fix shows a toast and removes
     * the listener.
     */
    private void checkLocationStatus() {
        ActionHelper.hideLoading(activity, R.id.loading, null);
        if (currentLocation != null) {
            if (target != null && target == MapHelper.target.mena) {
                try {
                    // The mena request authenticates with personId and its public hash, not the
                    // signed-in user's values.
                    String URL = Constants.DYNAMIC_IP(this) + Constants.MAP_POINT, psw;
                    MD5Hash md5Hash = new MD5Hash();
                    psw = md5Hash.GET_PUBLIC_HASH(personId);
                    new GetLocation.init(activity, MapHelper.target.mena,
                            Convert.latLngToString(currentLocation)).execute(URL, personId, psw);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (targetLocation != null) {
                // Without a network no route opens and no message is shown. The loading view is
                // already hidden.
                if (ConnectionChecker.hasNetwork(getBaseContext())) {
                    Intent intent = new Intent(getBaseContext(), MapRout.class);
                    intent.putExtra("currentLocation", Convert.latLngToString(currentLocation));
                    intent.putExtra("targetLocation", Convert.latLngToString(targetLocation));
                    // Both points travel as strings made by Convert.latLngToString. The target
                    // name and pid are added only when they are set.
                    if (target != null) intent.putExtra("target", target.toString());
                    if (personId != null && !personId.isEmpty()) intent.putExtra("pid", personId);
                    startActivity(intent);
                }
            } else Toast.makeText(getBaseContext(), "دسترسی غیر مجاز", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getBaseContext(), "موقعیت در دسترس نیست. لطفا در حال حرکت امتحان کنید", Toast.LENGTH_LONG).show();
            // the timeout gives up: a later fix does not open the map
            locationManager.removeUpdates(locationListenerGPS);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener in case a single update is still pending, so no fix is delivered
        // after the activity is gone.
        if (locationListenerGPS != null) locationManager.removeUpdates(locationListenerGPS);
        super.onDestroy();
    }
}
