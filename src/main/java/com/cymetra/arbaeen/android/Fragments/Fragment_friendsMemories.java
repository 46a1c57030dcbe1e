/*
 * Lists posts made by other users and shows them through Adapter_othersMemories, with a
 * placeholder layout visible whenever the list is empty. The fragment hands its own memories list
 * to the adapter at construction. The response callback clears and refills that same object and
 * then calls notifyDataSetChanged, which is how the screen updates. refreshItems sends the phone,
 * token and language from the "user" preferences, shows a waiting dialog, and tries to dismiss it
 * on both a reply and an error.
 */
package com.cymetra.arbaeen.android.Fragments;

import com.cymetra.arbaeen.android.Constants;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.JsonObject;
import com.cymetra.arbaeen.android.Module_dialogWaiting;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.adapters.Adapter_othersMemories;
import com.cymetra.arbaeen.android.sampleClasses.MEMORY;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_friendsMemories extends Fragment {
    
    RecyclerView recyclerView;
    RelativeLayout placeholder;
    /**
     * This list is passed to the adapter when it is built, and the handler below mutates this same
     * object instead of assigning a new one.
     */
    List<MEMORY> memories = new ArrayList<>();
    Adapter_othersMemories adapter;
    SharedPreferences sp;
    Utils utils;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_memories, container, false);
        return view;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        utils = new Utils(getActivity());
        placeholder = getActivity().findViewById(R.id.containerR_placeholder3);
        sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recyclerView3);
        // The adapter also receives the preferences, the same "user" file the request credentials
        // come from.
        adapter = new Adapter_othersMemories(getActivity(),memories,sp);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        // On a fresh instance the list starts empty, so the placeholder shows until the first
        // reply fills the list.
        if (memories.size() == 0)
            placeholder.setVisibility(View.VISIBLE);
        else
            placeholder.setVisibility(View.GONE);
        // This runs after utils, sp, adapter and placeholder are assigned, because the request and
        // its callbacks use all four.
        refreshItems();
    }
    
    public void refreshItems() {
        final Module_dialogWaiting progressDialog = utils.module_waitingDialog(getChildFragmentManager());
        JsonObject body = new JsonObject();
        body.addProperty("phone", sp.getString("phone", "null"));
        body.addProperty("token", sp.getString("token", "null"));
        // Language defaults to "fa" when none is stored. A missing phone or token is sent as the
        // literal text "null".
        body.addProperty("lang", sp.getString("language", "fa"));
        // The query parameter t=1 travels in the URL, while the credentials travel in the body.
        AndroidNetworking.post(Constants.API_GET_POST)
                .addQueryParameter("t", "1")
                .addBodyParameter(body)
                .setPriority(Priority.IMMEDIATE)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("response", response.toString());
                try {
                    // Clearing happens before "message" is read. A reply without that key
                    // therefore ends with an empty list, and the catch shows the placeholder.
                    memories.clear();
                    JSONArray array = response.getJSONArray("message");
                    for (int i = 0; i < array.length(); i++) {
                        MEMORY temp = new MEMORY();
                        JSONObject object = array.getJSONObject(i);
                        temp.setName(object.getString("creator_name"));
                        temp.setAvatar(object.getString("creator_photo"));
                        temp.setLatLong(object.getString("latlong"));
                        temp.setTitle(object.getString("title"));
                        
                        
                        temp.setDescription(object.getString("text"));
                        
                        // The date is first compared as text to "null", and only otherwise read as
                        // a long and converted. A post with a null date keeps whatever date MEMORY
                        // holds by default. A non-numeric value makes getLong throw, ending the
                        // loop early.
                        if (!object.getString("date").equals("null")) {
                            temp.setDate(utils.longTopersianDateConvertor(object.getLong("date")));
                        }
                        temp.setPhoto(object.getString("photo"));
                        temp.setId(object.getString("_id"));
                        memories.add(temp);
                    }
                    adapter.notifyDataSetChanged();
                    // Visibility is recomputed after every refresh. For example, a reply with zero
                    // posts shows the placeholder, and one with two posts hides it.
                    if (memories.size() == 0)
                        placeholder.setVisibility(View.VISIBLE);
                    else
                        placeholder.setVisibility(View.GONE);
                    
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that fails to parse leaves the posts read so far, shown as such.
                    adapter.notifyDataSetChanged();
                    placeholder.setVisibility(memories.size() == 0 ? View.VISIBLE : View.GONE);
                }
                // Any exception from dismiss is only printed, so it cannot escape the network
                // callback.
                try {
                    progressDialog.dismiss();
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            
            @Override
            public void onError(ANError error) {
                Log.e("response", error.toString());
                try {
                    progressDialog.dismiss();
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    
}
