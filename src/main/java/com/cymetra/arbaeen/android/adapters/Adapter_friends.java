/*
 * Shows the friend list in a RecyclerView. Each row gets the name, the number with a leading 0098
 * turned into 0, a share icon when the friend shares location, and an avatar loaded through Glide.
 * Photo requests carry the token and phone from the "user" preferences plus the friend's avatar
 * id. The list starts empty and is filled through the public friends field.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;

import java.util.ArrayList;
import java.util.List;

public class Adapter_friends extends RecyclerView.Adapter<Adapter_friends.MyViewHolder> {
    Context context;
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    Utils utils;
    /**
     * The constructor does not set this; callers assign or fill the list, and getItemCount reads
     * its size.
     */
    public List<FRIEND> friends = new ArrayList<>();
    AppCompatActivity activity;

    public Adapter_friends(Context context, AppCompatActivity activity) {
        this.context = context;
        sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = sp.edit();
        utils = new Utils(context);
        this.activity = activity;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_friend, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final FRIEND friend = friends.get(position);

        holder.name.setText(friend.getName());
        // Only a leading "0098" is replaced (replaceFirst takes a regex). "00989121234567"
        // becomes "09121234567", and the same digits inside a number stay.
        holder.number.setText(friend.getId().replaceFirst("^0098","0"));
        // Both branches are needed because holders are reused; GONE also frees the icon's space in
        // the row.
        if (friend.isShareLocation()) {
            holder.share.setVisibility(View.VISIBLE);
        } else {
            holder.share.setVisibility(View.GONE);
        }
        // An avatar of "null" or "" means no photo; in the request, a token or phone missing from
        // preferences is sent as the string "null".
        if (!friend.getAvatar().equals("null") && !friend.getAvatar().equals("")) {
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
            // A load still running for the row this holder showed before would land here later.
            Glide.with(context).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_no_image);
        }
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }


    protected class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        ImageView share;
        TextView name, number;

        public MyViewHolder(final View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imageview_avatar);
            name = itemView.findViewById(R.id.textview_name);
            number = itemView.findViewById(R.id.textview_number);
            share = itemView.findViewById(R.id.share);
        }
    }
}
