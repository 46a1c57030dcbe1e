/*
 * Lists categories in a RecyclerView, each row showing the category's title and icon, and forwards
 * a tap on a row to MainActivity.filter with that title. The adapter holds the caller's list and
 * the activity directly and builds each row from the single_item_categories_dialog layout.
 */
package com.cymetra.arbaeen.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.sampleClasses.CATEGORY;

import java.util.ArrayList;
import java.util.List;

public class Adapter_categories extends RecyclerView.Adapter<Adapter_categories.MyViewHolder> {

    Context context;
    MainActivity activity;
    List<CATEGORY> categories = new ArrayList<>();

    public Adapter_categories(Context context, List<CATEGORY> categories, MainActivity activity) {
        this.context = context;
        // The passed list replaces the empty default as is, so getItemCount follows it.
        this.categories = categories;
        this.activity = activity;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_categories_dialog, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final CATEGORY category = categories.get(position);
        holder.title.setText(category.getTitle());
        // getIcon must return a drawable resource id, since it goes to setImageResource.
        holder.icon.setImageResource(category.getIcon());
        // The listener is set again on each bind so that a recycled row filters by its current
        // category, not the one it first showed.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.filter(category.getTitle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageButton icon;
        TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.categoryContainer);
            icon = itemView.findViewById(R.id.categoryImage);
            title = itemView.findViewById(R.id.categoryText);
        }
    }
}
