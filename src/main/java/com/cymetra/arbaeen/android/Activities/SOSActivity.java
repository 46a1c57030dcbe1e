/*
 * Runs the emergency-help screen: it sends an SMS help request carrying the user's current GPS
 * position and shows replies that arrive by SMS. onCreate first handles an incoming reply passed
 * in the launching intent's extras. It then loads the signed-in user, their pending-request state
 * and the manager's Saudi Arabia phone, and finally wires the toolbar, drawer and buttons. Each
 * help button records a request type and calls getLocationAndSendSMS, which asks for one fine
 * location fix while a 20 second timer runs in parallel. Whichever finishes first calls
 * checkLocationStatus on the main thread, which confirms with the user, sends through Sender and
 * sets the database SOS flag on success.
 */
package com.cymetra.arbaeen.android.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.database.Phone;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.sms.Helper;
import com.cymetra.arbaeen.android.sms.Sender;
import com.cymetra.arbaeen.android.util.ActionHelper;
import com.cymetra.arbaeen.android.util.Convert;
import com.cymetra.arbaeen.android.util.MenuHelper;
import com.cymetra.arbaeen.android.util.PermissionHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SOSActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    NavigationView navigationView;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    MenuHelper menuHelper;
    Button sos1, sos2;
    /**
     * Set only by the location listener; it is reset to null before each lookup so
     * checkLocationStatus can tell a fresh fix from a timeout.
     */
    LatLng currentLocation = null;
    /**
     * Loaded in onCreate; while it is null, checkLocationStatus offers no confirmation dialog and
     * sends nothing.
     */
    SignedUser currentUser = null;
    LocationManager locationManager;
    Activity activity;
    /**
     * Both help button ids, handed to ActionHelper's loading calls together with the loading view
     * id.
     */
    int actionButtons[];
    /**
     * The listener for the latest lookup, kept so checkLocationStatus and onDestroy can unregister
     * it.
     */
    LocationListener locationListenerGPS = null;
    /**
     * Stays null when there is no user or phone record; the dial button then shows a toast instead
     * of dialing.
     */
    String ManagerSAPhone = null;
    /**
     * Set by a help button before each lookup and read when the confirmed SMS is built, so the
     * last button pressed decides the type that is sent.
     */
    Helper.RequestType smsRequestType = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 0 is handled, and any denied entry stops here. An empty grantResults
        // array passes the loop unchecked, so the call below still runs; getLocationAndSendSMS
        // re-checks PermissionHelper.hasPermission before doing anything.
        switch (requestCode) {
            case 0:
                // If request is cancelled, the result arrays are empty.
                // the user has granted all permission
                // now get location and send SMS
                for (Integer i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                getLocationAndSendSMS();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return menuHelper.onNavigationItemSelected(item);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return menuHelper.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navigation_action, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        try {
            /***************************************
             *
             * For SMS Received
             *
             ***************************************/

            String smsRequestResult = null;
            Intent intent = getIntent();
            // An incoming reply is marked by the boolean extra smsReceive. The boolean extras a
            // and r then pick the request type, and a wins if both are set.
            if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("smsReceive")) {
                Helper.RequestType requestType = null;
                if (intent.getExtras().getBoolean("a")) {
                    requestType = Helper.RequestType.a;
                } else if (intent.getExtras().getBoolean("r")) {
                    requestType = Helper.RequestType.r;
                }

                if (requestType != null) {
                    //Vibrator and Ringtone
                    Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                    // The default notification sound plays and the device vibrates for 2000 ms
                    // before the dialog appears.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();

                    //Check Version
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //deprecated in API 26
                        v.vibrate(VibrationEffect.createOneShot(2000, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        // Devices below API 26 use the older vibrate(long) call, with the same
                        // 2000 ms length.
                        v.vibrate(2000);
                    }

                    switch (requestType) {
                        case a:
                            //set Message
                            smsRequestResult = "خوشبختانه یکی از سرپرستان درخواست شما را قبول کرد و تا لحظاتی دیگر با شما تماس حاصل میکند. لطفا از محلی که هستید دور نشوید";
                            break;
                        case r:
                            //set Messages
                            smsRequestResult = "متاسفانه سرپست در دسترس نمیباشد و درخواست شما را رد کرد";
                            break;
                    }
                    // Either reply, a or r, clears the current user's pending SOS flag before the
                    // request state is read again further down.
                    SchemaHelper sc = new SchemaHelper(getBaseContext());
                    sc.setSOSFlag(sc.getCurrentUser().MeliCode, false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(smsRequestResult);
                    builder.setNegativeButton("باشه ممنون", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    // Neither a nor r was set, so the screen closes. finish() only schedules that,
                    // and the rest of onCreate below still runs.
                    finish();
                }
            }
        } catch (Exception ex) {
            // Errors here, such as a null user returned by getCurrentUser, are only printed, and
            // the screen still builds.
            ex.printStackTrace();
        }

        try {
            /***************************************
             *
             * For Able to Send SMS Request
             *
             ***************************************/
            //Check SMS Send From DB
            SchemaHelper sc = new SchemaHelper(this);
            currentUser = sc.getCurrentUser();

            if(currentUser != null)
            {
                // A request already marked as sent shows the waiting panel every time the screen
                // opens.
                if (currentUser.HasSosReq) {
                    final LinearLayout sosSent = findViewById(R.id.SOS_Sent);
                    sosSent.setVisibility(View.VISIBLE);

                    Date currentDate = new Date();
                    long minutOfDiff = Convert.getMinutesBetweenTwoDate(currentUser.SosReqDate, currentDate);
                    // After two or more minutes without a reply, the panel offers a retry. For
                    // example, a request dated 10:00 and seen at 10:03 gives 3, which shows the
                    // button; seen at 10:01 it gives 1, and only the panel shows.
                    if (minutOfDiff >= 2) {
                        final TextView sosSentText = findViewById(R.id.SOS_Sent_Text);
                        sosSentText.setText("متاسفانه جوابی از طرف مسئولین دریافت نشده.");

                        final Button sosSentRetry = findViewById(R.id.SOS_Sent_Retry);
                        sosSentRetry.setVisibility(View.VISIBLE);
                        sosSentRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry sends nothing by itself: it clears the stored flag and
                                // hides the panel and button, so the help buttons can start a new
                                // request.
                                sosSentText.setText("درخواست کمک اضطراری ارسال شد، بزودی با شما تماس گرفته خواهد شد");
                                sc.setSOSFlag(currentUser.MeliCode, false);
                                sosSent.setVisibility(View.INVISIBLE);
                                sosSentRetry.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }

                // The manager's phone is looked up by the user's ManagerId, and only its
                // SaudiArabiaPhone field is kept.
                Phone phone = sc.getPhone(currentUser.ManagerId);
                if (phone != null) {
                    ManagerSAPhone = phone.SaudiArabiaPhone;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Set only after the database steps above, so those steps must not rely on it.
        activity = this;
        actionButtons = new int[]{R.id.help1, R.id.help2};

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.navigation_action);
        toolbar.setTitle(R.string.sos);
        setSupportActionBar(toolbar);

        //Navigation Bar
        navigationView = findViewById(R.id.main_navigation);
        navigationView.setNavigationItemSelectedListener(this);

        //Drawer Layout
        drawerLayout = findViewById(R.id.drawerlayout);
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open, R.string.Close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Menu Helper
        menuHelper = new MenuHelper(this, drawerLayout);

        //SOS Button
        sos1 = (Button) findViewById(R.id.help1);
        // The two help buttons differ only in the request type they store before entering the
        // shared send path.
        sos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SOSActivity.this.smsRequestType = Helper.RequestType.h1;
                showMessage();
            }
        });
        sos2 = (Button) findViewById(R.id.help2);
        sos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SOSActivity.this.smsRequestType = Helper.RequestType.h2;
                showMessage();
            }
        });

        //Saudi Arabia Manager Phone Number Button
        Button ManagerSAPhoneNumber = (Button) findViewById(R.id.ConvoyManagerSaudiArabiaPhoneNumber);
        ManagerSAPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ManagerSAPhone != null && !ManagerSAPhone.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // A plus sign is put before the stored number, so a stored 123456 dials
                    // tel:+123456.
                    intent.setData(Uri.parse("tel:+" + ManagerSAPhone));
                    startActivity(intent);
                } else {
                    Toast.makeText(getBaseContext(), "شماره ای از سرپرست کاروان شما ثبت نشده است", Toast.LENGTH_LONG).show();
                }
            }
        });


    }

    /**
     * Starts the send path at once; the user is asked to confirm later, in checkLocationStatus.
     */
    private void showMessage() {
        getLocationAndSendSMS();
    }

    private void getLocationAndSendSMS() {

        // When PermissionHelper.hasPermission is false, nothing else is done here;
        // onRequestPermissionsResult calls this method again once code 0 comes back fully granted.
        if (PermissionHelper.hasPermission(activity)) {
            // With GPS switched off, no lookup starts. The dialog offers the system location
            // settings, and the user must press a help button again afterwards.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("جی پی اس شما خاموش است. به صفحه تنظیمات بروید و آنرا فعال کنید. محل فعلی شما با استفاده از جی پی اس به راهنمایان ارسال میگردد.");
                builder.setPositiveButton("برو به تنظیمات", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton("لغو", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();

            } else {
                ActionHelper.showLoading(activity, R.id.loading, actionButtons);
                // Clearing the old fix means a timeout reports no position, even if an earlier
                // lookup had found one.
                currentLocation = null;

                // If the location not find with 20 sec stop find current location
                final Timer timer = new Timer();
                final TimerTask timerTask = new TimerTask() {
                    // The Handler is created along with the task on the calling main thread.
                    // Messages sent from the timer thread therefore run checkLocationStatus on the
                    // main thread, where views and dialogs may be touched.
                    private Handler updateUI = new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            super.dispatchMessage(msg);

                            checkLocationStatus();

                        }
                    };

                    @Override
                    public void run() {
                        updateUI.sendEmptyMessage(0);
                        // The timer has done its one run; this ends its thread.
                        timer.cancel();
                    }
                };

                // This is the 20 second deadline: if no fix arrives first, the timer posts to
                // updateUI and checkLocationStatus runs with currentLocation still null.
                timer.schedule(timerTask, 20 * 1000);
                // Define a listener that responds to location updates
                locationListenerGPS = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        // Cancelling the timer before anything else stops the timeout from also
                        // calling checkLocationStatus after a fix has been handled.
                        timerTask.cancel();
                        timer.cancel();
                        timer.purge();
                        currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        checkLocationStatus();
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    public void onProviderEnabled(String provider) {

                    }

                    public void onProviderDisabled(String provider) {

                    }
                };

                // If neither location permission is granted, this returns with the loading view
                // showing and the timer running. The timer still fires after 20 seconds, hides the
                // loading view and reports that no position was found.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, "مجوز جی پی اس داده نشده است.", Toast.LENGTH_LONG).show();
                    return;
                }

                Criteria criteria = new Criteria();

                criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);

                // One fix is requested for the fine-accuracy criteria; the null looper makes the
                // callbacks arrive on the calling thread's looper.
                locationManager.requestSingleUpdate(criteria, locationListenerGPS, null);

            }
        }
    }

    // A fix still awaited when the screen closes must not reach it.
    @Override
    protected void onDestroy() {
        // The null check covers a screen that closes before any lookup was started.
        if (locationListenerGPS != null) locationManager.removeUpdates(locationListenerGPS);
        super.onDestroy();
    }

    /**
     * Called once per lookup, from either the fix or the timeout, and always on the main thread;
     * it hides the loading view first in both cases.
     */
    private void checkLocationStatus() {
        //Hide loading
        ActionHelper.hideLoading(activity, R.id.loading, actionButtons);

        if (currentLocation != null) {
            // Unregistering here stops any later callback from reaching this lookup's listener.
            locationManager.removeUpdates(locationListenerGPS);

            if (currentUser != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("آیا از ارسال درخواست کمک اضطراری اطمینان دارید؟");
                builder.setPositiveButton("ارسال", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The SMS is built from the user's MeliCode, the stored request type and
                        // the fix. Only a true result from sendMessage marks the request as
                        // pending in the database and shows the waiting panel.
                        Sender sender = new Sender(currentUser.MeliCode, smsRequestType, currentLocation);
                        if (sender.sendMessage(getBaseContext())) {
                            (new SchemaHelper(getBaseContext())).setSOSFlag(currentUser.MeliCode, true);
                            LinearLayout sosSent = findViewById(R.id.SOS_Sent);
                            sosSent.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(getBaseContext(), "ارسال کمک با مشکل مواجه شد", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                builder.setNegativeButton("لغو", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }

        } else {
            // With no fix, the user is told to try again, and the listener is removed so the
            // pending single update cannot fire later.
            Toast.makeText(getBaseContext(), "موقعیت شما در دسترس نیست. لطفا  مجددا در حال حرکت امتحان کنید تا موقعیت شما آپدیت شود.", Toast.LENGTH_LONG).show();
            locationManager.removeUpdates(locationListenerGPS);
        }
    }
}
