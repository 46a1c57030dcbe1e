/*
 * Shows the notifications stored in the local database as an animated list, inside the same
 * toolbar and navigation-drawer frame that MenuHelper drives. onCreate sets up the toolbar, drawer
 * and MenuHelper, shows the loading view and starts GetAllNotify. That task reads every
 * notification off the main thread through SchemaHelper. Back on the main thread, it either stores
 * them in gNotifications and attaches ListViewAdaptor, or shows an empty-list toast and closes the
 * screen. The adapter reads gNotifications directly, so it must only be created after that field
 * is set.
 */
package com.cymetra.arbaeen.android.Activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.notification;
import com.cymetra.arbaeen.android.util.ActionHelper;
import com.cymetra.arbaeen.android.util.MenuHelper;

import java.util.List;

public class NotifyListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled only by GetAllNotify.onPostExecute, and only with a non-empty list; ListViewAdaptor
     * reads it on every call, so no adapter exists while it is still null.
     */
    List<notification> gNotifications = null;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    MenuHelper menuHelper;
    /**
     * Holds this activity so the inner task can pass it to ActionHelper's loading calls.
     */
    Activity activity;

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
        setContentView(R.layout.activity_notify_list);

        activity = this;

        //Toolbar
        Toolbar toolbar = findViewById(R.id.navigation_action);
        toolbar.setTitle(R.string.local_notify_list);
        setSupportActionBar(toolbar);

        //Navigation Bar
        navigationView = findViewById(R.id.main_navigation);
        navigationView.setNavigationItemSelectedListener(this);

        //Drawer Layout
        drawerLayout = findViewById(R.id.drawerlayout);
        // The toggle must be added as a drawer listener and then synced, so the action-bar icon
        // matches the drawer's current open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.Open, R.string.Close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Menu Helper
        menuHelper = new MenuHelper(this, drawerLayout);


        // Find messages
        try {
            // Only errors thrown while showing the loading view or starting the task reach this
            // catch; a failed database read is handled later in onPostExecute instead.
            ActionHelper.showLoading(activity, R.id.loading, null);
            new GetAllNotify().execute();

        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), "لیست پیام ها خالی است", Toast.LENGTH_LONG).show();
            finish();
        }


    }

    private class GetAllNotify extends AsyncTask<Void, Void, List<notification>> {
        @Override
        protected List<notification> doInBackground(Void... voids) {

            // Read from database
            try {
                // Any exception during the read is printed and turned into null, which
                // onPostExecute treats the same as an empty list.
                SchemaHelper sc = new SchemaHelper(getBaseContext());
                return sc.getAllNotification();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(List<notification> result) {

            super.onPostExecute(result);

            //Hide loading
            ActionHelper.hideLoading(activity, R.id.loading, null);

            // Null from a failed read and an empty list both end the screen with a toast; only a
            // list with at least one item reaches the adapter, so getCount never meets a null list
            // on this path.
            if (result != null && result.size() > 0) {

                gNotifications = result;
                //Create List View
                ListView lv = (ListView) findViewById(R.id.listOfRequest);
                lv.setAdapter(new ListViewAdaptor());
            } else {
                Toast.makeText(getBaseContext(), R.string.messages_empty, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }


    private class ListViewAdaptor extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes straight from the shared list, so it follows whatever list
            // onPostExecute stored.
            return gNotifications.size();
        }

        /**
         * getItem and getItemId return fixed values, null and 0, for every row; rows are built
         * from gNotifications by position in getView instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View arg1, ViewGroup arg2) {
            View view = arg1;
            // A new row is inflated on every call, so the recycled view in arg1 is not reused. If
            // inflation or binding throws, the exception is printed and arg1 is returned, which is
            // null when there is no view to recycle.
            try {
                // getting layout from "notify_layout.xml" file
                view = getLayoutInflater().inflate(R.layout.notify_layout, null);

                // Setting Data to TextView from the ArrayList
                TextView txtName = (TextView) view.findViewById(R.id.text);
                TextView txtDate = (TextView) view.findViewById(R.id.date);

                txtName.setText(gNotifications.get(position).Message);
                txtDate.setText("تاریخ: " + gNotifications.get(position).RDate);

                // Each getView call replays the pull_right animation on its row, including rows
                // rebuilt while scrolling.
                view.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.pull_right));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }
    }
}
