/*
 * Shows pending friend relation requests as rows with a name, a phone number, an avatar and two
 * checkboxes. Each checkbox change posts a REQUEST to the friend-request API with the stored
 * token, the friend's id and an action code. When the reply has status 0, the adapter shows a
 * toast and asks Fragment_requests to reload, so the rows are rebuilt from the server's state. The
 * friends list is public and filled from outside this adapter. The token and phone are read from
 * the "user" shared preferences, both for the API calls and for the avatar photo URL.
 */
package com.cymetra.arbaeen.android.adapters;

import com.cymetra.arbaeen.android.Constants;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.cymetra.arbaeen.android.Fragments.Fragment_requests;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;
import com.cymetra.arbaeen.android.sampleClasses.REQUEST;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Adapter_requests extends RecyclerView.Adapter<Adapter_requests.MyViewHolder> {
    Context context;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    /**
     * Filled by the caller; each bind reads the friend at its position and getItemCount reports
     * its size, so the caller must notify the adapter after changing it.
     */
    public List<FRIEND> friends = new ArrayList<>();
    Utils utils;
    Fragment_requests fragment_requests;
    AppCompatActivity activity;

    public Adapter_requests(Context context, Fragment_requests fragment_requests, AppCompatActivity activity) {
        this.context = context;
        // The same "user" preferences hold the token and phone that every request and photo URL
        // here needs.
        sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = sp.edit();
        utils = new Utils(context);
        this.fragment_requests = fragment_requests;
        this.activity = activity;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_request, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        FRIEND friend = friends.get(position);

        // Listeners are cleared before the setChecked calls below, so restoring a recycled row's
        // state does not fire the previous row's listener and post a request to the server.
        holder.inRel.setOnCheckedChangeListener(null);
        holder.accessLocation.setOnCheckedChangeListener(null);


        // A default image is shown first; the avatar branch at the end of this method then either
        // loads a photo over it or swaps it for the no-photo icon.
        holder.avatar.setImageResource(R.drawable.avatar);

        holder.name.setText(friend.getName());
        // show the number in local form
        holder.number.setText(friend.getId().replaceFirst("^0098", "0"));
        holder.inRel.setChecked(friend.isInRel());
        holder.accessLocation.setChecked(friend.isShareLocation());
        // The location checkbox shows only for a friend in relation; both ways are set, as a
        // recycled row may come from a friend in relation.
        holder.accessLocation.setVisibility(friend.isInRel() ? View.VISIBLE : View.GONE);

        holder.inRel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                REQUEST request = new REQUEST();
                // With no stored token the literal "null" is sent; the photo URL below uses the
                // same default.
                request.token = sp.getString("token", "null");
                request.rel = friend.getId();
                // 2: accept the relation request, 3: decline it
                request.t = holder.inRel.isChecked() ? 2 : 3;

                // The call is asynchronous, so the toast chosen in onResponse reads the checkbox
                // as it is when the reply arrives, not the isChecked argument given here.
                AndroidNetworking.post(Constants.API_FRIEND_REQUEST)
                        .addBodyParameter(request)
                        .setPriority(Priority.IMMEDIATE)
                        .build().
                        getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // A reply without a status field counts as 1, so only an explicit
                                // status of 0 is treated as success.
                                if (response.optInt("status", 1) == 0) {
                                    if (holder.inRel.isChecked())
                                        Toast.makeText(context, R.string.acceptedAndCanFindYou, Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(context, R.string.decline_request, Toast.LENGTH_LONG).show();
                                    // Reloading the list makes the rows follow the server after an
                                    // accepted change.
                                    fragment_requests.loadRequest();
                                } else
                                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(ANError anError) {
                                // On a network or parse failure only a toast is shown; the
                                // checkbox keeps the state the user gave it.
                                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        // Same flow as the relation checkbox above, with action codes 4 and 5 in place of 2 and 3
        // and location toasts on success.
        holder.accessLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                REQUEST request = new REQUEST();
                request.token = sp.getString("token", "null");
                request.rel = friend.getId();
                // 4: grant location access, 5: revoke it
                request.t = holder.accessLocation.isChecked() ? 4 : 5;

                AndroidNetworking.post(Constants.API_FRIEND_REQUEST).addBodyParameter(request).setPriority(Priority.IMMEDIATE).build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optInt("status", 1) == 0) {
                            if (holder.accessLocation.isChecked())
                                Toast.makeText(context, R.string.accept_location, Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(context, R.string.decline_location, Toast.LENGTH_LONG).show();
                            fragment_requests.loadRequest();
                        } else
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });


        // An avatar id of the string "null" or an empty string means the friend has no photo.
        if (!(friend.getAvatar().equals("null")) && !(friend.getAvatar().equals(""))) {
            StringBuilder stringBuilder = new StringBuilder();
            // The URL is BASE + "/ab1/photo?" followed by the token, phone and avatar id pairs,
            // each built by utils.addGetParam and joined with "&".
            stringBuilder.append(Constants.BASE + "/ab1")
                    .append("/photo")
                    .append("?")
                    .append(utils.addGetParam("token", sp.getString("token", "null")))
                    .append("&")
                    .append(utils.addGetParam("phone", sp.getString("phone", "null")))
                    .append("&")
                    .append(utils.addGetParam("id", friend.getAvatar()));
            // Glide loads the photo into the view, replacing the default avatar set earlier in
            // this bind.
            Glide.with(context).
                    load(stringBuilder.toString()).into(holder.avatar);
        } else {
            // This replaces the default avatar set above with the no-photo icon, and stops a load
            // still running for the row this holder showed before.
            Glide.with(context).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_no_image);
        }


    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binds only set their values.
     */
    protected class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, number;
        CheckBox inRel, accessLocation;
        ImageView avatar;

        public MyViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imageview_avatar);
            name = itemView.findViewById(R.id.textview_name);
            number = itemView.findViewById(R.id.textview_number);
            inRel = itemView.findViewById(R.id.in_rel);
            accessLocation = itemView.findViewById(R.id.access_location);
        }
    }
}
