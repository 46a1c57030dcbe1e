/*
 * Runs the app's main screen: a toolbar with a drawer that opens from the right, a bottom bar of
 * five image tabs, and one fragment container whose content the tabs swap. onCreate applies the
 * saved language and shows the home fragment, or a map fragment in SOS mode when the intent
 * carries an "sos" extra. It then asks for fine location before scheduling the recurring tracking
 * job, and fetches the user's profile to fill shared preferences and the drawer header. The
 * fragment held in map is reached directly by the back key and by the search callbacks, which
 * close its "Search" child fragment and move or filter its map. currentFragment's tag decides
 * whether a tab tap replaces the content, and isAtHome decides whether back goes home or leaves
 * the activity.
 */
package com.cymetra.arbaeen.android.Activities;

import com.cymetra.arbaeen.android.Constants;
import com.cymetra.arbaeen.android.Firebase.JobScheduleTracking;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.cymetra.arbaeen.android.Fragments.Fragment_NavigationDrawer;
import com.cymetra.arbaeen.android.Fragments.Fragment_home;
import com.cymetra.arbaeen.android.Fragments.Fragment_map;
import com.cymetra.arbaeen.android.Fragments.Fragment_memories;
import com.cymetra.arbaeen.android.Fragments.Fragment_myMemories;
import com.cymetra.arbaeen.android.Fragments.Fragment_news;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.database.ArbaeenSqliteAdapter;
import com.cymetra.arbaeen.android.interfaces.InterfaceSearchFragment;
import com.cymetra.arbaeen.android.sampleClasses.PLACE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, InterfaceSearchFragment {
    TextView pageTitle;
    ImageButton navigation, sos;
    ImageView mHome, mMap, mAddMemory, mMemories, mNews;
    /**
     * Tab icons in the order news, memories, add-memory, map, home, which is the order of the
     * drawable arrays in highlight. That method pairs them by index, so a new tab must go in at
     * the same position in this list and in both arrays.
     */
    List<ImageView> imageViews = new ArrayList<>();
    DrawerLayout drawerLayout;
    /**
     * The fragment last put in the container. Its tag is compared with the tag constants, so a tap
     * on the tab already shown does not rebuild it.
     */
    Fragment currentFragment;
    Toolbar toolbar;

    FragmentTransaction transaction;
    /**
     * The first home fragment, created with the activity; its arguments are set at the end of
     * onCreate. Later home taps create new instances that are not stored here.
     */
    Fragment_home home = new Fragment_home();
    Bundle home_bundle = new Bundle();
    /**
     * Never null, because it is created with the activity. onBackPressed and the search callbacks
     * read its fields even while another tab is shown, and each map tap or SOS intent swaps in a
     * new instance.
     */
    Fragment_map map = new Fragment_map();

    public FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * When false, back returns to home; when true, back leaves the activity.
     */
    public boolean isAtHome = true;

    RelativeLayout mFragmentContainer;
    NavigationView navigationView;
    ActionBarDrawerToggle actionBarDrawerToggle;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    public ArbaeenSqliteAdapter sqlite;

    /**
     * Tags given to the container's fragments; each tab branch compares currentFragment.getTag()
     * with one of them.
     */
    private static final String HOME = "home";
    private static final String MAP = "map";
    private static final String ADD_MEMORY = "addMemory";
    private static final String MEMORIES = "memories";
    private static final String NEWS = "news";
    static final String TAG = MainActivity.class.getName();
    int permissionPhoneLocation = 0;
    int permissionPhoneSMS = 0;
    Utils utils;
    /**
     * Request code of the location permission ask, matched in onRequestPermissionsResult.
     */
    static final int PERMISSION_CALLBACK = 0;
    /**
     * Last known GPS fix, shared statically. It is set only in onRequestPermissionsResult after
     * the permission is granted, and onCreate passes it to home as "lat,lon" if it is already set.
     */
    public static Location MyLocation;

    @Override
    protected void onResume() {

        // Reapplies the saved language, with "fa" as the default, on every resume, so a language
        // changed on another screen takes effect on return; any failure is only logged.
        super.onResume();
        try {
            SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
            utils = new Utils(this);
            utils.setLocal(sp.getString("language", "fa"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "user" preferences hold the language, phone, token and profile fields; the editor is
        // kept for the profile response below.
        sp = getSharedPreferences("user", Context.MODE_PRIVATE);
        utils = new Utils(this);
        utils.setLocal(sp.getString("language", "fa"));
        editor = sp.edit();

        setContentView(R.layout.activity_main);
        sqlite = new ArbaeenSqliteAdapter(this);


        sos = (ImageButton) findViewById(R.id.imageButton_sos);
        sos.setOnClickListener(this);

        pageTitle = (TextView) findViewById(R.id.textview_pageTitle);
        mHome = (ImageView) findViewById(R.id.imageview_home);
        mHome.setOnClickListener(this);
        mMap = (ImageView) findViewById(R.id.imageview_map);
        mMap.setOnClickListener(this);
        mAddMemory = (ImageView) findViewById(R.id.imageview_addMemory);
        mAddMemory.setOnClickListener(this);
        mMemories = (ImageView) findViewById(R.id.imageview_memories);
        mMemories.setOnClickListener(this);
        mNews = (ImageView) findViewById(R.id.imageview_news);
        mNews.setOnClickListener(this);
        // This array order must match the disabled and enabled drawable arrays in highlight.
        ImageView[] imageViewsArray = new ImageView[]{mNews, mMemories, mAddMemory, mMap, mHome};
        imageViews.addAll(Arrays.asList(imageViewsArray));
        // Home is lit at start; the SOS branch below relights the map tab instead.
        highlight(imageViews, mHome);

        mFragmentContainer = (RelativeLayout) findViewById(R.id.containerR_fragment);
        transaction = fragmentManager.beginTransaction();
        // An "sos" extra means the activity was opened for an SOS request. The new map fragment
        // gets the whole extras bundle and hereForSos, and the map tab is lit instead of home.
        if (getIntent().hasExtra("sos")) {
            map = new Fragment_map();
            map.hereForSos = true;
            map.sos = getIntent().getExtras();
            isAtHome = false;
            // This replaces rather than adds, because a recreated activity's container already
            // holds the restored fragment.
            transaction.replace(mFragmentContainer.getId(), map, MAP);
            currentFragment = map;
            highlight(imageViews, mMap);
        } else {
            transaction.replace(mFragmentContainer.getId(), home, HOME);
            currentFragment = home;
        }
        // commit() only schedules the transaction; the fragment is attached later on the main
        // thread.
        transaction.commit();


        /**
         * NAVIGATION BAR
         * */
        toolbar = (Toolbar) findViewById(R.id.navigation_action);
        // The toolbar's own title is blanked so only pageTitle shows text, and each tab then
        // rewrites it.
        toolbar.setTitle("");
        pageTitle.setTextSize(20);
        pageTitle.setText(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigation = (ImageButton) findViewById(R.id.imagebutton_navigation);
        final Fragment_NavigationDrawer navigationDrawer = (Fragment_NavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        // The drawer fragment is declared in the layout, so it is found only after setContentView;
        // it gets the preferences to show the user's details.
        navigationDrawer.setUp(((DrawerLayout) findViewById(R.id.drawerLayout)), toolbar, sp);

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is attached to the right edge, so this button opens or closes that
                // side only.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        // From API 23, fine location is a runtime permission. If it is missing, the app asks for
        // it and scheduling waits for onRequestPermissionsResult; older versions grant it at
        // install, so tracking is scheduled at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionPhoneLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionPhoneLocation != PackageManager.PERMISSION_GRANTED) {
                List<String> permissionNeeded = new ArrayList<>();
                permissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
                utils.askForPermissions(permissionNeeded, this, PERMISSION_CALLBACK);
            } else scheduleTracking();
        } else scheduleTracking();

        // Phone and token come from the preferences, with the literal "null" when absent, and are
        // sent as body parameters to fetch the profile.
        JsonObject jo = new JsonObject();
        jo.addProperty("phone", sp.getString("phone", "null"));
        jo.addProperty("token", sp.getString("token", "null"));

        AndroidNetworking.post(Constants.API_GET_PROFILE)
                .addBodyParameter(jo)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("response", response.toString());
                        try {
                            // Status 0 carries the profile in "message". A missing field makes
                            // getString throw JSONException, which is caught and logged, so apply
                            // and the photo download are skipped.
                            if (response.getInt("status") == 0) {
                                JSONObject jsonObject = response.getJSONObject("message");
                                editor.putString("name", jsonObject.getString("name"));
                                editor.putString("gender", jsonObject.getString("gender"));
                                editor.putString("city", jsonObject.getString("city"));
                                editor.putString("email", jsonObject.getString("email"));
                                editor.putString("expertise", jsonObject.getString("expertise"));
                                editor.putString("pid", jsonObject.getString("pid"));
                                editor.putString("photo", jsonObject.getString("photo"));
                                editor.apply();

                                // apply updates the in-memory preferences at once, so the photo id
                                // just stored is read back here and sent as the "id" query
                                // parameter.
                                if (!sp.getString("photo", "null").equals("null")) {
                                    JsonObject jo = new JsonObject();
                                    jo.addProperty("phone", sp.getString("phone", "null"));
                                    jo.addProperty("token", sp.getString("token", "null"));
                                    jo.addProperty("id", sp.getString("photo", "null"));

                                    AndroidNetworking.get(Constants.API_GET_PHOTO)
                                            .addQueryParameter(jo)
                                            .setPriority(Priority.IMMEDIATE)
                                            .build()
                                            .getAsBitmap(new BitmapRequestListener() {
                                                @Override
                                                public void onResponse(Bitmap bitmap) {
                                                    try {
                                                        String name = sp.getString("name", "");
                                                        // Only a non-empty bitmap goes to the drawer header
                                                        // with the name and phone, but the image is written
                                                        // to the file either way.
                                                        if (bitmap.getByteCount() != 0) {
                                                            navigationDrawer.setDetails(bitmap, name, sp.getString("phone", ""));
                                                        }
                                                        // The bitmap is re-encoded as PNG, whose quality
                                                        // argument is ignored since PNG is lossless. It is
                                                        // then written to profile.png in a folder on
                                                        // external storage, overwriting any earlier copy.
                                                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                                                        byte[] bitmapdata = bytes.toByteArray();
                                                        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                                                        File wallpaperDirectory = new File(Environment
                                                                .getExternalStorageDirectory() + "/zaeryar.arbaeen");
                                                        wallpaperDirectory.mkdirs();

                                                        String path = wallpaperDirectory + "/profile.png";

                                                        OutputStream out = new FileOutputStream(path);

                                                        // The buffer is sized to all available bytes of the
                                                        // in-memory stream, so one read usually copies
                                                        // everything. For an empty byte array the buffer has
                                                        // length 0, read returns 0 and the loop ends without
                                                        // writing.
                                                        byte[] buffer = new byte[bs.available()];
                                                        while (true) {
                                                            int read = bs.read(buffer);
                                                            if (read <= 0) {
                                                                break;
                                                            }
                                                            out.write(buffer, 0, read);
                                                        }

                                                        bytes.flush();
                                                        bytes.close();
                                                        bs.close();
                                                        out.flush();
                                                        out.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(ANError anError) {
                                                }
                                            });
                                } else {
                                    // With no photo id, the drawer header shows the default
                                    // account icon.
                                    navigationDrawer.avatar.setImageResource(R.drawable.ic_account_circle_black_24dp);
                                }
                            } else if (response.getInt("status") == 3) {
                                editor.remove("name");
                                editor.remove("gender");
                                editor.remove("city");
                                editor.remove("email");
                                editor.remove("expertise");
                                editor.remove("pid");
                                editor.remove("photo");
                                // the unknown token too, or the welcome page sends the user straight back here
                                editor.remove("token");
                                editor.apply();
                                Intent i = new Intent(MainActivity.this, Activity_welcome.class);
                                startActivity(i);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network error is only logged, and the preferences keep their previous
                        // profile values.
                        Log.e("response", anError.toString());

                    }
                });

        // MyLocation is usually still null on a first launch, because it is set only after the
        // permission answer.
        if (MainActivity.MyLocation != null) {
            home_bundle.putString("MyLatlon", MyLocation.getLatitude() + "," + MyLocation.getLongitude());
        }
        // The transaction above was committed asynchronously, so these arguments are attached
        // before the fragment is created.
        home.setArguments(home_bundle);


    }

    public void start(View view) {

    }


    /**
     * Sets every tab to its "off" drawable, then gives the selected view the "on" drawable at its
     * own index, found by matching view ids. For example, selecting mMap (index 3) lights
     * ic_map_on. If the selected view is not in the list, index stays 0 and it gets the news icon.
     */
    private void highlight(List<ImageView> imageViews, ImageView selected) {
        int[] disabled = new int[]{R.drawable.ic_news_off, R.drawable.ic_memory_off, R.drawable.ic_add_memory_off, R.drawable.ic_map_off, R.drawable.ic_home_off};
        int[] enabled = new int[]{R.drawable.ic_news_on, R.drawable.ic_memory_on, R.drawable.ic_add_memory_on, R.drawable.ic_map_on, R.drawable.ic_home_on};
        int index = 0;
        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setImageResource(disabled[i]);
            if (imageViews.get(i).getId() == selected.getId()) {
                index = i;
            }
        }
        selected.setImageResource(enabled[index]);
    }

    @Override
    public void onClick(View view) {

        // Every tab branch sets isAtHome and the title even when its tab is already shown. Only
        // when the tag differs does it light the tab and fade in a fresh fragment.
        switch (view.getId()) {

            // The SOS button opens the send-SOS screen from any tab.
            case R.id.imageButton_sos:
                startActivity(new Intent(this, Activity_sendSos.class));
                break;
            case R.id.imageview_home:
                isAtHome = true;
                pageTitle.setText(getString(R.string.app_name));
                if (!currentFragment.getTag().equals(HOME)) {
                    highlight(imageViews, ((ImageView) view));
                    Fragment_home home = new Fragment_home();
                    currentFragment = home;
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.replace(mFragmentContainer.getId(), home, HOME);
                    transaction.commit();
                }
                break;
            case R.id.imageview_map:
                isAtHome = false;
                pageTitle.setText(getString(R.string.map));
                if (!currentFragment.getTag().equals(MAP)) {
                    highlight(imageViews, ((ImageView) view));
                    // The new instance is stored in map so that back and the search callbacks act
                    // on the map now visible.
                    map = new Fragment_map();
                    currentFragment = map;
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.replace(mFragmentContainer.getId(), map, MAP);
                    transaction.commit();
                }
                break;
            case R.id.imageview_addMemory:
                isAtHome = false;
                pageTitle.setText(getString(R.string.myMoments));
                if (!currentFragment.getTag().equals(ADD_MEMORY)) {
                    highlight(imageViews, ((ImageView) view));
                    // The add-memory tab shows Fragment_myMemories under the ADD_MEMORY tag, with
                    // the myMoments title.
                    Fragment_myMemories memories = new Fragment_myMemories();
                    currentFragment = memories;
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.replace(mFragmentContainer.getId(), memories, ADD_MEMORY);
                    transaction.commit();
                }
                break;
            case R.id.imageview_memories:
                isAtHome = false;
                pageTitle.setText(getString(R.string.moments));
                if (!currentFragment.getTag().equals(MEMORIES)) {
                    highlight(imageViews, ((ImageView) view));
                    Fragment_memories memories = new Fragment_memories();
                    currentFragment = memories;
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.replace(mFragmentContainer.getId(), memories, MEMORIES);
                    transaction.commit();
                }
                break;
            case R.id.imageview_news:
                isAtHome = false;
                pageTitle.setText(getString(R.string.news));
                if (!currentFragment.getTag().equals(NEWS)) {
                    highlight(imageViews, ((ImageView) view));
                    Fragment_news news = new Fragment_news();
                    currentFragment = news;
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                    transaction.replace(mFragmentContainer.getId(), news, NEWS);
                    transaction.commit();
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // fragmentIsRunning marks the map's search child as open. Back closes that first, then
        // returns home from another tab, and leaves only from home.
        if (!map.fragmentIsRunning) {
            if (!isAtHome) {
                goHome();
            } else
                super.onBackPressed();
        } else {
            // These are the same closing steps as in selectPlace and removeFragment: show the
            // bottom bar, remove the "Search" fragment from the map's child manager and clear the
            // flag.
            map.bottomContainer.setVisibility(View.VISIBLE);
            transaction = map.manager.beginTransaction();
            transaction.remove(map.manager.findFragmentByTag("Search"));
            transaction.commit();
            map.fragmentIsRunning = false;
        }
    }

    @Override
    public void selectPlace(PLACE place) {
        map.bottomContainer.setVisibility(View.VISIBLE);
        transaction = map.manager.beginTransaction();
        transaction.remove(map.manager.findFragmentByTag("Search"));
        transaction.commit();
        map.fragmentIsRunning = false;
        // The place's coordinates are strings parsed with Double.valueOf, which throws
        // NumberFormatException on non-numeric text.
        zoomToPlace(Double.valueOf(place.getLat()), Double.valueOf(place.getLon()));
    }

    /**
     * Centers the map on the point without animation, then asks for a zoom-in, then animates to
     * zoom level 17 over 2000 ms; a new animateCamera call cancels the one still running.
     */
    public void zoomToPlace(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        map.mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        map.mMap.animateCamera(CameraUpdateFactory.zoomIn());
        map.mMap.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);
    }

    @Override
    public void removeFragment() {
        map.bottomContainer.setVisibility(View.VISIBLE);
        transaction = map.manager.beginTransaction();
        transaction.remove(map.manager.findFragmentByTag("Search"));
        transaction.commit();
        map.fragmentIsRunning = false;
    }

    /**
     * Reloads all places from SQLite and keeps only those whose type equals filter exactly. It
     * then refreshes the adapter and shows the results panel, even when no place matched.
     */
    public void filter(String filter) {
        map.dialogCategories.dismiss();
        map.places = sqlite.getAllPlaces();
        map.searchedPlaces.clear();
        for (int i = 0; i < map.places.size(); i++) {
            PLACE place = map.places.get(i);
            if (place.getType().equals(filter)) {
                map.searchedPlaces.add(place);
            }
        }
        map.adapter.notifyDataSetChanged();
        map.searchResultContainer.setVisibility(View.VISIBLE);
        map.collapseSearch(false);
        map.collapsed = false;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the answers to fragments' own requests (the add-memory form's storage ask) on.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A toast appears once for each denied permission, while only the first result decides
        // whether tracking is scheduled.
        if (requestCode == PERMISSION_CALLBACK) {
            for (Integer i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.noMapPermission), Toast.LENGTH_SHORT).show();
                }
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                // getLastKnownLocation returns null when GPS has no stored fix, so MyLocation can
                // stay null after a grant.
                MyLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                scheduleTracking();
            }
        }
    }

    // Location tracking runs as a recurring job, about once a minute, once the location
    // permission is there.
    private void scheduleTracking() {
        // mustSchedule throws if the dispatcher cannot schedule the job; the trigger window runs
        // from 30 to 60 seconds.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(JobScheduleTracking.class).setTag("tracking")
                .setRecurring(true).setTrigger(Trigger.executionWindow(30, 60)).build());
    }


    @Override
    protected void onNewIntent(Intent intent) {

        // The same SOS setup as in onCreate, for an activity that is already running.
        // commitAllowingStateLoss is used because the intent can arrive after the state is saved,
        // when commit() would throw IllegalStateException.
        if (intent.hasExtra("sos")) {
            highlight(imageViews, mMap);
            map = new Fragment_map();
            map.hereForSos = true;
            map.sos = intent.getExtras();
            isAtHome = false;
            currentFragment = map;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            transaction.replace(mFragmentContainer.getId(), map, MAP);
            transaction.commitAllowingStateLoss();
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that inflated text views get its configured
        // font.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Does what the home tab does, for callers that have no view to pass, such as onBackPressed.
     */
    public void goHome() {
        isAtHome = true;
        pageTitle.setText(getString(R.string.app_name));
        if (!currentFragment.getTag().equals(HOME)) {
            highlight(imageViews, mHome);
            Fragment_home home = new Fragment_home();
            currentFragment = home;
            transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            transaction.replace(mFragmentContainer.getId(), home, HOME);
            transaction.commit();
        }
    }
}
