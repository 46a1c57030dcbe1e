/*
 * Shows the friends screen as a ViewPager with two tabs, requests first and friends second, plus a
 * sync button that opens a contacts sync dialog. onCreate clears the app's notifications, builds
 * the pager through setupViewPager, links the tabs and sets up the right-side drawer. The start
 * tab is requests when the intent carries "hereForNoti" and friends otherwise. Later page changes
 * tell the shown fragment to reload, and onRequestPermissionsResult passes a granted result on to
 * the open Dialog_sync.
 */
package com.cymetra.arbaeen.android.Activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Fragments.Fragment_NavigationDrawer;
import com.cymetra.arbaeen.android.Fragments.Fragment_friends;
import com.cymetra.arbaeen.android.Fragments.Fragment_requests;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.dialog.Dialog_sync;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.util.MenuHelper;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Activity_friends extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    ActionBarDrawerToggle actionBarDrawerToggle;
    ImageButton navigation, back;
    TextView pageTitle;
    MenuHelper menuHelper;
    Utils utils;
    public Fragment_friends fragmentFriends;
    public Fragment_requests fragmentRequests;
    ViewPagerAdapter adapter;
    Dialog_sync dialogSync;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * On every return the saved "language" from the "user" preferences is applied again, with "fa"
     * as the default; any exception is only printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
            utils = new Utils(this);
            utils.setLocal(sp.getString("language", "fa"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("FragmentFriends","create");
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("user", MODE_PRIVATE);
        setContentView(R.layout.activity_request_list);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The adapter is set before setupWithViewPager, so the tabs take their titles from it at
        // once.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        back = (ImageButton) findViewById(R.id.imageButton_back);
        back.setOnClickListener(this);
        findViewById(R.id.button_sync).setOnClickListener(this);
        pageTitle = (TextView) findViewById(R.id.textview_pageTitle);
        sp = getSharedPreferences("user", MODE_PRIVATE);
        editor = sp.edit();
        Toolbar toolbar = (Toolbar) findViewById(R.id.navigation_action);
        // The toolbar title is left empty because the page's own title view shows the friends
        // label.
        toolbar.setTitle("");
        pageTitle.setText(R.string.friends);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigation = (ImageButton) findViewById(R.id.imagebutton_navigation);

        Fragment_NavigationDrawer drawerFragment = (Fragment_NavigationDrawer)
                getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawerLayout), toolbar, sp);

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else
                    drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButton_back:
                finish();
                break;
            case R.id.button_sync:
                // A new dialog is made on each tap and kept in dialogSync so the permission result
                // can reach it.
                dialogSync = new Dialog_sync(this);
                dialogSync.show();
                break;
        }
    }

    // Dialog_sync asks for the contacts; once they are allowed, the open dialog syncs them.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is ignored unless the dialog is still showing and the first entry is granted.
        if (dialogSync != null && dialogSync.isShowing() && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            dialogSync.syncContacts();
    }

    private void setupViewPager(ViewPager viewPager) {
        fragmentFriends = new Fragment_friends();
        fragmentRequests = new Fragment_requests();
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order of addFragment fixes the positions, requests at 0 and friends at 1, which the
        // start page and onPageSelected rely on.
        adapter.addFragment(fragmentRequests, getString(R.string.requests));
        adapter.addFragment(fragmentFriends, getString(R.string.friends));
        viewPager.setAdapter(adapter);
        // The start page is set before this activity becomes a page listener, so that first
        // selection does not trigger a reload.
        if (getIntent().hasExtra("hereForNoti"))
            viewPager.setCurrentItem(0);
        else
            viewPager.setCurrentItem(1);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        Log.i("Fragment", Integer.toString(position));
        Log.i("Fragment Class name", adapter.getItem(position).getClass().getName().toString());
        // Each page change reloads the data for the page that is now shown. instantiateItem gives
        // the pager's own fragment, which after a recreation is the restored one, not getItem's.
        switch (position) {
            // Swiping from friends to requests gives position 0 and calls loadRequest; swiping
            // back gives 1 and calls loadFriends.
            case 0:
                ((Fragment_requests)adapter.instantiateItem(viewPager, position)).loadRequest();
                break;
            case 1:
                ((Fragment_friends)adapter.instantiateItem(viewPager, position)).loadFriends();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Holds fragments and titles in two lists that share an index, so position i always pairs a
     * fragment with its tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter only calls this when the fragment manager has no fragment for
            // the position, and it then returns the stored instance.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Both lists grow together, so getPageTitle and getItem stay aligned for every position.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


    /**
     * The context is wrapped with Calligraphy so its fonts apply to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
