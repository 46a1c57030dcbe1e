/*
 * Shows the signed-in user's friends as a vertical list. Once the host activity exists, the
 * fragment attaches an Adapter_friends to a RecyclerView. It then posts the phone and token stored
 * in the "user" preferences to the friends endpoint while a waiting dialog is shown. When the
 * reply has status 0, the adapter's friends list is cleared and refilled with the entries flagged
 * inRel, and the adapter is told to redraw. The dialog is dismissed after a reply, after a parse
 * failure and after a network error.
 */
package com.cymetra.arbaeen.android.Fragments;

import com.cymetra.arbaeen.android.Constants;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.JsonObject;
import com.cymetra.arbaeen.android.Module_dialogWaiting;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.adapters.Adapter_friends;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_friends extends Fragment {
    
    /**
     * Its public friends list is the data the response handler clears and refills in place before
     * calling notifyDataSetChanged.
     */
    Adapter_friends adapter;
    RecyclerView recyclerView;
    Utils utils;
    SharedPreferences sp;
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        return view;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        utils = new Utils(getActivity());
        // The RecyclerView is found through the activity's view hierarchy rather than the
        // fragment's own view. By onActivityCreated the view inflated in onCreateView is already
        // attached there.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recyclerView1);
        // The credentials sent by loadFriends come from this "user" preferences file, so sp must
        // be assigned before loadFriends runs.
        sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        
        
        adapter = new Adapter_friends(getActivity(), (AppCompatActivity) getActivity());
        
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        
        // This call must come after the assignments above, because the request reads sp and utils
        // and its callback writes through adapter.
        loadFriends();
        
    }
    
    
    /**
     * Missing preference keys fall back to the literal text "null", so a request is still sent
     * when no phone or token is stored. The fragment does no check of its own.
     */
    public void loadFriends() {
        Log.i("Fragment", "Load Friend Called");
        final JsonObject body = new JsonObject();
        body.addProperty("phone", sp.getString("phone", "null"));
        body.addProperty("token", sp.getString("token", "null"));
        
        // The dialog is created before the request is built so that either callback can close it.
        final Module_dialogWaiting dialog = utils.module_waitingDialog(getChildFragmentManager());
        
        AndroidNetworking.post(Constants.API_GET_FRIENDS)
                .addBodyParameter(body)
                .setPriority(Priority.IMMEDIATE)
                
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("response", response.toString());
                        try {
                            // Any status other than 0 leaves the current list and screen
                            // untouched. A reply without a "status" key throws and goes to the
                            // catch.
                            if (response.getInt("status") == 0) {
                                // Clearing first means each successful reply replaces the list
                                // rather than appending to it. For example, a message array of
                                // three entries with two marked inRel true leaves a list of two.
                                adapter.friends.clear();
                                JSONArray array = response.getJSONArray("message");
                                for (int i = 0; i < array.length(); i++) {
                                    FRIEND temp = new FRIEND();
                                    JSONObject object = array.getJSONObject(i);
                                    // only entries that are in a friend relation are listed
                                    if (object.getBoolean("inRel")) {
                                        temp.setId(object.getString("pid"));
                                        temp.setLatLong(object.getString("latlong"));
                                        temp.setInRel(object.getBoolean("inRel"));
                                        temp.setName(object.getString("name"));
                                        temp.setAvatar(object.getString("photo"));
                                        temp.setShareLocation(object.getBoolean("access_location"));
                                        adapter.friends.add(temp);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            // The entries read before the failure are shown as such.
                            adapter.notifyDataSetChanged();
                        }
                        // This sits outside the try, so the dialog closes after both a clean parse
                        // and a JSONException.
                        dialog.dismiss();
                    }
                    
                    @Override
                    public void onError(ANError error) {
                        Log.e("response", error.toString());
                        dialog.dismiss();
                    }
                });
        
    }
    
}
