/*
 * Binds news items to list rows with title, description and a photo. Glide loads the photo from
 * the photo endpoint, using the token and phone from the "user" preferences, and shows a
 * placeholder when the photo id is "null" or empty. Tapping a row opens the shared detail activity
 * with type "news" and the item's photo id, title and description as extras.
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
import com.cymetra.arbaeen.android.sampleClasses.NEWS;

import java.util.List;

public class Adapter_news extends RecyclerView.Adapter<Adapter_news.MyViewHolder> {

    List<NEWS> news;
    private Context context;
    Utils utils;
    SharedPreferences sp;
    public Adapter_news(Context context, List<NEWS> news) {
        this.context = context;
        this.news = news;
        utils = new Utils(context);
        // This adapter reads the "user" preference file itself. A missing token or phone is sent
        // as the text "null".
        sp = context.getSharedPreferences("user",Context.MODE_PRIVATE);
    }



    class MyViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        TextView date, title,description;
        RelativeLayout parent;


        MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imageview_Image);
            date = (TextView) view.findViewById(R.id.textview_date);
            title = (TextView) view.findViewById(R.id.textview_title);
            description = (TextView) view.findViewById(R.id.textview_description);
            parent = (RelativeLayout)view.findViewById(R.id.cardContainer);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemview = LayoutInflater.from(context).inflate(R.layout.single_item_news,parent,false);
        return new MyViewHolder(itemview);
    }
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position)
    {
        final NEWS n = news.get(position);
        holder.description.setText(n.getDescription());
        holder.title.setText(n.getTitle());

        // getPhoto must not return null, since equals is called on it.
        if(!n.getPhoto().equals("null") && !n.getPhoto().equals(""))
        {
            // Built as API_GET_PHOTO, "?", then the token, phone and photo id pairs from
            // addGetParam joined by "&".
            String url = Constants.API_GET_PHOTO.concat("?").concat(utils.addGetParam("token",sp.getString("token","null"))).concat("&")
                    .concat(utils.addGetParam("phone",sp.getString("phone","null"))).concat("&")
                    .concat(utils.addGetParam("id",n.getPhoto()));
            Glide.with(context).load(url)
                    .into(holder.image);
        }
        else
        {
            // A load still running for the row this holder showed before would land here later.
            Glide.with(context).clear(holder.image);
            holder.image.setImageResource(R.drawable.ic_no_image);
        }
        // Passes the item's fields directly as extras instead of an id.
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, Activity_newsAndMemories.class);
                i.putExtra("type","news");
                i.putExtra("photo",n.getPhoto());
                i.putExtra("title",n.getTitle());
                i.putExtra("description",n.getDescription());
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() { return news.size();}
}
