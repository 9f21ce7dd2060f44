/*
 * Shows the web app in a JavaScript-enabled WebView, loading a notification's URL or else the
 * start page. After each finished page it registers the signed-in user's device on a background
 * thread. onCreate also schedules PollWorker, and on Android 13 and later it asks for the
 * notification permission.
 */
package com.brasarex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** The app's start: shows the web app in a WebView and registers the signed-in device. */
public class MainActivity extends Activity {

    static final String ORIGIN = "https://app.example";

    // Read by PollWorker: true from onResume to onPause.
    static volatile boolean foreground;

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, including in-app navigations; registerDevice
                // returns early while the cookie's user matches the saved uid, so repeats send
                // nothing.
                registerDevice();
            }
        });
        setContentView(web);
        load(getIntent());
        PollWorker.schedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this notification's URL rather than the one
        // that first launched the activity.
        setIntent(intent);
        load(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        MengdaoMessagingService.clearPolled(this);
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    /** Loads a notification's URL, or else the web app's start page. */
    private void load(Intent intent) {
        Uri data = intent.getData();
        web.loadUrl(data != null ? data.toString() : ORIGIN + "/");
    }

    /** A web session for a user not yet saved → the server's device secret is saved for that user. */
    private void registerDevice() {
        JSONObject session = SessionCookie.parse(CookieManager.getInstance().getCookie(ORIGIN));
        // Returns when there is no usable session or the session is for the user already saved.
        // Signing in as a different user makes the uids differ, so the device is registered again
        // for that user.
        if (session == null || session.optString("u").equals(Prefs.uid(this))) return;
        // The thread keeps the application context, never the activity, which may be destroyed
        // before the request ends.
        Context ctx = getApplicationContext();
        // Read on the main thread before the thread starts; putOpt leaves a null token out of the
        // body.
        String fcmToken = Prefs.get(this).getString(MengdaoMessagingService.KEY_FCM_TOKEN, null);
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("action", "register").putOpt("fcm_token", fcmToken);
                JSONObject resp = Api.post(body, session.getString("t"));
                Prefs.saveDevice(ctx, resp.getString("secret"), session.getString("u"));
            } catch (Exception e) {
                // Nothing saved: the next page load tries again.
            }
        }).start();
    }
}
