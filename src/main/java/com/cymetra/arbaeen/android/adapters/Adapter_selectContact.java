/*
 * Lists friends inside Dialog_selectContact so the user can pick one to receive an SOS. Each row
 * shows the friend's name, the raw id and an avatar loaded from the server's photo endpoint with
 * the stored token and phone. Tapping a row opens a confirmation that cannot be cancelled.
 * Choosing yes calls sendSos on the parent dialog's activity with the id prefixed by "+", then
 * closes both the confirmation and the selection dialog. Choosing no closes only the confirmation.
 */
package com.cymetra.arbaeen.android.adapters;

import com.cymetra.arbaeen.android.Constants;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.Utils;
import com.cymetra.arbaeen.android.dialog.Dialog_selectContact;
import com.cymetra.arbaeen.android.sampleClasses.FRIEND;

import java.util.ArrayList;
import java.util.List;

public class Adapter_selectContact extends RecyclerView.Adapter<Adapter_selectContact.MyViewHolder> {
    Context context;
    Utils utils;
    public List<FRIEND> friends = new ArrayList<>();
    SharedPreferences sp;
    Dialog_selectContact parentDialog;

    public Adapter_selectContact(Context context, List<FRIEND> friends, Dialog_selectContact parentDialog) {
        this.context = context;
        utils = new Utils(context);
        // The list is kept as the same object the dialog passed in.
        this.friends=friends;
        sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        this.parentDialog = parentDialog;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.single_item_select_contact, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final FRIEND friend = friends.get(position);

        holder.name.setText(friend.getName());
        // The id is shown as stored, not turned into local form as the requests list does.
        holder.number.setText(friend.getId());

        // Scale type is set in both branches because holders are recycled: FIT_XY stretches a
        // photo to the view, while CENTER shows the no-photo icon at its own size.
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
            // Clearing cancels any photo load still running for the row this holder showed before,
            // so it cannot later cover the icon.
            Glide.with(context).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_no_image);
        }

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancellable, so back or an outside tap cannot dismiss it; only the yes or no
                // button can.
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle("")
                        .setMessage(R.string.sendSos_areYouSure)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // sendSos receives the id with "+" in front; the activity is
                                // reached through the parent dialog's field.
                                parentDialog.activity.sendSos("+" + friend.getId());
                                dialog.dismiss();
                                // The selection dialog closes as well, so one confirmed tap ends
                                // the whole pick.
                                parentDialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the confirmation closes, so the user can pick another
                                // contact.
                                dialog.dismiss();
                            }
                        })
                .show();


            }
        });
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    protected class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, number;
        ImageView avatar;
        RelativeLayout parent;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_name);
            number = itemView.findViewById(R.id.textview_number);
            avatar=itemView.findViewById(R.id.imageview_avatar);
            parent=itemView.findViewById(R.id.cardContainer);
        }
    }
}
