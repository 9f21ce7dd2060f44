package com.brasarex.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared access to the "mengdao" SharedPreferences file used across the app. */
final class Prefs {
    private Prefs() {}

    static SharedPreferences get(Context ctx) {
        // Same file as the FCM token, via the shared PREFS constant.
        return ctx.getSharedPreferences(MengdaoMessagingService.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null means no device is registered. PollWorker then skips polling.
     */
    static String secret(Context ctx) {
        return get(ctx).getString("secret", null);
    }

    /** Stored user id, or null if none is saved. */
    static String uid(Context ctx) {
        return get(ctx).getString("uid", null);
    }

    /**
     * secret and uid are written, and cleared, together. apply() writes asynchronously.
     */
    static void saveDevice(Context ctx, String secret, String uid) {
        get(ctx).edit().putString("secret", secret).putString("uid", uid).apply();
    }

    static void clearDevice(Context ctx) {
        get(ctx).edit().remove("secret").remove("uid").apply();
    }
}
