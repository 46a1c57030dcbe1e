/*
 * Lists PLACE search results as cards that show an icon, a title and a description. Tapping a card
 * sends the place to one of two targets. If a search-fragment callback was given, the place is
 * passed to its selectPlace. Otherwise MainActivity zooms the map to the place's latitude and
 * longitude. The constructor keeps exactly one of these two targets, and the click handler checks
 * for the same one.
 */
package com.cymetra.arbaeen.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.interfaces.InterfaceSearchFragment;
import com.cymetra.arbaeen.android.sampleClasses.PLACE;

import java.util.ArrayList;
import java.util.List;

public class Adapter_search_page extends RecyclerView.Adapter<Adapter_search_page.MyViewHolder> {

    private Context context;
    public List<PLACE> places = new ArrayList<>();
    InterfaceSearchFragment interfaceSearchFragment = null;
    MainActivity activity;
    Utils utils;

    public Adapter_search_page(Context context, List<PLACE> places, InterfaceSearchFragment interfaceSearchFragment,MainActivity activity) {
        this.context = context;
        // The caller's list is kept as the same object, so later changes to it show up here once
        // the adapter is notified.
        this.places = places;
        // Only one target is kept: with a non-null callback the activity argument is ignored,
        // otherwise the activity is stored and the callback stays null.
        if (interfaceSearchFragment != null)
            this.interfaceSearchFragment = interfaceSearchFragment;
        else
            this.activity = activity;
        utils = new Utils(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_search_page, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final PLACE place = places.get(holder.getAdapterPosition());
        holder.cardTitle.setText(place.getTitle());
        holder.cardDescription.setText(place.getDescription());
        holder.cardIcon.setImageResource(place.getIcon());
        holder.cardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the constructor's choice; activity is set only when no callback was
                // passed.
                if(interfaceSearchFragment!=null)
                    interfaceSearchFragment.selectPlace(place);
                else
                    activity.zoomToPlace(Double.valueOf(place.getLat()), Double.valueOf(place.getLon()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView cardIcon;
        TextView cardTitle;
        TextView cardDescription;
        RelativeLayout cardContainer;

        MyViewHolder(View itemView) {
            super(itemView);
            cardIcon = itemView.findViewById(R.id.cardIcon);
            cardTitle = itemView.findViewById(R.id.cardTitle);
            // Fonts are set once per holder rather than on every bind, and holders are reused for
            // other rows.
            utils.setFont_sans(cardTitle, Utils.FONT_iranSans);
            cardDescription= itemView.findViewById(R.id.cardDescription);
            utils.setFont_sans(cardDescription, Utils.FONT_iranSans);
            cardContainer = itemView.findViewById(R.id.cardContainer);
        }
    }
}
