/*
 * Robolectric tests of MengdaoMessagingService. Each incoming data message must become a
 * notification tagged with its URL path that opens MainActivity at the app's origin plus that
 * path. The tests also check that new tokens are stored in Prefs and that nothing is posted while
 * notifications are turned off.
 */
package com.brasarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    private void receive(Map<String, String> data) {
        // Calls onMessageReceived directly on a service that Robolectric creates, with the map as
        // the message's data.
        Robolectric.setupService(MengdaoMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    private static String title(Notification n) {
        // String.valueOf makes a missing title read as "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void messageShowsNotificationThatOpensTheAppAtItsPath() {
        receive(Map.of("title", "Ana", "body", "Hello", "url", "/messages/5"));
        // The notification is looked up by tag and id: the tag is the URL path and the id is 1.
        Notification n = shadowOf(nm).getNotification("/messages/5", 1);
        assertEquals("Ana", title(n));
        assertEquals("Hello", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://app.example/messages/5", open.getDataString());
    }

    @Test
    public void missingTitleAbsoluteUrlAndRepeatedPath() {
        receive(Map.of("body", "b", "url", "https://other.example/x"));
        // With no title the notification falls back to the app name, and a URL on another origin
        // is tagged "/" as the start page.
        assertEquals(ctx.getString(R.string.app_name), title(shadowOf(nm).getNotification("/", 1)));
        receive(Map.of("title", "first", "url", "/p"));
        receive(Map.of("title", "second", "url", "/p"));
        // The same tag and id mean the second message replaces the first, so two notifications
        // remain: "/" and "/p".
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertEquals("second", title(shadowOf(nm).getNotification("/p", 1)));
    }

    @Test
    public void newTokenIsKeptInPrefs() {
        Robolectric.setupService(MengdaoMessagingService.class).onNewToken("tok-1");
        assertEquals("tok-1", Prefs.get(ctx).getString(MengdaoMessagingService.KEY_FCM_TOKEN, null));
    }

    @Test
    public void notificationsOffShowNothingAndTheChannelIsMadeOnce() {
        shadowOf(nm).setNotificationsEnabled(false);
        receive(Map.of("title", "t", "url", "/a"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // While notifications are off the channel is not even created; once they are on, two
        // messages still leave a single channel.
        assertNull(nm.getNotificationChannel(MengdaoMessagingService.CHANNEL_ID));

        shadowOf(nm).setNotificationsEnabled(true);
        receive(Map.of("title", "t", "url", "/a"));
        receive(Map.of("title", "t", "url", "/b"));
        assertEquals(1, nm.getNotificationChannels().size());
    }
}
