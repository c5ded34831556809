/*
 * Keeps a WebSocket open to the media server using the token, server URL and device id held by jf.
 * Callbacks from the socket's threads are re-posted to the main looper, so the socket, open and
 * running state is only changed on one thread. Once a connection opens, the device's capabilities
 * are posted over HTTP on a background thread and a keep-alive loop starts. Incoming messages are
 * filtered by controlling user and turned into listener calls. A lost connection schedules a
 * reconnect with a growing delay until stop() clears running.
 */
package com.zenmera.tv;

import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jellyfin-Fernbedienungsverbindung über WebSocket: meldet die Fähigkeiten dieses Geräts und gibt
 * Play-, Playstate-, GeneralCommand- und SyncPlay-Nachrichten an den {@link Listener} weiter.
 * Bei Verbindungsverlust wird mit wachsendem Abstand neu verbunden.
 */
final class RemoteSocket {
    /**
     * Every callback is invoked from handle(), which runs inside main.post, so implementations run
     * on the main thread; only onCommand has no default.
     */
    interface Listener {
        default void onPlay(JSONObject data) {}
        void onCommand(JSONObject command);
        default void onSyncPlay(String message, JSONObject data) {}
    }

    private final Jellyfin jf;
    private final Listener listener;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single worker used only for the capabilities HTTP post, so the network call stays off the
     * main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .build();
    /**
     * Identity of the current socket; callbacks from any other WebSocket instance are treated as
     * stale and ignored.
     */
    private WebSocket socket;
    private boolean open;
    private boolean running;

    /**
     * Delay before the next reconnect: 2000, 4000, 8000, 16000, then 30000 ms at most, reset to
     * 2000 when a connection opens.
     */
    private long retryMs = 2000L;
    /**
     * Replaced when the server sends ForceKeepAlive.
     */
    private long keepAliveMs = 30000L;

    RemoteSocket(Jellyfin jf, Listener listener) {
        this.jf = jf;
        this.listener = listener;
    }

    boolean isOpen() {
        return open;
    }

    void start() {
        // Without a token or server URL there is nothing to connect to, and a second start() while
        // running would open a duplicate socket.
        if (running || jf.token.isEmpty() || jf.server.isEmpty()) return;
        running = true;
        connect();
    }

    void stop() {
        running = false;
        open = false;
        // Cancels both a pending reconnect and the keep-alive loop.
        main.removeCallbacksAndMessages(null);
        // Clearing socket before close() means the later onClosed sees old != socket, so lost()
        // returns early and schedules no reconnect.
        WebSocket s = socket;
        socket = null;
        if (s != null) s.close(1000, "Player closed");
        io.shutdown();
        client.dispatcher().executorService().shutdown();
    }

    private void connect() {
        if (!running) return;
        String url = jf.server.replaceFirst("(?i)^http", "ws")
                + "/socket?ApiKey=" + enc(jf.token) + "&deviceId=" + enc(jf.deviceId);
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", jf.authorization())
                .build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                main.post(() -> {
                    // A socket opened before a reconnect or stop must not mark this instance open
                    // or start a second keep-alive loop.
                    if (webSocket != socket) return;
                    open = true;
                    retryMs = 2000L;
                    postCapabilities();
                    main.removeCallbacks(keepAlive);
                    // Removing first keeps exactly one keep-alive runnable queued.
                    main.postDelayed(keepAlive, keepAliveMs);
                });
            }
            @Override public void onMessage(WebSocket webSocket, String text) {
                main.post(() -> {
                    if (webSocket == socket) handle(text);
                });
            }
            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                main.post(() -> lost(webSocket));
            }
            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                main.post(() -> lost(webSocket));
            }
        });
    }

    private void lost(WebSocket old) {
        // Closes from replaced sockets, including the one stop() closes, would otherwise cancel
        // the live connection's state or queue extra reconnects.
        if (old != socket) return;
        open = false;
        socket = null;
        main.removeCallbacks(keepAlive);
        if (!running) return;
        main.removeCallbacks(reconnect);
        // The current delay is used and then doubled: after 16000 the next wait is 16000 and
        // retryMs becomes 30000.
        main.postDelayed(reconnect, retryMs);
        retryMs = Math.min(retryMs * 2L, 30000L);
    }

    private final Runnable reconnect = this::connect;

    private final Runnable keepAlive = new Runnable() {
        @Override public void run() {
            if (!running) return;
            send("{\"MessageType\":\"KeepAlive\"}");
            main.postDelayed(this, keepAliveMs);
        }
    };

    private void send(String text) {
        // Read into a local once, so a concurrent null from lost() or stop() cannot race the null
        // check; with no socket the message is dropped.
        WebSocket s = socket;
        if (s != null) s.send(text);
    }

    private static final String[] COMMANDS = {
            "Play", "PlayState", "PlayNext", "PlayMediaSource", "SetVolume", "VolumeUp", "VolumeDown",
            "Mute", "Unmute", "ToggleMute", "DisplayMessage", "MoveUp", "MoveDown", "MoveLeft", "MoveRight",
            "Select", "Back", "GoHome", "GoToSearch", "GoToSettings", "ToggleContextMenu", "SendString",
            "SetSubtitleStreamIndex", "SetAudioStreamIndex", "DisplayContent"
    };

    private void postCapabilities() {
        // After stop() the executor is shut down and execute() would throw, so the post is
        // skipped.
        if (io.isShutdown()) return;
        io.execute(() -> {
            try {
                JSONObject caps = new JSONObject()
                        .put("PlayableMediaTypes", new JSONArray().put("Audio").put("Video"))
                        .put("SupportedCommands", new JSONArray(Arrays.asList(COMMANDS)))
                        .put("SupportsMediaControl", true)
                        .put("SupportsPersistentIdentifier", true);
                // Any failure is swallowed; the next successful reconnect posts the capabilities
                // again.
                jf.postJson("/Sessions/Capabilities/Full", caps);
            } catch (Exception ignored) {
            }
        });
    }

    private void handle(String text) {
        try {
            JSONObject msg = new JSONObject(text);
            String type = msg.optString("MessageType");
            JSONObject data = msg.optJSONObject("Data");
            // Only these three types carry a controlling user; a missing or empty
            // ControllingUserId is accepted.
            if ("Playstate".equals(type) || "GeneralCommand".equals(type) || "Play".equals(type)) {
                String controlling = data == null ? "" : data.optString("ControllingUserId").replace("-", "");
                // Dashes are stripped and case ignored, so "AB-12" matches a userId of "ab12"; any
                // other user's commands are dropped.
                if (!controlling.isEmpty() && !controlling.equalsIgnoreCase(jf.userId.replace("-", ""))) return;
            }
            switch (type) {
                case "Play":
                    if (data != null) listener.onPlay(data);
                    break;
                case "Playstate":
                    if (data != null) {
                        listener.onCommand(new JSONObject()
                                .put("command", data.optString("Command"))
                                .put("seekTicks", data.optLong("SeekPositionTicks", 0)));
                    }
                    break;
                case "GeneralCommand":
                    if (data != null) {
                        String name = data.optString("Name");
                        JSONObject args = data.optJSONObject("Arguments");
                        // A DisplayContent whose ItemType is SyncPlayGroup is an invitation, so it
                        // goes to onSyncPlay instead of onCommand.
                        if (name.equals("DisplayContent") && args != null && "SyncPlayGroup".equals(args.optString("ItemType"))) {
                            listener.onSyncPlay("Invite", args);
                            break;
                        }
                        // Auf einem Player gibt es keine Startseite und keine Suche: das landet
                        // beim Beenden der Wiedergabe, statt im Nichts.
                        if (name.equals("GoHome") || name.equals("GoToSearch") || name.equals("GoToSettings")) {
                            name = "Stop";
                        }
                        JSONObject cmd = new JSONObject().put("command", name);
                        // "index" is added only when Index is present and not empty; a value that
                        // is not a number becomes -1.
                        if (args != null && args.has("Index") && !args.optString("Index").isEmpty()) {
                            cmd.put("index", args.optInt("Index", -1));
                        }
                        listener.onCommand(cmd);
                    }
                    break;
                case "ForceKeepAlive":
                    send("{\"MessageType\":\"KeepAlive\"}");
                    // Data 60 gives 30000 ms; a value below 10, such as 4, is raised to 10 and
                    // gives 5000 ms.
                    keepAliveMs = Math.max(10, msg.optInt("Data", 60)) * 500L;
                    main.removeCallbacks(keepAlive);
                    main.postDelayed(keepAlive, keepAliveMs);
                    break;
                case "SyncPlayCommand":
                case "SyncPlayGroupUpdate":
                    // Listeners get an empty object instead of null when Data is absent.
                    listener.onSyncPlay(type, data != null ? data : new JSONObject());
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Null becomes an empty parameter; characters such as spaces or "&" are form-encoded so they
     * cannot break the query string.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }
}
