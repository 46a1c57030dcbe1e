/*
 * Shows a list of news items fetched from the server. onActivityCreated wires the RecyclerView to
 * an Adapter_news that shares the fragment's `news` list. It then calls refreshItems, which shows
 * a waiting dialog and posts the phone, token and language stored in the "user" preferences. On
 * reply it refills that same list in place and notifies the adapter. The dialog is dismissed on
 * both the success and the error path.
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

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.JsonObject;
import com.cymetra.arbaeen.android.Module_dialogWaiting;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.adapters.Adapter_news;
import com.cymetra.arbaeen.android.sampleClasses.NEWS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_news extends Fragment {

    RecyclerView recyclerView;
    /**
     * This same list instance is handed to Adapter_news. refreshItems clears and refills it rather
     * than reassigning it, so the adapter keeps seeing the current contents.
     */
    List<NEWS> news = new ArrayList<>();
    Adapter_news adapter;
    Utils utils;
    SharedPreferences sp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        utils = new Utils(getActivity());
        // The "user" preferences supply the phone, token and language that refreshItems sends.
        sp = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // The lookup goes through the activity's view hierarchy, not the fragment's own view. It
        // works only because the fragment's layout is already attached when onActivityCreated
        // runs.
        recyclerView = getActivity().findViewById(R.id.recyclerViewNews);
        adapter = new Adapter_news(getActivity(), news);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // This must run after utils and sp are assigned above, because refreshItems uses both.
        refreshItems();
    }


    /**
     * Shows the waiting dialog first, then sends an asynchronous POST. The dialog is dismissed
     * inside the callbacks, so it stays up until the server answers or the request fails.
     */
    public void refreshItems() {
        Module_dialogWaiting module_waitingDialog = utils.module_waitingDialog(getChildFragmentManager());
        JsonObject jsonObject = new JsonObject();
        // Missing preference keys fall back to the literal string "null" for phone and token, and
        // to "fa" for the language.
        jsonObject.addProperty("phone", sp.getString("phone", "null"));
        jsonObject.addProperty("token", sp.getString("token", "null"));
        jsonObject.addProperty("lang", sp.getString("language", "fa"));

        AndroidNetworking.post(Constants.API_GET_NEWS)
                .addBodyParameter(jsonObject)
                .setPriority(Priority.IMMEDIATE)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("response", response.toString());
                try {
                    // The list is cleared before parsing. If a later item fails, the list keeps
                    // only the items parsed so far, and the notify in the catch block displays
                    // that partial list.
                    news.clear();
                    // The code expects {"message":[{"title","text","photo","_id"},...]}. A missing
                    // key throws JSONException and stops the loop at that item.
                    JSONArray message = response.getJSONArray("message");
                    for (int i = 0; i < message.length(); i++) {
                        NEWS n = new NEWS();
                        JSONObject object = message.getJSONObject(i);
                        n.setTitle(object.getString("title"));
                        // The server's "text" field becomes the item's description.
                        n.setDescription(object.getString("text"));
                        n.setPhoto(object .getString("photo"));
                        n.setId(object.getString("_id"));

                        news.add(n);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                }
                // Any exception from dismissing is logged and swallowed, so the callback always
                // completes.
                try {
                    module_waitingDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError error) {
                // handle error
                Log.e("response", error.toString());

                try {
                    module_waitingDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }
}
