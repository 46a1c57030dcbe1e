/*
 * Provides a RecyclerView with a single card inflated from the single_item_download layout,
 * keeping only the context used to inflate it and binding no data to the card.
 */
package com.cymetra.arbaeen.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cymetra.arbaeen.android.R;

public class Adapter_downloadMaps extends RecyclerView.Adapter<Adapter_downloadMaps.MyViewHolder> {
    Context context;

    public Adapter_downloadMaps(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_download, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is fixed at one, so exactly one card is shown whatever else changes.
        return 1;
    }

    protected class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout parent;

        public MyViewHolder(final View itemView) {
            super(itemView);
            // Only the card container is looked up; the bind step attaches its click listener to
            // it.
            parent = itemView.findViewById(R.id.cardContainer);

        }
    }
}
