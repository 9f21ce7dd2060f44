package com.brasarex.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (https://app.example/api/device), which can't be had here: an
 * in-memory device endpoint on 127.0.0.1 that answers the actions "register", "poll" and "send".
 */
public final class DeviceServer {

    final AtomicInteger requests = new AtomicInteger();
    private final Map<String, String> userBySecret = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> pendingByUser = new ConcurrentHashMap<>();
    private final HttpServer http;

    public DeviceServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/device", this::handle);
        http.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/device";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (req.optString("action")) {
                case "register": {
                    // The bearer token is the user's access token, a JWT whose payload's "sub" is the user id.
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !auth.startsWith("Bearer ")) {
                        code = 401;
                        reply.put("error", "no access token");
                        break;
                    }
                    String payload = auth.substring("Bearer ".length()).split("\\.")[1];
                    String uid = new JSONObject(new String(Base64.getUrlDecoder().decode(payload),
                            StandardCharsets.UTF_8)).getString("sub");
                    String secret = UUID.randomUUID().toString();
                    userBySecret.put(secret, uid);
                    reply.put("secret", secret);
                    break;
                }
                case "poll": {
                    String uid = userBySecret.get(req.optString("secret"));
                    if (uid == null) {
                        reply.put("revoked", true);
                        break;
                    }
                    List<JSONObject> pending = pendingByUser.remove(uid);
                    reply.put("notifications", new JSONArray(pending != null ? pending : new ArrayList<>()));
                    break;
                }
                case "send": {
                    // Stands for the web app's other users: queues a notification for "uid".
                    JSONObject n = new JSONObject();
                    for (String key : new String[]{"tag", "title", "body", "url"}) n.putOpt(key, req.opt(key));
                    pendingByUser.computeIfAbsent(req.getString("uid"), k -> new ArrayList<>()).add(n);
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = new JSONObject(Map.of("error", String.valueOf(e)));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream body = ex.getResponseBody()) {
            body.write(out);
        }
    }
}
