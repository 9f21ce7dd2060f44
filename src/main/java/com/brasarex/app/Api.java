/*
 * Sends one JSON request to the device endpoint and returns the parsed JSON reply. Each call opens
 * its own connection, writes the body as UTF-8, rejects any status outside 200–299 with an
 * IOException and always disconnects. Because endpoint is a mutable static, every caller in the
 * process shares whatever it was last set to.
 */
package com.brasarex.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** The app's server: one endpoint that takes a JSON body with an "action" and answers JSON. */
final class Api {

    /** The device endpoint; tests and runs point it at the server stand-in on this machine. */
    static String endpoint = "https://app.example/api/device";

    private Api() {}

    /** POSTs body, with a bearer token when accessToken is not null; a non-2xx reply throws. */
    static JSONObject post(JSONObject body, String accessToken) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (accessToken != null) c.setRequestProperty("Authorization", "Bearer " + accessToken);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // Integer division keeps only the hundreds digit, so 204 passes, while 301, 404 or 500
            // throw before the body is read.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + endpoint);
            try (InputStream in = c.getInputStream()) {
                // The \A delimiter (start of input) makes next() return the whole stream as one
                // token; an empty body makes next() throw NoSuchElementException.
                return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } finally {
            c.disconnect();
        }
    }
}
