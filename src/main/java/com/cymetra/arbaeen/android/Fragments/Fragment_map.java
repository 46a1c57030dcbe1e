/*
 * Shows a Google map with places loaded from the activity's SQLite store and clusters them through
 * a ClusterManager; it also has a search button, a category dialog, a sliding search-result panel,
 * and a switch that swaps the places for friends' positions fetched from the server.
 * onActivityCreated wires the views and requests the map asynchronously. Everything that draws on
 * the map waits for onMapReady, which either shows one SOS marker, when hereForSos and sos were
 * set beforehand, or loads the stored places. Both place sources replace the shared places list
 * and then rebuild the clusters through setUpClusterer, which clears the map and re-adds offline
 * tiles when that folder exists.
 */
package com.cymetra.arbaeen.android.Fragments;

import com.cymetra.arbaeen.android.Constants;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.ClusterRenderer;
import com.cymetra.arbaeen.android.CustomMapTileProvider;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.adapters.Adapter_search_page;
import com.cymetra.arbaeen.android.dialog.Dialog_categories;
import com.cymetra.arbaeen.android.sampleClasses.PLACE;
import com.cymetra.arbaeen.android.sampleClasses.PLACE_old;
import com.google.gson.Gson;
import com.cymetra.arbaeen.android.util.Convert;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements its own click, map-ready and map-click callbacks, so the same instance is passed as
 * the listener to views, to getMapAsync and to the map.
 */
public class Fragment_map extends Fragment implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener {

    public LinearLayout bottomContainer;
    RelativeLayout locationContainer, searchContainer, friendSwitchLayout;
    public RelativeLayout cardContainer;
    public RelativeLayout searchResultContainer;
    RecyclerView recyclerView;
    public Adapter_search_page adapter;

    public TextView cardTitle, cardDescription;
    public ImageView cardIcon;

    public TextView searchText, locationText;

    SupportMapFragment mapFragment;
    public GoogleMap mMap;
    Marker markerKarbala, markerNajaf;
    UiSettings uiSettings;
    public FragmentManager manager;
    FragmentTransaction transaction;
    RelativeLayout parentContainer;
    public TextView searchResultTitleText;
    RelativeLayout searchResultTitle;

    private ClusterManager<PLACE> mClusterManager;
    /**
     * minY and maxY are the two y targets of the search-result panel animation, worked out once
     * after the panel's first layout; currentPosition keeps the panel's screen y from that moment.
     */
    float maxY, minY, currentPosition;
    MainActivity activity;
    public Dialog_categories dialogCategories;
    Switch friendSwitch;
    boolean friendLocation=false;

    /**
     * places holds whatever the map currently clusters, either stored places or friends, and each
     * loader replaces it rather than appending to it; searchedPlaces is the list handed to the
     * search-result adapter.
     */
    public List<PLACE> places = new ArrayList<>();
    public List<PLACE> searchedPlaces = new ArrayList<>();
    RelativeLayout sosCall;
    LinearLayout sosDetailParent;
    public Bundle sos;
    TextView sosName, sosPhone;
    /**
     * Set to true when the search fragment is opened from the search bar.
     */
    public boolean fragmentIsRunning = false;
    List<Marker> markers = new ArrayList<>();
    /**
     * Scratch array for getLocationOnScreen: index 0 receives x and index 1 receives y, in screen
     * pixels.
     */
    int metrics[] = new int[2];

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    Utils utils;
    SharedPreferences.Editor editor;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity, whose sqlite helper supplies the stored
        // places.
        activity = (MainActivity) getActivity();
        activity.setTitle(getString(R.string.map));
        // Activity-private preferences, separate from the "user" file read later for the token;
        // here they hold the firstRunPassed flag.
        sp = getActivity().getPreferences(Context.MODE_PRIVATE);
        utils = new Utils(getActivity());
        sosCall = getActivity().findViewById(R.id.containerR_call);
        sosDetailParent = getActivity().findViewById(R.id.containerR_sosDetails);
        sosName = getActivity().findViewById(R.id.textview_name);
        sosPhone = getActivity().findViewById(R.id.textview_phone);

        searchResultTitleText = getActivity().findViewById(R.id.searchResultTitleText);

        utils.setFont_sans(searchResultTitleText, Utils.FONT_iranSans);

        adapter = new Adapter_search_page(getActivity(), searchedPlaces, null, (MainActivity) getActivity());

        recyclerView = getActivity().findViewById(R.id.searchResultRecyclerView);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        searchContainer = getActivity().findViewById(R.id.searchContainer);
        searchContainer.setOnClickListener(this);
        locationContainer = getActivity().findViewById(R.id.locationContainer);
        locationContainer.setOnClickListener(this);


        searchResultContainer = getActivity().findViewById(R.id.searchResultContainer);
        searchResultTitle = getActivity().findViewById(R.id.searchResultTitle);
        searchResultTitle.setOnClickListener(this);

        parentContainer = getActivity().findViewById(R.id.parent);

        searchText = getActivity().findViewById(R.id.searchText);
        locationText = getActivity().findViewById(R.id.locationText);

        utils.setFont_sans(searchText, Utils.FONT_iranSans);
        utils.setFont_sans(locationText, Utils.FONT_iranSans);

        cardIcon = getActivity().findViewById(R.id.cardIcon);
        cardTitle = getActivity().findViewById(R.id.cardTitle);

        utils.setFont_sans(cardTitle, Utils.FONT_iranSans);

        cardDescription = getActivity().findViewById(R.id.cardDescription);

        utils.setFont_sans(cardDescription, Utils.FONT_iranSans);

        cardContainer = getActivity().findViewById(R.id.cardContainer);
        bottomContainer = getActivity().findViewById(R.id.bottom_container);
        manager = getChildFragmentManager();

        friendSwitch = getActivity().findViewById(R.id.friend_location_swith);

        friendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Records the new state before the guard below may undo it.
                friendLocation = friendSwitch.isChecked();
                // Before onMapReady there is no map to draw on, so the switch goes back off.
                if (mMap == null) {
                    friendSwitch.setChecked(false);
                    return;
                }
                if (friendSwitch.isChecked()) {
                    showFriendLocations();
                } else {
                    showDefaultLocations();
                }
            }
        });

        friendSwitchLayout = getActivity().findViewById(R.id.friend_location_text);
        friendSwitchLayout.setOnClickListener(this);

        // getMapAsync calls onMapReady later, so mMap stays null until then; every method that
        // draws on the map depends on that callback having run.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        //region firstRun
        if (!sp.contains("firstRunPassed")) {
            Dialog dialog = new Dialog(getActivity());
            dialog.setTitle("در حال اضافه کردن مکان های نمونه");
            dialog.show();
            try {
                // Gson parses the whole UTF-8 asset as an array of PLACE_old records in one call.
                PLACE_old[] samples = new Gson().fromJson(new InputStreamReader(getActivity().getAssets().open("sample_places.json"), "UTF-8"), PLACE_old[].class);
                for (PLACE_old sample : samples) activity.sqlite.insertPlace(sample);
                sp.edit().putBoolean("firstRunPassed", true).apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dialog.dismiss();
        }
        //endregion


        searchResultContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after the first layout, when the heights are known, and then unregisters
                // itself so the targets are computed only once.
                searchResultContainer.getLocationOnScreen(metrics);

                // Example, with 60 dp equal to 180 px on a 3x screen: a panel whose top is at
                // screen y 1500 px, with a height of 900 px and a 120 px title, gives minY = 1500
                // - 900 + 120 - 180 = 540, the higher of the two targets.
                minY = metrics[1] - searchResultContainer.getHeight() + searchResultTitle.getHeight() - Utils.convertDpToPixel(1 * 60);
                // maxY is the laid-out y inside the parent, the position the panel returns to when
                // it is collapsed.
                maxY = searchResultContainer.getY();
                currentPosition = metrics[1];

                // Below Jelly Bean only the older removeGlobalOnLayoutListener name exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    searchResultContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    searchResultContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    SharedPreferences sp;
    public boolean hereForSos = false;


    /**
     * Math.random lies in [0, 1), so the result lies in [base, base + max - min); for base 32.0,
     * min 0.0 and max 0.05 it falls between 32.0 and 32.05 and is returned as a string.
     */
    public String randomNajafCoorGenerator(double base, double min, double max) {
        return String.valueOf(base + Math.random() * (max - min));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer is turned on only when both fine and coarse location are already
        // granted; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        mMap.setMinZoomPreference(3);
        mMap.setOnMapClickListener(this);
        uiSettings = mMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        try {
            // Looks up the child with id 1 inside the map fragment's view. If it sits in a
            // RelativeLayout, it is pinned top-right with 16 dp side and bottom margins and a 64
            // dp top margin; any exception is only logged.
            View v = mapFragment.getView().findViewById(1);

            if (v != null && v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int margin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
                llp.setMargins(margin, margin * 4, margin, margin);
            }

        } catch (Exception e) {
            Log.d("error", e.toString());
        }

        // Offline tiles, once Activity_downloadMaps has unpacked them.
        if (new File(Environment.getExternalStorageDirectory(), "zaeryar.arbaeen/offlineTiles").isDirectory()) {
            setUpMap();
        }

        // SOS mode needs sos to hold string values for phone, name, lat and lon, and lat and lon
        // must parse as doubles or Double.valueOf throws. The regular panels are hidden and only
        // the caller's marker is drawn, at zoom 12.
        if (hereForSos) {
            bottomContainer.setVisibility(View.GONE);
            searchResultContainer.setVisibility(View.GONE);
            sosDetailParent.setVisibility(View.VISIBLE);
            sosPhone.setText(sos.getString("phone"));
            sosName.setText(sos.getString("name"));
            LatLng location = new LatLng(Double.valueOf(sos.getString("lat")), Double.valueOf(sos.getString("lon")));
            mMap.addMarker(new MarkerOptions().position(location).title("کمک!"));
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 12.0f);
            mMap.moveCamera(update);

            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            sosCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + sos.getString("phone")));
                    startActivity(intent);
                }
            });

        } else {
            // Fixed coordinates for the two city markers; the camera starts animating toward
            // Karbala at zoom 12.
            LatLng Najaf = new LatLng(32.027054, 44.333158);
            LatLng karbala = new LatLng(32.599618, 44.013367);

            markerNajaf = mMap.addMarker(new MarkerOptions().position(Najaf).title(getString(R.string.fragment_map_najaf)));
            markerKarbala = mMap.addMarker(new MarkerOptions().position(karbala).title(getString(R.string.fragment_map_karbala)));

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(karbala, 12.0f);
            mMap.animateCamera(update);

            // noFilter loads the stored places and starts a new animation to Karbala at zoom 10,
            // which supersedes the one above. The city markers are then hidden, and any later
            // cluster rebuild removes them from the map.
            noFilter();
            markerNajaf.setVisible(false);
            markerKarbala.setVisible(false);
        }

    }

    /**
     * The size logged is that of the previous places list, because the reload happens in
     * showDefaultLocations afterwards.
     */
    public void noFilter() {
        markers.clear();
        Log.e("MAP", String.valueOf(places.size()));
        showDefaultLocations();
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchContainer:
                // The search fragment receives a reference to this fragment through its map field
                // and is added to fragmentContainer through the child manager; the map panels are
                // hidden while it is open.
                FragmentSearch fragmentSearch = new FragmentSearch();
                fragmentSearch.map = this;
                transaction = manager.beginTransaction();
                transaction.add(R.id.fragmentContainer, fragmentSearch, "Search");
                transaction.commit();
                fragmentIsRunning = true;
                cardContainer.setVisibility(View.INVISIBLE);
                bottomContainer.setVisibility(View.INVISIBLE);
                searchResultContainer.setVisibility(View.INVISIBLE);
                break;
            case R.id.locationContainer:
                dialogCategories = new Dialog_categories(activity, activity);
                dialogCategories.show();
                cardContainer.setVisibility(View.INVISIBLE);
                break;
            case R.id.searchResultTitle:
                cardContainer.setVisibility(View.INVISIBLE);
                // collapsed records the last direction taken. From collapsed the panel moves to
                // minY, otherwise it moves to maxY, and the flag then flips.
                if (collapsed) {
                    collapseSearch(false);
                    collapsed = false;
                } else {
                    collapseSearch(true);
                    collapsed = true;
                }
                break;

            case R.id.friend_location_text:
                // Flipping the switch fires its change listener, so tapping the label follows the
                // same path as tapping the switch itself.
                friendSwitch.setChecked(!friendSwitch.isChecked());
                break;

        }


    }


    /**
     * Starts false, so the first tap on the result title moves the panel to maxY.
     */
    public boolean collapsed = false;


    @Override
    public void onMapClick(LatLng latLng) {
        cardContainer.setVisibility(View.GONE);
        searchResultContainer.setVisibility(View.INVISIBLE);
    }

    private void hideMarkers(List<Marker> markers) {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).setVisible(false);
        }
    }

    private void showMarkers(List<Marker> markers) {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).setVisible(true);
        }
    }

    /**
     * Animates the panel's y over one second: true moves it to maxY and false to minY. Both values
     * stay 0 until the layout listener in onActivityCreated has run.
     */
    public void collapseSearch(boolean collapse) {
        if (collapse) {
            searchResultContainer.animate().y(maxY).setDuration(1000).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        } else {
            searchResultContainer.animate().y(minY).setDuration(1000).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }

    private void setUpMap() {
        // Offline mode turns the base map off so that only the custom tiles show, caps zoom at 15,
        // and jumps the camera to a fixed point at zoom 9.
        mMap.setMaxZoomPreference(15);

        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        mMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(new CustomMapTileProvider(getActivity(), getResources())));
        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(new LatLng(32.376386, 44.280000), 9);
        mMap.moveCamera(yourLocation);
    }

    /**
     * mMap.clear also drops the tile overlay, so the offline tiles go back on while they are
     * unpacked.
     */
    private void addOfflineTiles() {
        if (new File(Environment.getExternalStorageDirectory(), "zaeryar.arbaeen/offlineTiles").isDirectory()) {
            mMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(new CustomMapTileProvider(getActivity(), getResources())));
        }
    }

    /**
     * Each call after the first discards the previous manager's items and every marker and overlay
     * on the map before rebuilding from the current places list; the first call skips the clearing
     * because no manager exists yet.
     */
    private void setUpClusterer() {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mMap.clear();
            addOfflineTiles();
        }

        mClusterManager = new ClusterManager<PLACE>(getActivity(), mMap);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        ClusterRenderer clusterRenderer = new ClusterRenderer(getActivity(), mMap, mClusterManager, mMap.getCameraPosition().zoom, 17, this);
        mClusterManager.setRenderer(clusterRenderer);
        mClusterManager.setOnClusterItemClickListener(clusterRenderer);

        mMap.setOnCameraMoveListener(clusterRenderer);

        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        for (int i = 0; i < places.size(); i++) {
            PLACE place = places.get(i);
            mClusterManager.addItem(place);
        }
    }

    public void showDefaultLocations() {
        // Replaces places with every stored row, so any friend results shown earlier are dropped;
        // mMap must already be set.
        places = activity.sqlite.getAllPlaces();

        LatLng karbala = new LatLng(32.599618, 44.013367);

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(karbala, 10f));
        setUpClusterer();
    }

    public void showFriendLocations() {
        // The map is cleared before the request is sent, so if the request fails or returns no
        // friends it keeps only the offline tiles.
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mMap.clear();
            addOfflineTiles();
        }

        //        get Friends locations from the server
        token t = new token();
        // Sends the saved login token from the "user" preferences file, or the string "null" when
        // none is stored.
        t.token = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", "null");
        AndroidNetworking.post(Constants.API_FRIEND_LOCATION)
                .addBodyParameter(t)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.i("friends", response.toString());

                        try {

                            // Each entry needs name, pid and latlong: pid becomes the description
                            // and latlong is parsed by Convert.stringToLatlng. A missing key
                            // throws and is only printed, which leaves places partly rebuilt and
                            // the clusters unchanged.
                            JSONArray jsonArray = response.getJSONArray("message");
                            if (jsonArray != null) {
                                places = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    PLACE place = new PLACE();
                                    place.setIcon(R.drawable.ic_other);
                                    place.setTitle(jsonArray.getJSONObject(i).getString("name"));
                                    place.setDescription(jsonArray.getJSONObject(i).getString("pid"));
                                    place.setLatLong(Convert.stringToLatlng(jsonArray.getJSONObject(i).getString("latlong")));
                                    places.add(place);
                                }

                                // Friends are shown around Karbala at zoom 5, wider than the zoom
                                // 10 used for stored places.
                                if (places.size() > 0) {
                                    setUpClusterer();
                                    LatLng karbala = new LatLng(32.599618, 44.013367);
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(karbala, 5f));
                                } else
                                    Toast.makeText(activity, getString(R.string.friends_not_found), Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(activity, getString(R.string.friends_not_found), Toast.LENGTH_LONG).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.i("friends", "error");
                        Log.i("friends", anError.getErrorDetail());
                    }
                });
    }

    /**
     * Wraps the token so that addBodyParameter turns the object's field into a body parameter
     * named token.
     */
    private class token {
        public String token;
    }


}
