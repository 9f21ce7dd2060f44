package com.brasarex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM data messages and shows them as notifications, and stores
 * refreshed FCM tokens. Also hosts the notification display used by PollWorker.
 */
public class MengdaoMessagingService extends FirebaseMessagingService {

    static final String PREFS = "mengdao";
    static final String KEY_FCM_TOKEN = "fcm_token";
    static final String CHANNEL_ID = "messages";
    // Fixed notification ids per polled type, so a new notification of the same
    // kind replaces the previous one while different kinds stay separate.
    static final int ID_POLL_INTRO = 1001;
    static final int ID_POLL_DM = 1002;
    static final int ID_POLL_GROUP = 1003;

    @Override
    public void onNewToken(String token) {
        // Kept only in local prefs under KEY_FCM_TOKEN.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String title = d.get("title");
        String body = d.get("body");
        String url = d.get("url");
        // Only relative paths are accepted from FCM. Absolute URLs or a missing url open "/". A
        // missing title shows the app name.
        showNotification(this,
                title != null ? title : getString(R.string.app_name),
                body != null ? body : "",
                (url != null && url.startsWith("/")) ? url : "/");
    }

    // --- shared notification display (FCM path + background-poll path) ---

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Runs on every notification. The null check makes it a no-op once the channel exists.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                        ctx.getString(R.string.notif_channel_messages), NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription(ctx.getString(R.string.notif_channel_messages_desc));
                nm.createNotificationChannel(ch);
            }
        }
    }

    /** Notification id for a polled notification, by its tag (see ID_POLL_* note). */
    static int pollId(String tag) {
        if ("intro".equals(tag)) return ID_POLL_INTRO;
        if ("group".equals(tag)) return ID_POLL_GROUP;
        return ID_POLL_DM; // any other tag shares the DM slot
    }

    /** A polled notification: show it under its type's id and open to `url`. */
    static void showPolled(Context ctx, String tag, String title, String body, String url) {
        String path = "/messages";
        if (url != null) {
            // A relative path is used as is. An absolute URL on the app's own origin is cut to its
            // path, e.g. origin + "/messages/5" gives "/messages/5". Anything else falls back to
            // "/messages".
            if (url.startsWith("/")) path = url;
            else if (url.startsWith("https://app.example/"))
                path = url.substring("https://app.example".length());
        }
        showNotification(ctx,
                (title != null && !title.isEmpty()) ? title : ctx.getString(R.string.app_name),
                body != null ? body : "", path, pollId(tag));
    }

    /** Clear all polled-type notifications. */
    static void clearPolled(Context ctx) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        nm.cancel(ID_POLL_INTRO);
        nm.cancel(ID_POLL_DM);
        nm.cancel(ID_POLL_GROUP);
    }

    private static void showNotification(Context ctx, String title, String body, String path) {
        showNotification(ctx, title, body, path, -1);
    }

    /** Builds the tap-through notification; fixedId < 0 → content-keyed (FCM path). */
    private static void showNotification(Context ctx, String title, String body, String path, int fixedId) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // Returns before creating the channel, so nothing is touched while notifications are off.
        if (!nm.areNotificationsEnabled()) return; // notifications disabled → show nothing
        ensureChannel(ctx);

        Intent open = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example" + path), ctx, MainActivity.class);
        // NEW_TASK is needed because ctx may be a service or worker context. SINGLE_TOP reuses a
        // MainActivity already on top instead of stacking another.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Polled notifications use their fixed id as request code and FCM ones the path's hash, so
        // a repeat target reuses one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        PendingIntent pi = PendingIntent.getActivity(ctx, fixedId >= 0 ? fixedId : path.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(Color.parseColor("#C9A36A"))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // Polled notifications replace per type. FCM ones use tag = path with id 1, so two
            // messages to the same path show as one, the latest.
            if (fixedId >= 0) nm.notify(fixedId, b.build());
            else nm.notify(path, 1, b.build()); // tagged by path: one notification per target
        } catch (SecurityException ignored) {
            // Notification permission missing: skip silently.
        }
    }
}
