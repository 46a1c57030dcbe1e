/*
 * Shows a support web page in a WebView after applying the saved language and wiring the back
 * button and a right-side navigation drawer. onCreate reads the user's token, phone and name from
 * the "user" preferences. If the local database returns a Variable row, it appends them as query
 * parameters to that row's support address, along with the app version and, when the phone-state
 * permission is granted, the device ID. A loading indicator is shown when loading starts and
 * hidden by the WebView client when the page finishes. An exception anywhere in the WebView setup,
 * except in the version and device-ID step, closes the screen.
 */
package com.cymetra.arbaeen.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Fragments.Fragment_NavigationDrawer;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.Variable;
import com.cymetra.arbaeen.android.util.ActionHelper;
import com.cymetra.arbaeen.android.util.Constants;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OnlineSupport extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both activity and context are set to this activity in onCreate; activity is what the WebView
     * client uses to reach the loading indicator.
     */
    Activity activity;
    ImageButton back;
    TextView pageTitle;
    Context context;
    Utils utils;

    /**
     * Filled from the "user" preferences, with "unknown" for any missing key; all three end up in
     * the support URL.
     */
    String token, name, phone;

    // navigation
    DrawerLayout drawerLayout;
    ImageButton navigation;


    /** shared preferences object */
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The same "user" preferences file supplies the language, the user's identity and the
        // drawer setup below.
        sp = getSharedPreferences("user", MODE_PRIVATE);
        utils = new Utils(context);
        // The saved language, or "fa" when none is stored, is applied before the layout is
        // inflated by setContentView.
        utils.setLocal(sp.getString("language", "fa"));

        try{
            token = sp.getString("token","unknown");
            phone = sp.getString("phone","unknown");
            name = sp.getString("name","unknown");
        }catch (Exception ex){
            ex.printStackTrace();
        }

        setContentView(R.layout.activity_online_support);
        activity = this;

        // back button
        back = (ImageButton) findViewById(R.id.imageButton_back);
        back.setOnClickListener(this);

        // page title
        pageTitle = (TextView) findViewById(R.id.textview_pageTitle);

        // navigation
        Toolbar toolbar = (Toolbar) findViewById(R.id.navigation_action);
        // The toolbar's own title is blanked; the visible title is the pageTitle text view.
        toolbar.setTitle("");
        pageTitle.setText(R.string.support_activity);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigation = (ImageButton) findViewById(R.id.imagebutton_navigation);
        Fragment_NavigationDrawer navigationDrawer = (Fragment_NavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        // The drawer fragment gets the same preferences object used by this screen.
        navigationDrawer.setUp((DrawerLayout) findViewById(R.id.drawerLayout), toolbar, sp);

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer sits at the right edge, so the button toggles it there: an open
                // drawer closes and a closed one opens.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        try {
            SchemaHelper schemaHelper = new SchemaHelper(this);
            Variable variable = schemaHelper.getVariable();
            // With no Variable row there is no support address, so nothing is loaded and no
            // loading indicator appears.
            if (variable != null) {

                WebView wv = (WebView) findViewById(R.id.SupportWebView);
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setAllowContentAccess(true);
                wv.getSettings().setAllowFileAccess(true);
                wv.getSettings().setAppCacheEnabled(false);
                wv.getSettings().setDomStorageEnabled(true);
                wv.getSettings().setLoadsImagesAutomatically(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setSupportZoom(false);
                // With the app cache off and the cache cleared, including disk files, each visit
                // fetches the page again.
                wv.clearCache(true);

                // The query is built by hand and only name goes through Uri.encode. For example,
                // token "abc", phone "123" and name "Ali Reza" give
                // "?token=abc&mobile=123&name=Ali%20Reza".
                String encodedURL = "?token=" + this.token;
                encodedURL += "&mobile=" + this.phone;
                encodedURL += "&name=" + Uri.encode(this.name);
                // The version and device ID are optional. If either step throws, the URL keeps
                // what was already appended and loading still goes ahead.
                try {
                    encodedURL += "&ver=" + Constants.CURRENT_VERSION_CODE(this);

                    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    // getDeviceId is called only when READ_PHONE_STATE is granted; otherwise the
                    // imei parameter is left out.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                        encodedURL += "&imei=" + telephonyManager.getDeviceId();
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // The string built above starts with '?' and is appended directly to
                // variable.API_Support.
                wv.loadUrl(variable.API_Support + encodedURL);
                ActionHelper.showLoading(activity, R.id.loading, null);
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The default returns false, so links the page follows load inside this
                        // WebView.
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Hides the loading indicator that was shown right after loadUrl.
                        ActionHelper.hideLoading(activity, R.id.loading, null);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure opening the database or configuring the WebView ends the activity.
            OnlineSupport.this.finish();
        }
    }


    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener; the drawer button has its own.
        switch (view.getId()){
            case R.id.imageButton_back:
                finish();
                break;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so this activity's views use that library's
        // configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
