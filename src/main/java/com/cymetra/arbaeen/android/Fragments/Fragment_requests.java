/*
 * Shows the user's friend requests in a RecyclerView. onActivityCreated prepares utils, the "user"
 * preferences and an Adapter_requests that is given this fragment. It then calls loadRequest. That
 * method attaches the adapter, posts the phone and token with a waiting dialog, and rebuilds
 * adapter.friends from the "message" array when the status is 0. loadRequest is public and
 * reattaches the adapter and layout manager on every call, so it can be called again to reload the
 * list.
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
import com.cymetra.arbaeen.android.adapters.Adapter_requests;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_requests extends Fragment {

    public RecyclerView recyclerView;
    /**
     * This adapter owns the friends list that loadRequest clears and refills.
     */
    Adapter_requests adapter;
    SharedPreferences sp;
    Utils utils;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_requests, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        utils = new Utils(getActivity());
        // The view is found through the activity's hierarchy, so the fragment's layout must
        // already be attached at this point.
        recyclerView = getActivity().findViewById(R.id.recyclerView2);
        sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        // The cast requires the host activity to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        adapter = new Adapter_requests(getActivity(), this, (AppCompatActivity) getActivity());


        loadRequest();


    }

    public void loadRequest() {
        // Each call sets the adapter again and creates a new LinearLayoutManager before starting
        // the request.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phone", sp.getString("phone", "null"));
        jsonObject.addProperty("token", sp.getString("token", "null"));
        // The dialog is shown before the request starts and dismissed in both callbacks below.
        final Module_dialogWaiting module_waitingDialog = utils.module_waitingDialog(getChildFragmentManager());

        AndroidNetworking.post(Constants.API_GET_REQUESTS)
                .addBodyParameter(jsonObject)
                .setPriority(Priority.IMMEDIATE)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("response", response.toString());

                try {
                    // A non-zero status leaves the current list untouched and skips the notify
                    // call.
                    if (response.getInt("status") == 0) {
                        adapter.friends.clear();
                        JSONArray array = response.getJSONArray("message");
                        for (int i = 0; i < array.length(); i++) {
                            FRIEND friend = new FRIEND();
                            JSONObject object = array.getJSONObject(i);
                            // optBoolean yields false when "access_location" is absent. The
                            // getString and getBoolean calls below throw instead, which ends the
                            // loop with a partial list.
                            friend.setShareLocation(object.optBoolean("access_location", false));

                            // "pid" becomes the friend's id, and "photo" becomes the avatar.
                            friend.setId(object.getString("pid"));
                            friend.setInRel(object.getBoolean("inRel"));
                            friend.setName(object.getString("name"));
                            friend.setAvatar(object.getString("photo"));
                            adapter.friends.add(friend);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                }

                // This is reached after both status branches and after a JSON error, so the dialog
                // always closes on a response.
                module_waitingDialog.dismiss();
            }

            @Override
            public void onError(ANError error) {
                // handle error
                Log.e("response", error.toString());
                module_waitingDialog.dismiss();

            }
        });

    }

}
