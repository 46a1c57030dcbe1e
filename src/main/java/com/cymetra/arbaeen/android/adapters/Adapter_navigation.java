/*
 * Builds the navigation drawer menu from a string array of titles paired by index with a fixed
 * list of icons, then maps each tapped position to an action. Most positions open an activity.
 * Position 0 starts the main screen, or sends it home when it is already the current screen.
 * Position 7 asks the update endpoint for the latest version and opens its download link when that
 * version is newer than the installed one. Every tap first closes the drawer, and the switch
 * assumes the array order matches the cases, so reordering titles changes what each row does.
 */
package com.cymetra.arbaeen.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.cymetra.arbaeen.android.Activities.AboutUsActivity;
import com.cymetra.arbaeen.android.Activities.Activity_downloadMaps;
import com.cymetra.arbaeen.android.Activities.Activity_friends;
import com.cymetra.arbaeen.android.Activities.Activity_prerequisites;
import com.cymetra.arbaeen.android.Activities.Activity_sendSos;
import com.cymetra.arbaeen.android.Activities.Activity_signup;
import com.cymetra.arbaeen.android.Activities.MainActivity;
import com.cymetra.arbaeen.android.Activities.NotifyListActivity;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.sampleClasses.NAVIGATION;
import com.cymetra.arbaeen.android.sampleClasses.token;
import com.cymetra.arbaeen.android.util.ConnectionChecker;
import com.cymetra.arbaeen.android.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Adapter_navigation extends RecyclerView.Adapter<Adapter_navigation.MyViewHolder> {



    /**
     * Caches the icon, title and clickable container of one menu row per inflated layout.
     */
    protected class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView title;
        RelativeLayout parent;
        public MyViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.imageview_icon);
            title = (TextView) view.findViewById(R.id.textview_title);
            parent = (RelativeLayout) view.findViewById(R.id.cardContainer);
        }
    }

    /**
     * Filled once in the constructor and never changed, so the item count is fixed at the number
     * of titles.
     */
    List<NAVIGATION> navigations = new ArrayList<>();
    Context context;
    /**
     * Closed with Gravity.RIGHT on every tap. DrawerLayout throws IllegalArgumentException if no
     * drawer is placed on that edge.
     */
    DrawerLayout drawer;
    public Adapter_navigation(Context context, DrawerLayout drawer) {
        this.context = context;
        this.drawer = drawer;
        String[] titles = context.getResources().getStringArray(R.array.navigations);
        // Icons line up with titles by index. The string array must keep this order and hold at
        // most these nine entries, or the loop throws ArrayIndexOutOfBoundsException. Fewer
        // titles simply leave trailing icons unused.
        int[] icons = new int[]{R.drawable.ic_home_black_24dp,R.drawable.ic_contact_phone_black_24dp,R.drawable.ic_mail_outline_black_24dp,
        R.drawable.account_multiple,R.drawable.ic_alarm,R.drawable.ic_backpack,R.drawable.ic_info_outline_white_24dp,R.drawable.ic_update_black_24dp,R.drawable.ic_map_off};
        for(int i=0; i < titles.length;i++)
        {
            NAVIGATION n = new NAVIGATION();
            n.setIcon(icons[i]);
            n.setTitle(titles[i]);
            navigations.add(n);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, since viewType is ignored.
        View itemview = LayoutInflater.from(context).inflate(R.layout.single_item_navigation_drawer,parent,false);
        return new MyViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position)
    {
        NAVIGATION n = navigations.get(position);
        holder.title.setText(n.getTitle());
        holder.icon.setImageResource(n.getIcon());
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                drawer.closeDrawer(Gravity.RIGHT);
                // The instance is used only for its class when the Intent is built below. Cases
                // that handle the tap themselves, and the default case, leave it null.
                AppCompatActivity intentClass = null;
                // Reads the position at click time rather than the bound one. During a pending
                // change RecyclerView can report NO_POSITION (-1), which falls to the default
                // toast.
                switch(holder.getAdapterPosition())
                {
                    case 0:
                        // Compares the context's exact class name, so a subclass of MainActivity
                        // counts as another screen. The cast below relies on this check.
                        if(!context.getClass().getName().equals(MainActivity.class.getName()))
                            intentClass = new MainActivity();
                        else
                        {
                            MainActivity m = (MainActivity)context;
                            // When already at home, the tap only closes the drawer.
                            if(!m.isAtHome)
                                m.goHome();
                        }
                        break;
                    case 1:
                        intentClass = new Activity_signup();
                        break;
                    case 2:
                        intentClass = new NotifyListActivity();
                        break;

                    case 3:
                        intentClass = new Activity_friends();
                        break;

                    case 4:
                        intentClass = new Activity_sendSos();
                        break;

                    case 5:
                        intentClass = new Activity_prerequisites();
                        break;

                    case 6:
                        intentClass = new AboutUsActivity();
                        break;
                    case 7:
                        // Shown before the connectivity check, so the user gets feedback even when
                        // offline.
                        Toast.makeText(context , R.string.checking, Toast.LENGTH_SHORT).show();
                        try{
                            // Any exception from the check lands in the outer catch and shows the
                            // same offline toast.
                            if (ConnectionChecker.hasNetwork(context))
                            {
                                try{
                                    final token t =new token();
                                    // The token from the "user" preferences, or "null" when
                                    // absent, is sent as the body parameters.
                                    t.token = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", "null");

                                    AndroidNetworking.post(com.cymetra.arbaeen.android.Constants.API_UPDATE)
                                            .addBodyParameter(t)
                                            .setPriority(Priority.IMMEDIATE)
                                            .build()
                                            .getAsJSONObject(new JSONObjectRequestListener() {
                                                @Override
                                                public void onResponse(JSONObject r) {
                                                    try{
                                                        // A missing or non-object "message" throws
                                                        // JSONException, which is caught below with only a
                                                        // stack trace, so no toast appears.
                                                        JSONObject object = r.getJSONObject("message");
                                                        if (object!=null){
                                                            int version = Constants.CURRENT_VERSION_CODE(context);

                                                            // Example: server "ver" 12 against an installed
                                                            // version code 11 opens the "url" and shows the
                                                            // downloading toast. 11 or lower shows the
                                                            // latest-version toast.
                                                            if(object.getInt("ver") > version)
                                                            {
                                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getString("url")));
                                                                // NEW_TASK lets startActivity run from a Context
                                                                // that is not an Activity.
                                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                context.startActivity(i);
                                                                Toast.makeText(context , R.string.downloadingLastVersion, Toast.LENGTH_LONG).show();
                                                            }
                                                            else {
                                                                Toast.makeText(context , R.string.youHaveLatestVersion, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    }catch (Exception e){e.printStackTrace();}
                                                }
                                                @Override
                                                public void onError(ANError anError) {
                                                    // A failed request is only logged, so the user sees
                                                    // nothing after the checking toast.
                                                    Log.i("friends","error");
                                                    Log.i("friends",anError.getErrorDetail());
                                                }
                                            });
                                }catch (Exception e){e.printStackTrace();}
                            }
                            else
                                Toast.makeText(context, R.string.notConnectedToInternet, Toast.LENGTH_LONG).show();

                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(context, R.string.notConnectedToInternet, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 8:
                        intentClass = new Activity_downloadMaps();
                        break;
                    // Positions past 8 show a coming-soon toast.
                    default:
                        Toast.makeText(context, context.getString(R.string.comingSoon),Toast.LENGTH_SHORT).show();
                        break;
                }

                if(intentClass != null)
                {
                    // Starts the chosen screen with no extras.
                    Intent i = new Intent(context, intentClass.getClass());
                    context.startActivity(i);
                }

            }
        });
    }

    @Override
    public int getItemCount() { return navigations.size();}
}
