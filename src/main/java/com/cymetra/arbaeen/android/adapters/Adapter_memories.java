/*
 * Supplies a RecyclerView with rows of the single_item_memory layout and binds no data to them.
 */
package com.cymetra.arbaeen.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymetra.arbaeen.android.R;

public class Adapter_memories extends RecyclerView.Adapter<Adapter_memories.MyViewHolder> {
    private Context context;

    public Adapter_memories(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public Adapter_memories.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_memory, parent, false);
        return new Adapter_memories.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Adapter_memories.MyViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // The count is a fixed 100, so the list shows a hundred copies of the layout regardless of
        // any data.
        return 100;
    }

    /**
     * The holder stores no views; it only wraps the inflated row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        MyViewHolder(View view){
            super(view);

        }


    }
}
