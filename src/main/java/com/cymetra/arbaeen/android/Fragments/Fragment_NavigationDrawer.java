/*
 * Builds the navigation drawer's header and menu. onCreateView and onViewCreated bind the title,
 * number and avatar views. The host then calls setUp, which wires an ActionBarDrawerToggle to the
 * DrawerLayout, fills the menu RecyclerView with Adapter_navigation, and fills the header from the
 * given preferences through setDetails. setUp needs all three views bound, so it must run after
 * onViewCreated.
 */
package com.cymetra.arbaeen.android.Fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.adapters.Adapter_navigation;

import java.io.File;

public class Fragment_NavigationDrawer extends Fragment {
    ActionBarDrawerToggle mActionBarDrawerToggle;
    DrawerLayout mDrawerLayout;

    RecyclerView recyclerView;
    Adapter_navigation adapter;


    public ImageView avatar;
    TextView title;
    TextView number;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment__navigation_drawer, container, false);

        title=(TextView) view.findViewById(R.id.textview_title);
        number= (TextView) view.findViewById(R.id.textview_number);




        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatar=view.findViewById(R.id.imageview_avatar);
    }

    public void setUp(DrawerLayout drawerLayout, Toolbar toolbar, SharedPreferences sp){

        mDrawerLayout=drawerLayout;
        // The overridden open and close callbacks only delegate to super, so the toggle behaves
        // like a plain ActionBarDrawerToggle.
        mActionBarDrawerToggle=new ActionBarDrawerToggle(getActivity(),drawerLayout,toolbar,R.string.Open,R.string.Close){
            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }
        };


        // Registering the toggle as a drawer listener lets it follow drawer slides and open and
        // close events.
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);


        adapter=new Adapter_navigation(getActivity(),mDrawerLayout);
        // This is looked up through the activity, so the menu list must be part of the activity's
        // layout when setUp runs.
        recyclerView=getActivity().findViewById(R.id.recyclerViewNavigation);


        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


        // The profile picture is read from a fixed path under external storage.
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/zaeryar.arbaeen/profile.png"));
        String name=sp.getString("name","");
        // The saved image is used only when the file exists and the "photo" preference holds
        // something other than the string "null". A missing preference defaults to "null", so it
        // also selects the placeholder icon.
        if(f.exists() && !(sp.getString("photo","null").equals("null"))){
            Bitmap bmp= BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/zaeryar.arbaeen/profile.png"));
            setDetails(bmp,name
                    ,sp.getString("phone",""));
        }else{

            // getDrawable(int, Theme) exists only from API 21, so older versions fall back to the
            // one-argument form. Both branches turn the same vector icon into a bitmap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                setDetails(Utils.drawableToBitmap(getActivity().getResources().getDrawable(R.drawable.ic_account_circle_black_24dp,null))

                        ,name
                        ,sp.getString("phone",""));
            }
            else
                setDetails(Utils.drawableToBitmap(getActivity().getResources().getDrawable(R.drawable.ic_account_circle_black_24dp))
                        ,name
                        ,sp.getString("phone",""));
        }

    }

    /**
     * Sets the header image, name and number. The number parameter shadows the field, hence
     * this.number.
     */
    public void setDetails(Bitmap bitmap,String titles, String number){
        avatar.setImageBitmap(bitmap);
        title.setText(titles);
        this.number.setText(number);
    }





}
