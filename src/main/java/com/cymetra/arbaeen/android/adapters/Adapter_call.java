/*
 * Feeds a RecyclerView with one row per friend, showing name, id and avatar, and hands a tapped
 * call button back to Activity_call. Avatars load through Glide from the photo API. The request
 * uses the token and phone from the "user" preferences and the friend's avatar id as query
 * parameters, and rows without an avatar get a placeholder.
 */
package com.cymetra.arbaeen.android.adapters;

import com.cymetra.arbaeen.android.Constants;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cymetra.arbaeen.android.Activities.Activity_call;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;

import java.util.ArrayList;
import java.util.List;

public class Adapter_call extends RecyclerView.Adapter<Adapter_call.MyViewHolder> {

    Context context;
    SharedPreferences sp;
    Utils utils;
    /**
     * The constructor replaces this with the caller's list itself, not a copy, so the adapter
     * reads that list directly.
     */
    public List<FRIEND> friends = new ArrayList<>();
    Activity_call activity;

    public Adapter_call(Context context, List<FRIEND> friends, Activity_call activity) {
        this.context = context;
        sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        utils = new Utils(context);
        this.friends = friends;
        this.activity = activity;
    }

    @NonNull
    @Override
    public Adapter_call.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_select_contact_for_call, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Adapter_call.MyViewHolder holder, int position) {
        final FRIEND friend = friends.get(position);

        holder.name.setText(friend.getName());
        holder.number.setText(friend.getId());
        // An avatar stored as the string "null" or as empty means no photo.
        if (!friend.getAvatar().equals("null") && !friend.getAvatar().equals("")) {
            // Scale type is set in both branches because a recycled holder keeps the one set for
            // its previous row.
            holder.avatar.setScaleType(ImageView.ScaleType.FIT_XY);
            // The query joins three addGetParam results with "&"; a token or phone absent from
            // preferences is sent as the string "null".
            Glide.with(context)
                    .load(Constants.API_GET_PHOTO
                            + "?"
                            + (utils.addGetParam("token", sp.getString("token", "null")))
                            + "&"
                            + (utils.addGetParam("phone", sp.getString("phone", "null")))
                            + "&"
                            + (utils.addGetParam("id", friend.getAvatar())))
                    .into(holder.avatar);
        } else {
            holder.avatar.setScaleType(ImageView.ScaleType.CENTER);
            // A load still running for the row this holder showed before would land here later.
            Glide.with(context).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_no_image);
        }


        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity gets the friend's id in targetNumber before makeCall runs with the
                // same friend.
                activity.targetNumber = friend.getId();
                activity.makeCall(friend);
            }
        });
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }


    protected class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name, number;
        ImageButton call;

        public MyViewHolder(final View itemView) {
            super(itemView);
            call = itemView.findViewById(R.id.imagebutton_call);
            avatar = itemView.findViewById(R.id.imageview_avatar);
            name = itemView.findViewById(R.id.textview_name);
            number = itemView.findViewById(R.id.textview_number);
        }
    }
}
