package com.cymetra.arbaeen.android.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cymetra.arbaeen.android.LocaleHelper;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMapClickListener {
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    Utils utils;

    @Override
    protected void onResume() {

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
        // This forces English before inflation. onResume then applies the stored language, default
        // "fa".
        LocaleHelper.setLocale(this, "en");
        setContentView(R.layout.activity_map);
        setSupportActionBar((Toolbar) findViewById(R.id.navigation_action));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        utils = new Utils(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(this);

        // The camera opens on the fixed point held in Najaf, and its marker uses the title below.
        LatLng Najaf = new LatLng(32.027054, 44.333158);

        mMap.addMarker(new MarkerOptions().position(Najaf).title("نجف اشرف"));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(Najaf));
        // The camera jumps to the point, then animates to zoom 12 over 2000 ms. This replaces the
        // zoomIn step.
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
    }




    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.locationContainer:


                break;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }
}
