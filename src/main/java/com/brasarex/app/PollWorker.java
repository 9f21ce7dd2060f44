package com.brasarex.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic background poll (every 15 min, network required): asks the server
 * for pending notifications with action=poll and shows them.
 */
public class PollWorker extends Worker {

    public PollWorker(Context ctx, WorkerParameters params) { super(ctx, params); }

    static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // 15 minutes is WorkManager's minimum periodic interval.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(PollWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(c)
                .build();
        // KEEP: rescheduling leaves an already-enqueued poll and its timer untouched.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("poll",
                ExistingPeriodicWorkPolicy.KEEP, req);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        String secret = Prefs.secret(ctx);
        if (secret == null) return Result.success(); // no device secret → nothing to poll
        try {
            JSONObject resp = Api.post(new JSONObject().put("action", "poll").put("secret", secret), null);
            if (resp.optBoolean("revoked")) {          // device revoked → forget its credentials
                Prefs.clearDevice(ctx);
                return Result.success();
            }
            // Runs after the revoke check, so revocation is applied even while the app is open. In
            // the foreground, fetched notifications are dropped and the run still counts as
            // success.
            if (MainActivity.foreground) return Result.success(); // app in foreground → show nothing
            JSONArray notifs = resp.optJSONArray("notifications");
            if (notifs != null) {
                for (int i = 0; i < notifs.length(); i++) {
                    JSONObject n = notifs.getJSONObject(i);
                    // optString gives "" when a key is missing. An empty title becomes the app
                    // name, a missing tag uses the DM slot, and a missing url opens "/messages".
                    MengdaoMessagingService.showPolled(ctx, n.optString("tag"), n.optString("title"),
                            n.optString("body"), n.optString("url", "/messages"));
                }
            }
            return Result.success();
        } catch (Exception e) {
            // Entries earlier in the batch are already shown when a later one fails to parse.
            return Result.retry(); // request or parse failure → retry later
        }
    }
}
