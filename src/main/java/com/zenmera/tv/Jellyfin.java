/*
 * Holds one signed-in server session and makes blocking HTTP calls to it. from builds the four
 * session fields from JSON, and authorization and headers build the auth header from the token and
 * device id. The get, post and delete helpers all go through request, which sends that header,
 * writes an optional JSON body, rejects any status outside 2xx and reads the reply as UTF-8 text.
 * The helpers then parse that text as an object or an array, or return it as it is. Each call
 * blocks its thread for up to the connect and read timeouts.
 */
package com.zenmera.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One signed-in session of a Jellyfin server, made from the session JSON that the page hands over
 * (the player's args, or the session saved by setSession).
 */
final class Jellyfin {
    /** Base URL without a trailing slash; every field is "" when the JSON lacks it. */
    final String server;
    final String token;
    final String userId;
    final String deviceId;

    private Jellyfin(String server, String token, String userId, String deviceId) {
        this.server = server;
        this.token = token;
        this.userId = userId;
        this.deviceId = deviceId;
    }

    static Jellyfin from(JSONObject o) {
        return new Jellyfin(o.optString("server").replaceAll("/+$", ""), o.optString("token"),
                o.optString("userId"), o.optString("deviceId"));
    }

    /** The value of the server's Authorization header. */
    String authorization() {
        return "MediaBrowser Client=\"Orchard TV\", Device=\"Fire TV\", DeviceId=\"" + deviceId
                + "\", Version=\"1.0\", Token=\"" + token + "\"";
    }

    /** The same header for media3's DefaultHttpDataSource. */
    Map<String, String> headers() {
        return Collections.singletonMap("Authorization", authorization());
    }

    /** Callers pass paths that start with "/". */
    String url(String path) {
        // Plain concatenation with no slash added, so a path without a leading "/" would run
        // straight into the host name.
        return server + path;
    }

    JSONObject getJson(String path) throws Exception {
        // Throws when the reply isn't a JSON object, which includes an empty body.
        return new JSONObject(request("GET", path, null));
    }

    JSONArray getArray(String path) throws Exception {
        return new JSONArray(request("GET", path, null));
    }

    String getText(String path) throws Exception {
        return request("GET", path, null);
    }

    /** A null body sends an empty object; an empty answer (such as 204) gives an empty object. */
    JSONObject postJson(String path, JSONObject body) throws Exception {
        String answer = request("POST", path, body == null ? "{}" : body.toString());
        // trim also treats a reply of only whitespace as empty.
        return answer.trim().isEmpty() ? new JSONObject() : new JSONObject(answer);
    }

    void delete(String path) throws Exception {
        request("DELETE", path, null);
    }

    /** o's array under key, or an empty one; never null. */
    static JSONArray array(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    /** Any status but 2xx throws "HTTP <code>", which PlayerActivity.refusedMessage reads. */
    private String request(String method, String path, String body) throws Exception {
        // Opens a new connection for every call; apart from the session fields, nothing is shared
        // between requests.
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        // Allows 15 s to connect and 30 s between reads; a timeout comes out as an exception from
        // the calls below.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", authorization());
        try {
            // Only a non-null body turns on output, so GET and DELETE send no body and no
            // Content-Type.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status line.
            int code = conn.getResponseCode();
            // The error body is never read, and the message carries only the code, for example
            // "HTTP 401".
            if (code < 200 || code > 299) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Copies the reply in 16 KiB chunks into memory until the stream ends, then
                // decodes the whole reply as UTF-8.
                byte[] chunk = new byte[16384];
                int read;
                while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
                return buffer.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the thrown HTTP error, so each call releases its
            // connection.
            conn.disconnect();
        }
    }
}
