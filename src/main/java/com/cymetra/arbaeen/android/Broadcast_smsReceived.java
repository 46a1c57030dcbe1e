package com.cymetra.arbaeen.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.util.Log;

import com.cymetra.arbaeen.android.Activities.MainActivity;

public class Broadcast_smsReceived extends BroadcastReceiver  {

    RegisterByPhone registerByPhone ;

    public static final String SMS_EXTRA_NAME = "pdus" ;

    // get the SMS message passed in

    @Override
    public void onReceive(Context context, Intent intent)
    {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String from = "";
            String body = "";
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            for (int i = 0; i < pdusObj.length; i++){

                SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                body =currentMessage.getMessageBody();
                from  = currentMessage.getOriginatingAddress();

                try {

                    if (body.substring(0, 4).equals("help")) {

                        String name = body.substring(Utils.ordinalIndexOf(body, ":", 1) + 1, Utils.ordinalIndexOf(body, ":", 2));
                        String lat = body.substring(body.lastIndexOf(":") + 1, body.indexOf(","));
                        String lon = body.substring(body.indexOf(",") + 1, body.length());

                        Intent intentMain = new Intent(context, MainActivity.class);

                        intentMain.putExtra("sos", true);
                        intentMain.putExtra("lat", lat);
                        intentMain.putExtra("lon", lon);
                        intentMain.putExtra("name", name);
                        intentMain.putExtra("phone", from);


                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT);

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Configure the notification channel.
                            NotificationChannel notificationChannel = new NotificationChannel("1", "helps", NotificationManager.IMPORTANCE_HIGH);
                            notificationChannel.enableLights(true);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.enableVibration(true);

                            notificationManager.createNotificationChannel(notificationChannel);

                        }


                        Uri notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, "1")
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.drawable.icon_notify)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                .setSound(notificationSoundURI)
                                .setContentTitle("تقاضای کمک اضطراری از " + name)
                                .setContentText("نمایش موقعیت شماره:" + from);

                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(1, mNotifyBuilder.build());


                    }else if(body.substring(0,18).equals("کد تایید عضویت شما")){

                        try{
                            registerByPhone.autoEnter(body.substring(body.indexOf(":")+2,body.length()));
                        }catch (Exception e){
                            Log.e("broadcast",e.getMessage());
                        }


                    }
                }catch (Exception e){

                }

            }


        }


    }

    public void setActivity(RegisterByPhone register){

        this.registerByPhone =register;

    }


}
