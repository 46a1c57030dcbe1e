/*
 * Lists friends in Dialog_sync, each with a checkbox for choosing which of them to include. The
 * selection is kept in the dialog rather than in the adapter. Its hashMap maps an adapter position
 * to the friend's id, and requestsCount goes up and down with each check change. Each bind
 * restores the checkbox from the map before it attaches a new listener. The avatar and number are
 * shown the same way as in the contact-selection list.
 */
package com.cymetra.arbaeen.android.adapters;

import com.cymetra.arbaeen.android.Constants;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.dialog.Dialog_sync;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;

import java.util.List;

public class Adapter_sync extends RecyclerView.Adapter<Adapter_sync.MyViewHolder> {
    Context context;
    Utils utils;
    public List<FRIEND> friends;
    SharedPreferences sp;
    Dialog_sync dialog_sync;

    public Adapter_sync(Context context, List<FRIEND> friends, Dialog_sync dialog_sync) {
        this.context = context;
        utils = new Utils(context);
        // The dialog's list is kept as the same object, not copied.
        this.friends = friends;
        sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        this.dialog_sync = dialog_sync;

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_sync, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final FRIEND friend = friends.get(position);

        holder.name.setText(friend.getName());
        holder.number.setText(friend.getId());

        // An avatar id of "null" or an empty string falls back to the no-photo icon; otherwise the
        // photo URL is built from BASE, the stored token and phone, and the avatar id.
        if (!(friend.getAvatar().equals("null")) && !(friend.getAvatar().equals(""))) {
            holder.avatar.setScaleType(ImageView.ScaleType.FIT_XY);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Constants.BASE + "/ab1")
                    .append("/photo")
                    .append("?")
                    .append(utils.addGetParam("token", sp.getString("token", "null")))
                    .append("&")
                    .append(utils.addGetParam("phone", sp.getString("phone", "null")))
                    .append("&")
                    .append(utils.addGetParam("id", friend.getAvatar()));
            Glide.with(context).
                    load(stringBuilder.toString()).into(holder.avatar);
        } else {
            holder.avatar.setScaleType(ImageView.ScaleType.CENTER);
            Glide.with(context).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_no_image);
        }

        // A recycled row keeps the previous user's check: it is set from the map, with no
        // listener attached, so the count and the map stay as they are.
        holder.checkBox.setOnCheckedChangeListener(null);
        // A row shows as checked only if its position is a key in the map; the friend's id plays
        // no part in this test.
        holder.checkBox.setChecked(dialog_sync.hashMap.containsKey(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The key is the holder's adapter position when the user taps, and the value
                    // is the friend's id.
                    dialog_sync.hashMap.put(holder.getAdapterPosition(), friend.getId());
                    // The count is kept in step with the map by hand, rising on each check and
                    // falling on each uncheck.
                    dialog_sync.requestsCount++;
                } else {
                    // The position is boxed to match the Integer key that put stored above.
                    dialog_sync.hashMap.remove(Integer.valueOf(holder.getAdapterPosition()));
                    dialog_sync.requestsCount--;
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    protected class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, number;
        AppCompatCheckBox checkBox;
        ImageView avatar;
        RelativeLayout parent;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_name);
            number = itemView.findViewById(R.id.textview_number);
            checkBox=itemView.findViewById(R.id.checkbox_sync);
            avatar=itemView.findViewById(R.id.imageview_avatar);
            parent=itemView.findViewById(R.id.cardContainer);
        }
    }
}
