/*
 * Receives Firebase Cloud Messaging data messages and acts on their "type" value: "0" posts a
 * high-priority notification, "1" starts UpdaterService with the message's "url", and "2" starts
 * or signals Activity_call for an incoming call or a hang-up. onNewToken only logs the refreshed
 * token before passing it to the superclass. Every branch reads the data payload alone, so a
 * message with an empty data map does nothing. Any exception thrown while a message is handled is
 * caught and printed rather than propagated.
 */
package com.cymetra.arbaeen.android.Firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cymetra.arbaeen.android.Activities.Activity_call;
import com.cymetra.arbaeen.android.R;
import com.cymetra.arbaeen.android.UpdaterService;
import com.cymetra.arbaeen.android.Activities.Activity_welcome;

public class FirebaseService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Log.i("token", token);
        super.onNewToken(token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("message", "new message");
        try {

            // Because of these three nested checks, a message with no data payload, or with a null
            // or empty "type", falls through without any action.
            if (remoteMessage.getData().size() > 0) {
                if (remoteMessage.getData().get("type") != null) {
                    if (!remoteMessage.getData().get("type").isEmpty()) {
                        if (remoteMessage.getData().get("type").equals("0")) {    //notification
                            NotificationCompat.Builder builder;
                            NotificationManager notificationManager;
                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // The intent starts with no target. It becomes a PendingIntent only
                            // when the payload names a "click_action", which is set as the intent
                            // action and limited to this app's package.
                            Intent aIntent = new Intent();
                            aIntent.putExtra("hereForNoti", true);
                            PendingIntent pending = null;
                            if (remoteMessage.getData().get("click_action") != null) {
                                aIntent.setAction(remoteMessage.getData().get("click_action"));
                                aIntent.setPackage(getPackageName());
                                aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // With FLAG_ONE_SHOT the pending intent can be sent only once.
                                // Request code 0 is also used by the fallback intent below.
                                pending = PendingIntent.getActivity(this, 0, aIntent, PendingIntent.FLAG_ONE_SHOT);
                            }


                            // On Android versions with notification channels, this channel ID must
                            // match a channel registered with the system or the notification is
                            // not shown.
                            builder = new NotificationCompat.Builder(this, "com.cymetra.arbaeen.android.zaeryar_channel1").setSmallIcon(R.drawable.icon_notify)
                                    .setContentTitle(getString(R.string.friendshipRequestFrom) + " " + remoteMessage.getData().get("body"))
                                    .setContentText(getString(R.string.seeRequest) + " " + remoteMessage.getData().get("title"))
                                    .setAutoCancel(false)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setSound(soundUri);

                            // Without a click_action, tapping the notification opens
                            // Activity_welcome instead.
                            if (pending != null)
                                builder.setContentIntent(pending);
                            else
                                builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Activity_welcome.class), PendingIntent.FLAG_ONE_SHOT));

                            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            // The notification ID is fixed at 0, so each new notification replaces
                            // the one still shown from an earlier message.
                            notificationManager.notify(0, builder.build());
                        } else if (remoteMessage.getData().get("type").equals("1")) { //update app
                            // An absent or empty "url" is ignored. Otherwise the URL is passed to
                            // UpdaterService as the "url" extra.
                            if (remoteMessage.getData().get("url") != null) {
                                if(!remoteMessage.getData().get("url").isEmpty()){
                                    Intent aIntent=new Intent(this, UpdaterService.class);
                                    aIntent.putExtra("url",remoteMessage.getData().get("url"));
                                    startService(aIntent);
                                }

                            }
                        } else if (remoteMessage.getData().get("type").equals("2")) {
                            // A call message carries name, phone, photo and status. status is
                            // dereferenced directly below, so a payload without it throws a
                            // NullPointerException, which the outer catch prints.
                            String name = remoteMessage.getData().get("name");
                            String phone = remoteMessage.getData().get("phone");
                            String photo = remoteMessage.getData().get("photo");
                            String status = remoteMessage.getData().get("status");


                            Log.e("firebasse",remoteMessage.getData().toString());


                            if (status.equals("call")) {
                                Intent n = new Intent(getApplicationContext(), Activity_call.class);
                                n.putExtra("hereForCall",true);
                                n.putExtra("name", name);
                                n.putExtra("phone", phone);
                                n.putExtra("photo", photo);
                                // Starting an activity from a service needs
                                // FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP lets an Activity_call already
                                // on top receive the intent through onNewIntent instead of a new
                                // instance being created.
                                n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(n);
                            } else if (status.equals("hang")) {
                                // The hang-up intent carries only the hereForHang flag and no
                                // caller details. Any status other than "call" or "hang" is
                                // ignored.
                                Intent n=new Intent(getApplicationContext(),Activity_call.class);
                                n.putExtra("hereForHang",true);
                                n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(n);

                            }


                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
