/*
 * Shows a standalone Google map under a toolbar with an up arrow, centered on a fixed marker once
 * the map is ready. A tap on the location container reads the signed-in user from the local
 * database. With no user it opens PIDHelp. With a user it removes the previous friend markers and
 * starts GetFriendLocation with the server URL, the user's MeliCode and its hash, handing it the
 * map and the marker list.
 */
package com.cymetra.arbaeen.android.Activities;

import android.content.Context;
import android.content.Intent;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cymetra.arbaeen.android.FriendRequest.GetFriendLocation;
import com.cymetra.arbaeen.android.LocaleHelper;
import com.cymetra.arbaeen.android.PIDHelp;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.crypto.MD5Hash;
import com.cymetra.arbaeen.android.database.SchemaHelper;
import com.cymetra.arbaeen.android.database.SignedUser;
import com.cymetra.arbaeen.android.sampleClasses.PLACE_old;
import com.cymetra.arbaeen.android.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMapClickListener {
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    Utils utils;
    // the friends' markers of the last tap
    private final List<Marker> friendMarkers = new ArrayList<>();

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
        // onCreate forces "en", but onResume then applies the saved language, "fa" by default.
        LocaleHelper.setLocale(this, "en");
        setContentView(R.layout.activity_map);
        setSupportActionBar((Toolbar) findViewById(R.id.navigation_action));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        utils = new Utils(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later and asynchronously; until then mMap is null, which onClick
        // checks.
        mapFragment.getMapAsync(this);
        findViewById(R.id.locationContainer).setOnClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapClickListener(this);

        LatLng Najaf = new LatLng(32.027054, 44.333158);

        mMap.addMarker(new MarkerOptions().position(Najaf).title("نجف اشرف"));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(Najaf));
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
        // Animates to zoom level 12 over 2000 ms, cancelling the zoom-in just started.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
    }




    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.locationContainer:
                // the signed-in pilgrim's friends who share their location, as markers
                SignedUser user = new SchemaHelper(this).getCurrentUser();
                if (user == null) {
                    startActivity(new Intent(this, PIDHelp.class));
                } else if (mMap != null) {
                    // Markers from the previous tap are removed from the map and the list emptied,
                    // so repeated taps do not stack markers.
                    for (Marker marker : friendMarkers) marker.remove();
                    friendMarkers.clear();
                    // Passing friendMarkers lets the next tap remove whatever markers have been
                    // added to that list.
                    new GetFriendLocation(this, mMap, friendMarkers, new ArrayList<PLACE_old>())
                            .execute(Constants.DYNAMIC_IP(this) + Constants.FRIEND_LOCATION, user.MeliCode, new MD5Hash().GET_PUBLIC_HASH(user.MeliCode));
                }
                break;
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }
}
