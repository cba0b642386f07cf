/*
 * Turns incoming Firebase data messages into local notifications that open MainActivity.
 * onMessageReceived sends a non-empty data map to parseData, which reads "title" and "message" and
 * calls notification. That method first broadcasts "update_notifications", then reads the "sound"
 * setting from "Notification_Setting". On Android O and later it posts through channel
 * "channel_02", created with or without sound; on older versions the sound and defaults go on the
 * builder. Exceptions in parsing or posting are caught and printed, so a message that fails posts
 * no notification.
 */
package com.ixdedex.schimag.schimag.service.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixdedex.schimag.schimag.R;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String CHANNEL_ID = "channel_02";
    private String userId, categoryId, productId;
    private NotificationManager mNotificationManager;
    private int count = 0;

    /**
     * Only passes the new token to the superclass; nothing here stores it.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logs the whole data map at error level for every incoming message.
        Log.e("fcmmessage", remoteMessage.getData().toString());

        // Messages without a data payload are ignored here, so nothing is posted for them.
        if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
            parseData(remoteMessage.getData());
        }
    }

    private void parseData(Map<String, String> data) {
        try {

            String title, body, type;
            // A missing key gives null, which goes to the notification unchanged as its title or
            // text.
            title = data.get("title");
            body = data.get("message");
            type = data.get("type");
            notification(getBaseContext(), title, body);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notification(Context context, String title, String message) {
        try {

            // The implicit broadcast is sent before any notification is built, so listeners
            // refresh even if posting fails later.
            Intent intent = new Intent();
            intent.setAction("update_notifications");
            sendBroadcast(intent);

            SharedPreferences pref = getSharedPreferences("Notification_Setting", Context.MODE_PRIVATE);
            // Stored as a string; only the exact value "true" turns sound on, and "true" is the
            // default when nothing is saved.
            String sound_setting = pref.getString("sound", "true");
            pref.getString("vibration", "true");

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);
            int icon = R.mipmap.ic_launcher;
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A time-based request code keeps each notification's PendingIntent separate, so
            // FLAG_UPDATE_CURRENT does not overwrite one made for an earlier message.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Channels exist only from Android O, so sound is set on the channel there and on the
            // builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID, "Channel 1", importance);
                if (sound_setting.equals("true")) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
                } else {
                    // A new channel has the default sound unless it is cleared.
                    mChannel.setSound(null, null);
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))  //show message in lines as message length
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setSmallIcon(icon)
                        .setLargeIcon(bitmap)
                        .setChannelId(CHANNEL_ID)
                        .setLights(Color.RED, 3000, 3000)
                        .setDefaults(NotificationCompat.FLAG_AUTO_CANCEL)
                        .setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setContentIntent(resultPendingIntent);
                Notification notif = builder.build();
                notif.flags |= Notification.FLAG_SHOW_LIGHTS;

                // This runs before the builder is built again for notify, so the posted
                // notification uses the default vibration; it replaces the defaults set in the
                // chain above.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // createNotificationChannel must run before notify so the channel_02 notification
                // has a channel to post to.
                if (null != mNotificationManager) {
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                // The millisecond clock cut to an int serves as the id, so messages at different
                // times stack instead of replacing each other.
                int notificationId = (int) (System.currentTimeMillis());
                mNotificationManager.notify(notificationId, builder.build());
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))  //show message in lines as message length
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setSmallIcon(icon)
                        .setLargeIcon(bitmap)
                        .setLights(Color.RED, 3000, 3000)
                        .setDefaults(NotificationCompat.FLAG_AUTO_CANCEL)
                        .setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setContentIntent(resultPendingIntent);
                if (sound_setting.equals("true")) {
                    builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

                }
                // DEFAULT_SOUND is added only when sound_setting is "true".
                builder.setDefaults(sound_setting.equals("true") ? Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE : Notification.DEFAULT_VIBRATE);
                // On this branch the builder has no channel, so the notification is posted with
                // the sound and defaults set above.
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int notificationId = (int) (System.currentTimeMillis());
                mNotificationManager.notify(notificationId, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
