/*
 * Lists memories fetched from the server in a RecyclerView and shows a placeholder while the list
 * is empty. onActivityCreated binds the views, attaches Adapter_othersMemories to the memories
 * list and calls refreshItems. refreshItems shows a waiting dialog and posts the user's phone,
 * token and language to Constants.API_GET_POST with query t=6. On success it rebuilds the list
 * from the response's "message" array. Both callbacks dismiss the dialog, and on error the list
 * and placeholder stay as they were.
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

public class Fragment_TopMemories extends Fragment {

    RecyclerView recyclerView;
    RelativeLayout  placeholder;

    Adapter_othersMemories adapter;
    /**
     * refreshItems fills this list in place: each refresh clears and refills it before notifying
     * the adapter built on it.
     */
    List<MEMORY> memories=new ArrayList<>();

    Utils utils;
    SharedPreferences sp;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_top_memories, container, false);


        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        utils=new Utils(getActivity());
        sp=getActivity().getSharedPreferences("user",Context.MODE_PRIVATE);

        recyclerView=getActivity().findViewById(R.id.recyclerView2);
        placeholder=getActivity().findViewById(R.id.containerR_placeholder2);
        adapter=new Adapter_othersMemories(getActivity(),memories,sp);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // On first creation the list is still empty, so the placeholder shows until the first
        // response arrives.
        if(memories.size()==0){
            placeholder.setVisibility(View.VISIBLE);
        }
        else{
            placeholder.setVisibility(View.GONE);
        }
        refreshItems();
    }


    public void refreshItems(){
        final Module_dialogWaiting progressDialog=utils.module_waitingDialog(getChildFragmentManager());
        JsonObject jsonObject=new JsonObject();
        // Missing phone or token preferences are sent as the string "null". The language defaults
        // to "fa".
        jsonObject.addProperty("phone",sp.getString("phone","null"));
        jsonObject.addProperty("token",sp.getString("token","null"));
        jsonObject.addProperty("lang",sp.getString("language","fa"));

        AndroidNetworking.post(Constants.API_GET_POST).addQueryParameter("t","6").addBodyParameter(jsonObject)
                .setPriority(Priority.IMMEDIATE).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("response",response.toString());

                try {
                    // The list is cleared before parsing, so a reply whose "message" is missing or
                    // malformed leaves it empty or only partly filled.
                    memories.clear();
                    JSONArray jsonArray=response.getJSONArray("message");
                    for(int i=0;i<jsonArray.length();i++){
                        MEMORY memory=new MEMORY();

                        JSONObject currentJsonObject=jsonArray.getJSONObject(i);
                        // getString throws JSONException for any missing key. That stops the loop,
                        // and only the items parsed before it are kept.
                        memory.setName(currentJsonObject.getString("creator_name"));
                        memory.setAvatar(currentJsonObject.getString("creator_photo"));
                        memory.setLatLong(currentJsonObject.getString("latlong"));
                        memory.setTitle(currentJsonObject.getString("title"));
                        memory.setDescription(currentJsonObject.getString("text"));
                        // A date equal to the string "null", which getString also returns for a
                        // JSON null, leaves the date unset. Any other value is read as a long and
                        // converted by utils.longTopersianDateConvertor.
                        if(!currentJsonObject.getString("date").equals("null"))
                            memory.setDate(utils.longTopersianDateConvertor(currentJsonObject.getLong("date")));
                        memory.setPhoto(currentJsonObject.getString("photo"));
                        memory.setId(currentJsonObject.getString("_id"));

                        memories.add(memory);

                    }
                    adapter.notifyDataSetChanged();

                    if(memories.size()==0){
                        placeholder.setVisibility(View.VISIBLE);
                    }
                    else{
                        placeholder.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The catch still refreshes the adapter and the placeholder, so a partly
                    // parsed list is shown.
                    adapter.notifyDataSetChanged();
                    placeholder.setVisibility(memories.size() == 0 ? View.VISIBLE : View.GONE);
                }


                // Dismissal failures are caught and printed so they cannot escape the network
                // callback.
                try{
                    progressDialog.dismiss();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                // An error leaves the current list and placeholder untouched. Only the dialog is
                // dismissed.
                Log.e("response",anError.toString());
                try{
                    progressDialog.dismiss();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
}
