/*
 * Builds FirebaseMessagingService with Robolectric, feeds it a data-only RemoteMessage with
 * "title" and "message" keys, and reads what the NotificationManager shadow recorded. One test
 * checks the posted notification's title, text and the MainActivity target of its content intent.
 * The other sets the "sound" preference to "false" first and checks that channel_02 has no sound.
 */
package com.ixdedex.schimag.schimag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdedex.schimag.schimag.activity.MainActivity;
import com.ixdedex.schimag.schimag.service.service.FirebaseMessagingService;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A data message becomes a notification that opens MainActivity. */
public class PushMessageTest extends AppCase {
    @Test public void dataMessagePostsNotificationOpeningHome() {
        // The message has no notification payload, only data keys; their values "t" and "m" must
        // become the notification's title and text.
        Robolectric.buildService(FirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("title", "t").addData("message", "m").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("t", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("m", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent, and its shadow gives back the intent it wraps.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void soundSetToFalseGivesASilentChannel() {
        // The setting is the string "false", not a boolean. commit writes it at once, so it is in
        // place before the service runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("Notification_Setting", Context.MODE_PRIVATE)
                .edit().putString("sound", "false").commit();
        Robolectric.buildService(FirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("title", "t").addData("message", "m").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // A null sound on channel_02 means the channel plays nothing when the notification is
        // posted.
        assertNull(nm.getNotificationChannel("channel_02").getSound());
    }
}
