package com.brasarex.app;

import android.util.Base64;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads the Supabase auth session from a Cookie header. The session is stored
 * either as a single cookie or chunked as name.0/name.1/…, the value being
 * "base64-" + base64url of the session JSON or the URL-encoded JSON itself.
 */
final class SessionCookie {

    static final String NAME = "sb-lotcgtjvxjusbouzxacz-auth-token";

    private SessionCookie() {}

    /** Parses the Cookie header → {t: access_token, u: user_id, e: expires_at}, or
     *  null if there is no session, it can't be parsed, or it lacks a token or user id. */
    static JSONObject parse(String cookieHeader) {
        if (cookieHeader == null || cookieHeader.isEmpty()) return null;
        Map<String, String> cookies = new HashMap<>();
        for (String part : cookieHeader.split(";")) {
            int eq = part.indexOf('=');
            // Splits at the first '=', so values containing '=' stay whole. Parts without a name
            // are skipped, and a later duplicate name overwrites an earlier one.
            if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        String raw = cookies.get(NAME);
        // A single cookie wins over chunks. Chunks are joined from .0 up to the first gap, so .0
        // and .2 without .1 yield only .0.
        if (raw == null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; ; i++) {
                String chunk = cookies.get(NAME + "." + i);
                if (chunk == null) break;
                sb.append(chunk);
            }
            if (sb.length() > 0) raw = sb.toString();
        }
        if (raw == null || raw.isEmpty()) return null;
        try {
            String json;
            if (raw.startsWith("base64-")) {
                // Converts base64url to the standard alphabet and pads to a multiple of 4, e.g.
                // length 10 gets "==".
                String b64 = raw.substring(7).replace('-', '+').replace('_', '/');
                while (b64.length() % 4 != 0) b64 += "=";
                json = new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
            } else {
                json = URLDecoder.decode(raw, "UTF-8");
            }
            JSONObject session = new JSONObject(json);
            String accessToken = session.optString("access_token", "");
            JSONObject user = session.optJSONObject("user");
            String userId = user != null ? user.optString("id", "") : "";
            if (accessToken.isEmpty() || userId.isEmpty()) return null;
            return new JSONObject()
                    .put("t", accessToken)
                    .put("u", userId)
                    .put("e", session.optLong("expires_at", 0));
        } catch (Exception e) {
            // Any decode or JSON failure returns null, the same as having no session.
            return null;
        }
    }
}
