/*
 * Shows the "before you go" screen, which has a drawer opening from the right. onCreate applies
 * the saved language before inflating the layout, attaches the drawer fragment to the drawer
 * layout, toolbar and preferences, and makes the menu button toggle the drawer. onResume applies
 * the language again each time the screen returns, and the back button closes the activity.
 */
package com.cymetra.arbaeen.android.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Fragments.Fragment_NavigationDrawer;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Activity_prerequisites extends AppCompatActivity implements View.OnClickListener {
    Utils utils;
    ImageButton back;
    TextView pageTitle;
    ImageButton navigation;
    SharedPreferences sp;
    DrawerLayout drawerLayout;
    NavigationView navigationView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
            utils = new Utils(this);
            // Reapplies the saved language, default "fa", on every resume; any failure is only
            // logged.
            utils.setLocal(preferences.getString("language","fa"));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp= getSharedPreferences("user", Context.MODE_PRIVATE);
        utils = new Utils(Activity_prerequisites.this);
        // The language is applied before setContentView so that the inflated layout and strings
        // use it.
        utils.setLocal(sp.getString("language","fa"));
        setContentView(R.layout.activity_prerequisites);

        pageTitle=(TextView)findViewById(R.id.textview_pageTitle);
        pageTitle.setText(getString(R.string.about_us_activity));

        Toolbar toolbar = (Toolbar) findViewById(R.id.navigation_action);
        toolbar.setTitle("");


        // This overrides the title set just above, so the screen shows beforeYouGo.
        pageTitle.setText(R.string.beforeYouGo);

        back = (ImageButton)findViewById(R.id.imageButton_back);
        back.setOnClickListener(this);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);

        navigation = (ImageButton)findViewById(R.id.imagebutton_navigation);

        Fragment_NavigationDrawer drawerFragment = (Fragment_NavigationDrawer)getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        // The fragment comes from the layout; setUp needs the drawer layout, the toolbar and the
        // preferences that were already loaded.
        drawerFragment.setUp((DrawerLayout)findViewById(R.id.drawerLayout) ,toolbar , sp);

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is anchored on the right edge, so both the check and the open or
                // close call use Gravity.RIGHT.
                if(drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        //Set SupportActionBar toolbar

        setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.imageButton_back){
            finish();
        }
    }
}
