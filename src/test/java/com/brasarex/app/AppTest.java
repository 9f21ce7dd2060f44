package com.brasarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private DeviceServer server;

    @Before
    public void startServer() throws Exception {
        server = new DeviceServer();
        Api.endpoint = server.endpoint();
        MainActivity.foreground = false; // static: an earlier test's activity may have left it set
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An unsigned JWT whose payload names the user, as the web app's access token does. */
    private static String jwt(String uid) {
        // Uses URL-safe Base64 without padding, as JWT segments do. The header is an empty object
        // and the signature segment is empty, because DeviceServer decodes only the payload's
        // "sub".
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{}".getBytes()) + "." + b64.encodeToString(("{\"sub\":\"" + uid + "\"}").getBytes()) + ".";
    }

    /** Another user of the web app sends uid a notification. */
    private static void send(String uid, String tag, String url) throws Exception {
        // Sends no access token: send needs none, and the null makes Api.post leave out the
        // Authorization header.
        Api.post(new JSONObject().put("action", "send").put("uid", uid).put("tag", tag).put("url", url), null);
    }

    private Result poll() {
        // Builds WorkerParameters by hand and calls doWork on this thread, so a test gets the
        // Result without WorkManager scheduling; Runnable::run is an executor that runs tasks
        // inline.
        return new PollWorker(ctx, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    private void registerDevice(String uid) throws Exception {
        // Registers through the server as MainActivity does, but synchronously and with no cookie
        // or WebView.
        Prefs.saveDevice(ctx, Api.post(new JSONObject().put("action", "register"), jwt(uid)).getString("secret"), uid);
    }

    private String openedUrl(int id) {
        // Follows the notification's PendingIntent to the Intent it wraps and returns the URL that
        // intent would open.
        return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent().getDataString();
    }

    private static WebView webView(ActivityController<MainActivity> app) {
        return (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private Intent open(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url), ctx, MainActivity.class);
    }

    private void pageFinished(ActivityController<MainActivity> app) {
        // Calls the activity's WebViewClient directly; that call is what triggers registerDevice.
        shadowOf(webView(app)).getWebViewClient().onPageFinished(webView(app), "https://app.example/");
    }

    @Test
    public void launchShowsTheWebAppClearsPolledAndTracksForeground() {
        // A polled notification shown before launch must be gone once the activity has resumed.
        MengdaoMessagingService.showPolled(ctx, "dm", "t", "b", "/messages");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://app.example/", shadowOf(webView(app)).getLastLoadedUrl());
        assertTrue(webView(app).getSettings().getJavaScriptEnabled());
        assertTrue(MainActivity.foreground);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        app.pause();
        assertFalse(MainActivity.foreground);
    }

    @Test
    public void notificationUrlIsLoadedAlsoWhenAlreadyOpen() {
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, open("https://app.example/messages/5")).setup();
        assertEquals("https://app.example/messages/5", shadowOf(webView(app)).getLastLoadedUrl());
        // newIntent on the running activity goes through onNewIntent, so the second URL replaces
        // the first.
        app.newIntent(open("https://app.example/messages/6"));
        assertEquals("https://app.example/messages/6", shadowOf(webView(app)).getLastLoadedUrl());
    }

    @Test
    public void appStartSchedulesOnePoll() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        List<WorkInfo> works = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("poll").get();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        // The test expects a second schedule to keep the same work id, so the unique work "poll"
        // is not replaced.
        PollWorker.schedule(ctx);
        assertEquals(works.get(0).getId(),
                WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("poll").get().get(0).getId());
    }

    @Test
    public void signedInSessionRegistersTheDeviceSoPollsShowItsNotifications() throws Exception {
        String session = new JSONObject().put("access_token", jwt("user-1"))
                .put("user", new JSONObject().put("id", "user-1")).toString();
        // The cookie value is "base64-" followed by URL-safe Base64 of the session JSON, the form
        // SessionCookie.parse reads.
        CookieManager.getInstance().setCookie("https://app.example", SessionCookie.NAME + "=base64-"
                + Base64.getUrlEncoder().encodeToString(session.getBytes()));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        pageFinished(app);
        // registerDevice posts from its own thread, so this waits up to 100 × 50 ms = 5 s for the
        // secret to be saved.
        for (int i = 0; i < 100 && Prefs.secret(ctx) == null; i++) Thread.sleep(50);
        assertEquals("user-1", Prefs.uid(ctx));

        // Pausing clears the foreground flag; otherwise the poll would show nothing, as
        // appInFrontShowsNothingPolled checks.
        app.pause();
        send("user-1", "dm", "/messages/9");
        assertEquals(Result.success(), poll());
        assertEquals("https://app.example/messages/9", openedUrl(MengdaoMessagingService.ID_POLL_DM));
    }

    @Test
    public void noSessionSendsNothing() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        pageFinished(Robolectric.buildActivity(MainActivity.class).setup());
        // A fixed wait is used because, with no session, registerDevice starts no thread to wait
        // for.
        Thread.sleep(200);
        assertEquals(0, server.requests.get());
        assertNull(Prefs.secret(ctx));
    }

    @Test
    public void pollShowsEachPendingNotificationUnderItsTypeId() throws Exception {
        registerDevice("u1");
        send("u1", "intro", "https://app.example/messages/5");
        send("u1", "group", "https://other.example/x");
        send("u1", "other", "/dm/7");
        assertEquals(Result.success(), poll());
        assertEquals(3, shadowOf(nm).getAllNotifications().size());
        assertEquals("https://app.example/messages/5", openedUrl(MengdaoMessagingService.ID_POLL_INTRO));
        assertEquals("https://app.example/messages", openedUrl(MengdaoMessagingService.ID_POLL_GROUP));
        assertEquals("https://app.example/dm/7", openedUrl(MengdaoMessagingService.ID_POLL_DM));
    }

    @Test
    public void pollWithoutDeviceSecretSendsNoRequest() {
        // With no saved secret there is nothing to poll with, so the worker succeeds without
        // making a request.
        assertEquals(Result.success(), poll());
        assertEquals(0, server.requests.get());
    }

    @Test
    public void revokedDeviceIsForgotten() {
        // DeviceServer never issued this secret, so its poll answers "revoked"; the worker must
        // then drop both the secret and the uid.
        Prefs.saveDevice(ctx, "unknown-secret", "u1");
        assertEquals(Result.success(), poll());
        assertNull(Prefs.secret(ctx));
        assertNull(Prefs.uid(ctx));
    }

    @Test
    public void appInFrontShowsNothingPolled() throws Exception {
        registerDevice("u1");
        send("u1", "dm", "/messages/1");
        // setup() resumes the activity, which sets MainActivity.foreground.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Result.success(), poll());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void serverFailureRetries() throws Exception {
        Prefs.saveDevice(ctx, "secret", "u1");
        // With the server stopped the connection fails, and the worker must ask for a retry rather
        // than report failure.
        server.stop();
        assertEquals(Result.retry(), poll());
    }
}
