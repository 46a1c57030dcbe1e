/*
 * Drives the home screen: six buttons that each open another activity, and a map that marks the
 * user's position and friends' positions. Once the activity exists, the fragment registers itself
 * as the click listener for the buttons and asks the nested SupportMapFragment for its map
 * asynchronously. All map work starts in onMapReady. There it enables the my-location layer when
 * permitted and requests a single location fix to place a marker and zoom. It then fetches friend
 * locations, turns each entry into a PLACE, and hands the list to a ClusterManager that draws
 * grouped markers. mMap, places and mClusterManager are shared across these callbacks.
 */
package com.cymetra.arbaeen.android.Fragments;

import com.cymetra.arbaeen.android.Constants;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.cymetra.arbaeen.android.Activities.Activity_call;
import com.cymetra.arbaeen.android.Activities.Activity_localSearch;
import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.Activities.NotifyListActivity;
import com.cymetra.arbaeen.android.Activities.activity_radio;
import com.cymetra.arbaeen.android.ClusterRenderer;
import com.cymetra.arbaeen.android.OnlineSupport;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.SingleShotLocationProvider;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.activity_parking;
import com.cymetra.arbaeen.android.sampleClasses.PLACE;
import com.cymetra.arbaeen.android.sampleClasses.token;
import com.cymetra.arbaeen.android.util.Convert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_home extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    
    /**
     * Assigned only in onMapReady. showFriendLocations and setUpClusterer both dereference it, so
     * they may run only after the map is ready.
     */
    private GoogleMap mMap;
    Utils utils;
    SupportMapFragment mapFragment;
    UiSettings uiSettings;
    /**
     * These hold the latest coordinates from the single-shot provider and stay 0 until a fix
     * arrives.
     */
    double latitude = 0, longitude = 0;
    /**
     * The cast ties this fragment to MainActivity as its host; any other host makes
     * onActivityCreated throw ClassCastException.
     */
    MainActivity activity;
    
    /**
     * Stays null until the first non-empty friend list arrives. Its presence tells the refresh
     * code that old items and markers must be cleared.
     */
    private ClusterManager<PLACE> mClusterManager;
    List<PLACE> places = new ArrayList<>();
    
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        utils = new Utils(this.getActivity());
        activity = (MainActivity) getActivity();
        
        ((Button) getActivity().findViewById(R.id.zaeryab)).setOnClickListener(this);
        ((Button) getActivity().findViewById(R.id.support)).setOnClickListener(this);
        ((Button) getActivity().findViewById(R.id.messages)).setOnClickListener(this);
        ((Button) getActivity().findViewById(R.id.parking)).setOnClickListener(this);
        ((Button) getActivity().findViewById(R.id.call)).setOnClickListener(this);
        ((Button) getActivity().findViewById(R.id.radio)).setOnClickListener(this);
        
        // The map fragment is looked up through the child fragment manager, so the layout must
        // nest it under this fragment with id map6.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map6);
        mapFragment.getMapAsync(this);
        
        
    }
    
    @Override
    public void onClick(View v) {
        // The handler dispatches on the clicked view's id. Each listed button starts its own
        // activity, and any other id does nothing.
        switch (v.getId()) {
            
            case R.id.zaeryab:
                startActivity(new Intent(getActivity().getBaseContext(),
                        Activity_localSearch.class));
                break;
            case R.id.support:
                startActivity(new Intent(getActivity().getBaseContext(),
                        OnlineSupport.class));
                break;
            case R.id.messages:
                startActivity(new Intent(getActivity().getBaseContext(),
                        NotifyListActivity.class));
                break;
            case R.id.parking:
                startActivity(new Intent(getActivity().getBaseContext(),
                        activity_parking.class));
                break;
            case R.id.call:
                startActivity(new Intent(getActivity().getBaseContext(),
                        Activity_call.class));
                break;
            case R.id.radio:
                startActivity(new Intent(getActivity().getBaseContext(),
                        activity_radio.class));
                break;
                
            
        }
        
    }
    
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The blue my-location layer is enabled only when both fine and coarse location are
        // granted; otherwise this step is skipped without a message.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        // When Utils reports that location cannot be obtained, a long toast is shown instead.
        // Friend locations are still loaded either way.
        if (utils.canGetLocation()) {
            // Below API 23 no fix is requested at all, so no own-position marker is drawn on those
            // devices. At or above API 23, only the fine-location permission is checked here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    
                    SingleShotLocationProvider.requestSingleUpdate(getActivity(),
                            new SingleShotLocationProvider.LocationCallback() {
                                @Override
                                public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                                    Log.e("response", String.valueOf(location.latitude)
                                            + ","
                                            + String.valueOf(location.longitude));
                                    // The fix is kept in the fields, then used as the marker
                                    // position and camera target.
                                    latitude = location.latitude;
                                    longitude = location.longitude;
                                    LatLng mapCenter = new LatLng(latitude, longitude);
                                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    mMap.addMarker(new MarkerOptions().position(mapCenter).title("من"));
                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(mapCenter));
                                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                                    // This second animation, zooming to level 10 over 2000 ms,
                                    // takes over from the zoomIn animation started just before.
                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                                }
                            });
                }
                
            }
            
            
        }
        else
            Toast.makeText(activity, R.string.fragmentHome_noGpsNoLocation, Toast.LENGTH_LONG).show();
        
        // Called right after the fix is requested, without waiting for it, so friend markers and
        // the own marker can arrive in either order.
        showFriendLocations();
        // uiSettings is read only after the map is assigned; it is taken from the same map
        // instance.
        uiSettings = mMap.getUiSettings();
    }
    
    
    /**
     * When a cluster manager already exists, its items are dropped and every map overlay is
     * cleared, including the own-position marker, before new data is fetched.
     */
    public void showFriendLocations() {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mMap.clear();
        }
        // The body is the token object carrying only the stored token. It is sent as "null" when
        // none is saved.
        token token = new token();
        SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        token.token = sp.getString("token", "null");
        
        AndroidNetworking.post(Constants.API_FRIEND_LOCATION)
                .addBodyParameter(token)
                .setPriority(Priority.IMMEDIATE)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("friends", response.toString());
                try {
                    
                    JSONArray array = response.getJSONArray("message");
                    if (array != null) {
                        // places is replaced by a new list on each reply, so setUpClusterer sees
                        // only this reply's entries.
                        places = new ArrayList<PLACE>();
                        
                        
                        for (int i = 0; i < array.length(); i++) {
                            PLACE temp = new PLACE();
                            temp.setIcon(R.drawable.ic_other);
                            temp.setTitle(array.getJSONObject(i).getString("name"));
                            temp.setDescription(array.getJSONObject(i).getString("pid"));
                            // The "latlong" text is turned into a LatLng by
                            // Convert.stringToLatlng. Any exception here or from a missing key
                            // ends the loop in the generic catch, and then setUpClusterer is never
                            // called for this reply.
                            temp.setLatLong(Convert.stringToLatlng(array.getJSONObject(i).getString("latlong")));
                            places.add(temp);
                            
                        }
                        
                        // Only a non-empty list builds the clusterer and animates the camera to a
                        // fixed coordinate at zoom 5. An empty list leaves the map unchanged.
                        if (places.size() > 0) {
                            setUpClusterer();
                            LatLng mapCenter = new LatLng(32.599618, 44.013367);
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 5));
                            
                        }
                        
                    }
                    
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                    
                }
            }
            
            @Override
            public void onError(ANError error) {
                // Network errors are only logged, and no message is shown to the user.
                Log.i("friends", "error");
                Log.i("friends", error.getErrorDetail());
            }
        });
        
        
    }
    
    
    /**
     * Builds a fresh ClusterManager for the current map on every call, after clearing any previous
     * one and the map's overlays. The renderer is given the current camera zoom, the value 17 and
     * this fragment. It serves as both the item click listener and the camera move listener. The
     * manager receives camera-idle and marker-click events, so marker clicks are routed through
     * clustering.
     */
    private void setUpClusterer() {
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mMap.clear();
        }
        mClusterManager = new ClusterManager<>(getActivity(), mMap);
        ClusterRenderer renderer = new ClusterRenderer(getActivity(), mMap, mClusterManager, mMap.getCameraPosition().
                zoom, 17, this);
        mClusterManager.setRenderer(renderer);
        mClusterManager.setOnClusterItemClickListener(renderer);
        mMap.setOnCameraMoveListener(renderer);
        // ClusterManager implements OnCameraIdleListener, so clusters are recomputed whenever the
        // camera stops moving.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        
        // Every PLACE from the latest reply is added as a cluster item after the listeners are
        // wired. For example, a reply with four friends adds four items.
        for (int i = 0; i < places.size(); i++) {
            PLACE offsetItem = places.get(i);
            mClusterManager.addItem(offsetItem);
        }
    }
}
