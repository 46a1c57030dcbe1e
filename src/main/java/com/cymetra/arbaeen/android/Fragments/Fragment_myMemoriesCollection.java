/*
 * Lists the user's memory posts in a RecyclerView and loads them from the server on demand.
 * onActivityCreated builds the adapter over the shared memories list and the "user" preferences.
 * refreshItems relies on those being set: it posts the stored phone, token and language, rebuilds
 * the list in place from the response, and toggles an empty-state placeholder. A waiting dialog
 * covers each request and is dismissed on success, on parse failure and on error.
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
import com.cymetra.arbaeen.android.adapters.Adapter_myMemories;
import com.cymetra.arbaeen.android.sampleClasses.MEMORY;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_myMemoriesCollection extends Fragment {
    RecyclerView recyclerView;
    Adapter_myMemories adapter;
    SharedPreferences sp;

    /**
     * The adapter is built on this same list object, so refreshItems clears and refills it in
     * place instead of assigning a new list.
     */
    List<MEMORY> memories = new ArrayList<>();

    Utils utils;
    RelativeLayout placeholder;
    /**
     * When this is true as a response is handled, the list scrolls to its last item with the
     * adapter's animation turned on; the flag is reset after every response, successful or not.
     */
    boolean shouldShowAddedItem = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_memories_collection, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        utils = new Utils(getActivity());
        // The "user" preferences file supplies phone, token and language for requests and is also
        // passed to the adapter.
        sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        recyclerView = getActivity().findViewById(R.id.recyclerView);
        placeholder=getActivity().findViewById(R.id.containerR_placeholder);

        adapter = new Adapter_myMemories(getActivity(), memories, sp, getChildFragmentManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The list is still empty before any refresh, so the placeholder shows when the view is
        // first created.
        if (memories.size() == 0) {
            placeholder.setVisibility(View.VISIBLE);
        } else placeholder.setVisibility(View.GONE);
    }

    /**
     * Must run after onActivityCreated, because it uses the utils, sp, adapter and views set
     * there.
     */
    public void refreshItems() {
        Module_dialogWaiting progressDialog = utils.module_waitingDialog(getChildFragmentManager());

        JsonObject object = new JsonObject();
        object.addProperty("phone", sp.getString("phone", "null"));
        object.addProperty("token", sp.getString("token", "null"));
        // Missing phone or token values are sent as the string "null", and language falls back to
        // "fa".
        object.addProperty("lang", sp.getString("language", "fa"));

        AndroidNetworking.post(Constants.API_GET_POST)
                .addQueryParameter("t", "3")
                .addBodyParameter(object)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("response", response.toString());
                        try {
                            // The old list is emptied before parsing, so a response without
                            // message leaves it empty, and a malformed entry keeps only the
                            // entries parsed before it.
                            memories.clear();
                            JSONArray jsonArray = response.getJSONArray("message");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                MEMORY memory = new MEMORY();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                memory.setId(jsonObject.getString("_id"));
                                memory.setTitle(jsonObject.getString("title"));
                                memory.setName(jsonObject.getString("creator_name"));
                                memory.setAvatar(jsonObject.getString("creator_photo"));
                                memory.setLatLong(jsonObject.getString("latlong"));
                                memory.setDescription(jsonObject.getString("text"));
                                memory.setPhoto(jsonObject.getString("photo"));
                                // A JSON null date reads as the string "null" and leaves the
                                // memory without a date; any other value is read as a long and
                                // converted through utils.
                                if (!jsonObject.getString("date").equals("null")) {
                                    memory.setDate(utils.longTopersianDateConvertor(jsonObject.getLong("date")));
                                }
                                memories.add(memory);
                            }
                            adapter.notifyDataSetChanged();
                            if (shouldShowAddedItem) {
                                adapter.showAnimation = true;
                                recyclerView.scrollToPosition(memories.size() - 1);
                            }
                            shouldShowAddedItem = false;
                            if (memories.size() == 0) {
                                placeholder.setVisibility(View.VISIBLE);
                            } else placeholder.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                            shouldShowAddedItem = false;
                            placeholder.setVisibility(memories.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                        // The dismissal is wrapped so that a failure there is only logged and does
                        // not escape the callback.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("response", anError.toString());
                        shouldShowAddedItem = false;
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
