/*
 * Lists other users' memories read-only. Each row binds name, description and date, and loads a
 * photo and an avatar through Glide from the photo endpoint with the stored token and phone. When
 * an id is the text "null" or empty, a placeholder image is shown instead. Tapping a row opens the
 * detail activity with type "memory" and the memory id. Binding matches the own-memories adapter,
 * but uses a different layout and has no remove button or highlight.
 */
package com.cymetra.arbaeen.android.adapters;

import com.cymetra.arbaeen.android.Constants;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cymetra.arbaeen.android.Activities.Activity_newsAndMemories;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.sampleClasses.MEMORY;

import java.util.List;

public class Adapter_othersMemories extends RecyclerView.Adapter<Adapter_othersMemories.MyViewHolder>
{
    private Context context;
    List<MEMORY> memories;
    /**
     * Supplied by the caller. Token and phone are read from it on every bind, so a new login shows
     * up on the next bind.
     */
    SharedPreferences sp;
    Utils utils;

    public Adapter_othersMemories(Context context, List<MEMORY> memories, SharedPreferences sp)
    {
        this.context = context;
        this.memories = memories;
        this.sp = sp;
        utils = new Utils(context);
    }

    /**
     * Caches one row's view lookups, so each bind only sets values.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView mImageViewPhoto,mImageViewAvatar;
        TextView mTextViewDescription,mTextViewName,mTextViewDate;
        public RelativeLayout parent;
        MyViewHolder(View view)
        {
            super(view);
            mImageViewPhoto = (ImageView)view.findViewById(R.id.imageview_photo);
            mImageViewAvatar = (ImageView)view.findViewById(R.id.imageview_avatar);
            mTextViewDescription = (TextView)view.findViewById(R.id.textview_description);
            mTextViewName = (TextView)view.findViewById(R.id.textview_name);
            mTextViewDate = (TextView)view.findViewById(R.id.textview_date);
            parent = (RelativeLayout)view.findViewById(R.id.cardContainer);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemview = LayoutInflater.from(context).inflate(R.layout.single_item_memory,parent,false);                                               //creating single item for memories section
        return new MyViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position)
    {
        // Final so the click listener below can capture it.
        final MEMORY memory = memories.get(position);
        holder.mTextViewName.setText(memory.getName());
        holder.mTextViewDescription.setText(memory.getDescription());
        holder.mTextViewDate.setText(memory.getDate());
        // getPhoto must not return null, since equals is called on it.
        if(!memory.getPhoto().equals("null") && !memory.getPhoto().equals(""))
        {
            // Each bind sets the scale type again because a recycled holder keeps the previous
            // one: FIT_XY for loaded photos and CENTER for the placeholder.
            holder.mImageViewPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
            // Built as API_GET_PHOTO, "?", then the token, phone and photo id pairs from
            // addGetParam joined by "&".
            String url = Constants.API_GET_PHOTO.concat("?").concat(utils.addGetParam("token",sp.getString("token","null"))).concat("&")
                .concat(utils.addGetParam("phone",sp.getString("phone","null"))).concat("&")
                .concat(utils.addGetParam("id",memory.getPhoto()));
            Glide.with(context).load(url)
                    .into(holder.mImageViewPhoto);
        }
        else
        {
            holder.mImageViewPhoto.setScaleType(ImageView.ScaleType.CENTER);
            // A load still running for the row this holder showed before would land here later.
            Glide.with(context).clear(holder.mImageViewPhoto);
            holder.mImageViewPhoto.setImageResource(R.drawable.ic_no_image);
        }

        // Same absence rule and URL shape as the photo, but the avatar keeps the layout's scale
        // type.
        if(!memory.getAvatar().equals("null") && !memory.getAvatar().equals(""))
        {
            String url = Constants.API_GET_PHOTO.concat("?").concat(utils.addGetParam("token",sp.getString("token","null"))).concat("&")
                    .concat(utils.addGetParam("phone",sp.getString("phone","null"))).concat("&")
                    .concat(utils.addGetParam("id",memory.getAvatar()));
            Glide.with(context).load(url)
                    .into(holder.mImageViewAvatar);
        }
        else
        {
            // Clearing first stops a load still running for the holder's previous row from
            // replacing the placeholder.
            Glide.with(context).clear(holder.mImageViewAvatar);
            holder.mImageViewAvatar.setImageResource(R.drawable.ic_no_image);
        }
        // Set again on every bind so a recycled holder opens the memory it currently shows.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, Activity_newsAndMemories.class);
                i.putExtra("type","memory");
                i.putExtra("post_id",memory.getId());
                context.startActivity(i);
            }
        });

    }

    /**
     * Tracks the caller's list object directly, so changes made to it show after the caller
     * notifies the adapter.
     */
    @Override
    public int getItemCount() {
        return memories.size();
    }
}
