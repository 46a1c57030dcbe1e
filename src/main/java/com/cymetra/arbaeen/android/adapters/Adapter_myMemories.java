/*
 * Shows the user's own memories as list rows, each with name, description, date, a photo and an
 * avatar that Glide loads from the photo endpoint, with the stored token and phone sent as query
 * parameters. Tapping a row opens the detail activity with the memory id. Tapping its remove
 * button posts a delete request and shows a waiting dialog until a reply or error arrives. On
 * success the entry is removed from the list object the caller passed in, and the RecyclerView is
 * notified, so the caller sees the same change.
 */
package com.cymetra.arbaeen.android.adapters;

import com.cymetra.arbaeen.android.Constants;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.cymetra.arbaeen.android.Activities.Activity_newsAndMemories;
import com.cymetra.arbaeen.android.Module_dialogWaiting;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.sampleClasses.MEMORY;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Adapter_myMemories extends RecyclerView.Adapter<Adapter_myMemories.MyViewHolder>
{
    private Context context;
    List<MEMORY> memories;
    /**
     * Read at bind and removal time for "token", "phone" and "language". A missing key falls back
     * to the text "null", or to "fa" for language.
     */
    SharedPreferences sp;
    Utils utils;
    /**
     * The caller sets this before a change so that the last row flashes. The first bind after it
     * is set clears it whatever the position, so the flash runs only if that first bind is the
     * last position.
     */
    public boolean showAnimation = false;
    /**
     * Used only to show the waiting dialog while a removal is in flight.
     */
    FragmentManager manager;

    public Adapter_myMemories(Context context, List<MEMORY> memories, SharedPreferences sp, FragmentManager manager)
    {
        this.context = context;
        this.memories = memories;
        this.sp = sp;
        // Builds the query pairs of the photo URLs and the waiting dialog.
        utils = new Utils(context);
        this.manager = manager;
    }



    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemview = LayoutInflater.from(context).inflate(R.layout.single_item_my_memory,parent,false);                                               //creating single item for my memories section
        return new MyViewHolder(itemview);
    }








    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position)
    {
        MEMORY memory = memories.get(position);
        holder.mTextViewName.setText(memory.getName());
        holder.mTextViewDescription.setText(memory.getDescription());
        holder.mTextViewDate.setText(memory.getDate());
        // The photo counts as absent when its id is the text "null" or empty. getPhoto must not
        // return null, since equals is called on it.
        if(!memory.getPhoto().equals("null") && !memory.getPhoto().equals(""))
        {
            // Each bind sets the scale type again because recycled holders keep the last one.
            // Photos are stretched with FIT_XY, and the placeholder is centered.
            holder.mImageViewPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
            // Built as API_GET_PHOTO, "?", then the token, phone and id pairs from addGetParam
            // joined by "&", with the id last.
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

        // Same absence rule as the photo, but the avatar keeps the scale type from the layout.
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
            Glide.with(context).clear(holder.mImageViewAvatar);
            holder.mImageViewAvatar.setImageResource(R.drawable.ic_no_image);
        }
        // Example: in a list of 5 with the flag set, binding position 4 first fades its card from
        // red to near-white over 1500 ms. Binding position 2 first only clears the flag.
        if(showAnimation)
        {
            if(position == memories.size() - 1)
            {
                ValueAnimator colorAnimator = ObjectAnimator.ofInt(
                        holder.parent, "backgroundColor", Color.rgb(211,47,47),Color.rgb(250,250,250));
                colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                colorAnimator.setDuration(1500);
                // Without ArgbEvaluator the colour ints would be interpolated as plain numbers,
                // giving wrong colours between the two ends.
                colorAnimator.setEvaluator(new ArgbEvaluator());
                colorAnimator.start();

            }
            showAnimation = false;
        }
        // Listeners are set again on every bind so a recycled holder acts on the memory it now
        // shows.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, Activity_newsAndMemories.class);
                i.putExtra("type","memory");
                i.putExtra("post_id",memory.getId());
                context.startActivity(i);
            }
        });

        holder.remove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the id, and the reply code finds the row by that id, not by this holder's
                // position.
                removeMemory(memory.getId(),holder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return memories.size();
    }
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView mImageViewPhoto,mImageViewAvatar;
        TextView mTextViewDescription,mTextViewName,mTextViewDate;
        RelativeLayout parent;
        ImageButton remove;
        MyViewHolder(View view)
        {
            super(view);
            mImageViewPhoto = (ImageView)view.findViewById(R.id.imageview_photo);
            mImageViewAvatar = (ImageView)view.findViewById(R.id.imageview_avatar);
            mTextViewDescription = (TextView)view.findViewById(R.id.textview_description);
            mTextViewName = (TextView)view.findViewById(R.id.textview_name);
            mTextViewDate = (TextView)view.findViewById(R.id.textview_date);
            parent = (RelativeLayout)view.findViewById(R.id.cardContainer);
            remove = (ImageButton)view.findViewById(R.id.imageButton_remove);

        }
    }

    /**
     * Sends phone, token, language and id as a JSON body to API_GET_POST with query parameter t=5.
     * The waiting dialog is created before the request and dismissed on both the reply path and
     * the error path.
     */
    private void removeMemory(String id, final MyViewHolder holder)
    {
        JsonObject params = new JsonObject();
        params.addProperty("phone",sp.getString("phone","null"));
        params.addProperty("token",sp.getString("token","null"));
        params.addProperty("lang",sp.getString("language","fa"));
        params.addProperty("id",id);
        final Module_dialogWaiting dialogWaiting = utils.module_waitingDialog(manager);
        AndroidNetworking.post(Constants.API_GET_POST).addQueryParameter("t","5")
                .addBodyParameter(params)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("response",response.toString());
                        try {
                            // A status of 0 means removed. Any other status shows the not-removed
                            // toast and keeps the row. A reply without "status" is only logged as
                            // a stack trace.
                            if(response.getInt("status") == 0) {
                                // The row is found by its id at reply time: earlier removals may
                                // have shifted it, the holder may show another row by now, and a
                                // second tap's reply finds it gone.
                                for (int i = 0; i < memories.size(); i++)
                                    if (memories.get(i).getId().equals(id)) {
                                        memories.remove(i);
                                        // notifyItemRemoved with the found index animates just
                                        // that row instead of rebinding the whole list.
                                        notifyItemRemoved(i);
                                        break;
                                    }
                                // This toast shows even when no entry with the id was left to
                                // remove.
                                Toast.makeText(context, R.string.fragment_myMemories_removed, Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.fragment_myMemories_notRemoved, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch(JSONException e)  {
                            e.printStackTrace();
                        }
                        dialogWaiting.dismiss();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On a network error no toast is shown and the list is left unchanged.
                        Log.e("response",anError.toString());
                        dialogWaiting.dismiss();
                    }
                });

    }
}
