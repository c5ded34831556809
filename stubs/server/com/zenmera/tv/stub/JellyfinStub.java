/*
 * Stand-in Jellyfin server for the player, its remote control and Watch Together, which can't be had
 * here. It serves only what the app calls, on okhttp's MockWebServer (HTTP and the WebSocket), and
 * computes every answer from the small library in stubs/jellyfin: library.json and its media files.
 * Control endpoints (remote control, Play, Watch Together) forward to the sessions' sockets as the
 * real server does; a session is named by its device id.
 */
package com.zenmera.tv.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JellyfinStub extends Dispatcher implements AutoCloseable {
    public static final File DATA = new File(System.getProperty("orchard.stubs", "stubs"), "jellyfin");
    private static final File MEDIA = new File(DATA, "media");
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC);

    private final MockWebServer server = new MockWebServer();
    private final JSONObject library;
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    /** Reports and other posts the app made: "POST /Sessions/Playing {…}", in order. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Every message sent to a session's socket, by device id, whether or not it was connected. */
    private final Map<String, List<JSONObject>> sent = new LinkedHashMap<>();
    private final Map<String, WebSocket> sockets = new LinkedHashMap<>();
    private final Map<String, String> sessionUser = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** Answers this status to the next requests whose path contains the key; tests set it. */
    private final Map<String, int[]> failures = new LinkedHashMap<>();
    /** How far the server's clock runs ahead of this machine's. */
    private volatile long clockAheadMs;
    /** Holds back the body of requests whose path contains the key, as a slow network would. */
    private final Map<String, Long> delays = new LinkedHashMap<>();

    private static final class Group {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String name;
        final List<String> members = new ArrayList<>();
        JSONArray playlist = new JSONArray();
        int playing = -1;
        boolean isPlaying;
        long positionTicks;
        long lastUpdate;
    }

    public JellyfinStub() throws Exception {
        library = new JSONObject(read(new File(DATA, "library.json")));
        JSONArray list = library.getJSONArray("Items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject file = library.getJSONObject("Files").optJSONObject(item.optString("File"));
            if (file != null) {
                item.put("Container", file.getString("Container"))
                        .put("RunTimeTicks", file.getLong("RunTimeTicks"))
                        .put("MediaStreams", new JSONArray(file.getJSONArray("MediaStreams").toString()));
                long bytes = new File(MEDIA, item.getString("File")).length();
                item.put("Size", bytes).put("Bitrate", file.getLong("Bitrate"));
                JSONObject trickplay = new JSONObject(file.getJSONObject("Trickplay").toString());
                item.put("Trickplay", new JSONObject().put(item.getString("Id"), trickplay));
            }
            item.put("UserData", new JSONObject().put("PlaybackPositionTicks", 0).put("Played", false)
                    .put("PlayCount", 0));
            items.put(item.getString("Id"), item);
        }
        server.setDispatcher(this);
        server.start();
    }

    /** The base URL, as the page hands it to the player ("server"). */
    public String url() {
        String u = server.url("/").toString();
        return u.substring(0, u.length() - 1);
    }

    /** The session args the page sends with playVideo: server, token, userId, deviceId. */
    public JSONObject session(String userName, String deviceId) throws Exception {
        JSONObject user = user(userName);
        return new JSONObject().put("server", url()).put("token", user.getString("Token"))
                .put("userId", user.getString("Id")).put("deviceId", deviceId);
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized List<JSONObject> sentTo(String deviceId) {
        return new ArrayList<>(sent.getOrDefault(deviceId, Collections.emptyList()));
    }

    public synchronized boolean connected(String deviceId) {
        return sockets.containsKey(deviceId);
    }

    public synchronized JSONObject item(String id) throws Exception {
        return new JSONObject(items.get(id).toString());
    }

    public synchronized void failNext(String pathPart, int status, int times) {
        failures.put(pathPart, new int[] {status, times});
    }

    public void clockAhead(long ms) {
        clockAheadMs = ms;
    }

    private long now() {
        return System.currentTimeMillis() + clockAheadMs;
    }

    public synchronized void delay(String pathPart, long ms) {
        delays.put(pathPart, ms);
    }

    /** Drops a session's socket from the server's side, as a lost connection. */
    public synchronized void dropSocket(String deviceId) {
        WebSocket s = sockets.remove(deviceId);
        if (s != null) ((okhttp3.internal.ws.RealWebSocket) s).failWebSocket(new java.io.IOException("dropped"), null);
    }

    @Override public void close() throws Exception {
        server.shutdown();
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            for (Map.Entry<String, Long> d : delays.entrySet()) {
                if (request.getPath().contains(d.getKey())) {
                    return answer(request).setBodyDelay(d.getValue(), java.util.concurrent.TimeUnit.MILLISECONDS);
                }
            }
            return answer(request);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        // Jellyfin has no injected failures; here the first matching key, compared without case,
        // answers before the token is checked, so even a request with no token gets the set
        // status.
        for (Map.Entry<String, int[]> f : failures.entrySet()) {
            if (!path.toLowerCase(Locale.US).contains(f.getKey().toLowerCase(Locale.US))) continue;
            if (--f.getValue()[1] <= 0) failures.remove(f.getKey());
            return new MockResponse().setResponseCode(f.getValue()[0]);
        }
        JSONObject user = caller(request);
        if (user == null) return new MockResponse().setResponseCode(401);
        String device = device(request);
        String body = request.getBody().readUtf8();
        JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
        Matcher m;

        if ((m = match("/socket", path)) != null) {
            sessionUser.put(device, user.getString("Id"));
            return new MockResponse().withWebSocketUpgrade(socketListener(device));
        }
        if ("POST".equals(method) && !path.startsWith("/Sessions/") || "DELETE".equals(method)
                || path.startsWith("/Sessions/Playing") || path.startsWith("/Sessions/Capabilities")) {
            received.add(method + " " + path + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery())
                    + (body.isEmpty() ? "" : " " + body));
        }
        // The user id in the path is ignored and each item has one UserData shared by all users,
        // whereas Jellyfin keeps play state per user.
        if ((m = match("/Users/([^/]+)/Items/([^/]+)", path)) != null) {
            JSONObject item = items.get(m.group(2));
            return item == null ? new MockResponse().setResponseCode(404) : json(200, item);
        }
        if ((m = match("/Shows/([^/]+)/Episodes", path)) != null) {
            List<JSONObject> eps = new ArrayList<>();
            for (JSONObject i : items.values()) {
                if ("Episode".equals(i.optString("Type")) && m.group(1).equals(i.optString("SeriesId"))) eps.add(i);
            }
            eps.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("ParentIndexNumber"))
                    .thenComparingInt(e -> e.optInt("IndexNumber")));
            return json(200, new JSONObject().put("Items", new JSONArray(eps)).put("TotalRecordCount", eps.size()));
        }
        if ((m = match("/MediaSegments/([^/]+)", path)) != null) {
            JSONObject item = items.get(m.group(1));
            JSONArray segs = item == null ? new JSONArray() : item.optJSONArray("MediaSegments");
            return json(200, new JSONObject().put("Items", segs == null ? new JSONArray() : segs));
        }
        if ((m = match("/Items/([^/]+)/PlaybackInfo", path)) != null) {
            return json(200, playbackInfo(items.get(m.group(1)), in, url.queryParameter("api_key")));
        }
        // Always labelled video/mp4 whatever the item's Container, and the request's query is
        // ignored; Jellyfin would serve the type that matches the file.
        if ((m = match("/Videos/([^/]+)/stream", path)) != null) {
            return file(new File(MEDIA, items.get(m.group(1)).getString("File")), "video/mp4",
                    request.getHeader("Range"));
        }
        // The item id and the playlist's query (audio, subtitle, start ticks) change nothing:
        // every item gets the same files under media/hls, where Jellyfin would transcode the item
        // as asked.
        if ((m = match("/Videos/([^/]+)/hls/([^/]+)", path)) != null) {
            String name = m.group(2);
            return file(new File(MEDIA, "hls/" + name),
                    name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "video/mp2t", null);
        }
        if ((m = match("/Videos/([^/]+)/([^/]+)/Subtitles/(\\d+)/0/Stream.srt", path)) != null) {
            JSONObject stream = streamAt(items.get(m.group(1)), Integer.parseInt(m.group(3)));
            return stream == null ? new MockResponse().setResponseCode(404)
                    : file(new File(MEDIA, stream.getString("File")), "application/x-subrip", null);
        }
        if ((m = match("/Videos/([^/]+)/Trickplay/(\\d+)/(\\d+).jpg", path)) != null) {
            JSONArray sheets = items.get(m.group(1)).getJSONObject("Trickplay").getJSONObject(m.group(1))
                    .getJSONObject(m.group(2)).getJSONArray("Sheets");
            int sheet = Integer.parseInt(m.group(3));
            return sheet >= sheets.length() ? new MockResponse().setResponseCode(404)
                    : file(new File(MEDIA, sheets.getString(sheet)), "image/jpeg", null);
        }
        // Any image type returns the item's one image as image/png, where Jellyfin serves the
        // image type that was requested.
        if ((m = match("/Items/([^/]+)/Images/([^/]+)", path)) != null) {
            JSONObject item = items.get(m.group(1));
            return item == null || !item.has("Image") ? new MockResponse().setResponseCode(404)
                    : file(new File(MEDIA, item.getString("Image")), "image/png", null);
        }
        if ("GET".equals(method) && (m = match("/Items/([^/]+)/RemoteSearch/Subtitles/([^/]+)", path)) != null) {
            JSONArray found = new JSONArray();
            JSONArray all = library.getJSONArray("RemoteSubtitles");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("Language").equals(m.group(2))) found.put(all.getJSONObject(i));
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(found.toString());
        }
        if ((m = match("/Items/([^/]+)/RemoteSearch/Subtitles/([^/]+)", path)) != null) {
            return downloadSubtitle(items.get(m.group(1)), m.group(2));
        }
        if (path.startsWith("/Sessions/Playing")) {
            noteProgress(path, in);
            return new MockResponse().setResponseCode(204);
        }
        // Both are answered with 204 and otherwise ignored; Jellyfin would stop the device's
        // transcode or store the posted capabilities.
        if (path.equals("/Videos/ActiveEncodings") || path.equals("/Sessions/Capabilities/Full")) {
            return new MockResponse().setResponseCode(204);
        }
        if ((m = match("/Sessions/([^/]+)/Playing/([^/]+)", path)) != null) {
            return forward(m.group(1), "Playstate", new JSONObject().put("Command", m.group(2))
                    .put("SeekPositionTicks", Long.parseLong(query(url, "seekPositionTicks", "0")))
                    .put("ControllingUserId", user.getString("Id")));
        }
        if ((m = match("/Sessions/([^/]+)/Command", path)) != null) {
            return forward(m.group(1), "GeneralCommand", in.put("ControllingUserId", user.getString("Id")));
        }
        if ((m = match("/Sessions/([^/]+)/Playing", path)) != null) {
            JSONArray ids = new JSONArray();
            for (String id : query(url, "itemIds", "").split(",")) if (!id.isEmpty()) ids.put(id);
            return forward(m.group(1), "Play", new JSONObject().put("ItemIds", ids)
                    .put("PlayCommand", query(url, "playCommand", "PlayNow"))
                    .put("StartPositionTicks", Long.parseLong(query(url, "startPositionTicks", "0")))
                    .put("StartIndex", Integer.parseInt(query(url, "startIndex", "0")))
                    .put("ControllingUserId", user.getString("Id")));
        }
        // Both stamps come from now(), which tests can push ahead with clockAhead, and they are
        // taken back to back with no processing time between them.
        if (match("/GetUtcTime", path) != null) {
            String now = ISO.format(Instant.ofEpochMilli(now()));
            return json(200, new JSONObject().put("RequestReceptionTime", now)
                    .put("ResponseTransmissionTime", ISO.format(Instant.ofEpochMilli(now()))));
        }
        if ((m = match("/SyncPlay/(\\w+)", path)) != null) {
            syncPlay(m.group(1), device, user, in);
            return new MockResponse().setResponseCode(204);
        }
        return new MockResponse().setResponseCode(404);
    }

    // ------------------------------------------------------------------ playback

    /**
     * One MediaSource for the file: direct play when allowed and the posted profile covers the
     * container and the codecs within the bitrate; direct stream likewise; otherwise the HLS
     * rendition, which stands for the server's transcoding, with the reasons.
     */
    private JSONObject playbackInfo(JSONObject item, JSONObject in, String apiKey) throws Exception {
        JSONObject file = library.getJSONObject("Files").getJSONObject(item.getString("File"));
        JSONArray streams = item.getJSONArray("MediaStreams");
        int audio = in.has("AudioStreamIndex") ? in.getInt("AudioStreamIndex") : file.getInt("DefaultAudioStreamIndex");
        String videoCodec = "", audioCodec = "";
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.getJSONObject(i);
            if ("Video".equals(s.getString("Type"))) videoCodec = s.getString("Codec");
            if (s.getInt("Index") == audio) audioCodec = s.getString("Codec");
        }
        JSONObject profile = in.optJSONObject("DeviceProfile");
        boolean container = false, video = false, sound = false;
        JSONArray direct = profile == null ? new JSONArray() : profile.optJSONArray("DirectPlayProfiles");
        for (int i = 0; direct != null && i < direct.length(); i++) {
            JSONObject p = direct.getJSONObject(i);
            if (!"Video".equals(p.optString("Type"))) continue;
            boolean c = listed(p.optString("Container"), item.getString("Container"));
            boolean v = listed(p.optString("VideoCodec"), videoCodec);
            boolean a = listed(p.optString("AudioCodec"), audioCodec);
            container |= c;
            video |= v;
            sound |= a;
            if (c && v && a) break;
        }
        long max = in.optLong("MaxStreamingBitrate", Long.MAX_VALUE);
        boolean bitrate = item.getLong("Bitrate") <= max;
        List<String> reasons = new ArrayList<>();
        if (!container) reasons.add("ContainerNotSupported");
        if (!video) reasons.add("VideoCodecNotSupported");
        if (!sound) reasons.add("AudioCodecNotSupported");
        if (!bitrate) reasons.add("ContainerBitrateExceedsLimit");
        boolean directPlay = in.optBoolean("EnableDirectPlay", true) && reasons.isEmpty();
        boolean directStream = in.optBoolean("EnableDirectStream", true) && video && sound && bitrate;

        String playSession = UUID.randomUUID().toString().replace("-", "");
        int subtitle = in.has("SubtitleStreamIndex") ? in.getInt("SubtitleStreamIndex") : -1;
        JSONArray outStreams = new JSONArray(streams.toString());
        for (int i = 0; i < outStreams.length(); i++) {
            JSONObject s = outStreams.getJSONObject(i);
            if (!"Subtitle".equals(s.getString("Type"))) continue;
            s.remove("File");
            // Subtitles are only ever Embed or External here; Jellyfin can also answer Encode,
            // burning a subtitle into a transcode, or Hls.
            if (!s.optBoolean("IsExternal") && directPlay) {
                s.put("DeliveryMethod", "Embed");
            } else {
                s.put("DeliveryMethod", "External").put("DeliveryUrl", "/Videos/" + item.getString("Id") + "/"
                        + item.getString("Id") + "/Subtitles/" + s.getInt("Index") + "/0/Stream.srt?api_key=" + apiKey);
            }
        }
        // SupportsTranscoding is always true here, whatever the request's EnableTranscoding or the
        // user's policy, both of which Jellyfin weighs.
        JSONObject source = new JSONObject()
                .put("Id", item.getString("Id"))
                .put("Container", item.getString("Container"))
                .put("Size", item.getLong("Size"))
                .put("Bitrate", item.getLong("Bitrate"))
                .put("RunTimeTicks", item.getLong("RunTimeTicks"))
                .put("MediaStreams", outStreams)
                .put("DefaultAudioStreamIndex", audio)
                .put("DefaultSubtitleStreamIndex", subtitle)
                .put("SupportsDirectPlay", directPlay)
                .put("SupportsDirectStream", directStream)
                .put("SupportsTranscoding", true);
        if (!directPlay) {
            source.put("TranscodingSubProtocol", "hls").put("TranscodingContainer", "ts")
                    .put("TranscodingUrl", "/Videos/" + item.getString("Id") + "/hls/main.m3u8?MediaSourceId="
                            + item.getString("Id") + "&PlaySessionId=" + playSession + "&AudioStreamIndex=" + audio
                            + "&SubtitleStreamIndex=" + subtitle + "&StartTimeTicks=" + in.optLong("StartTimeTicks")
                            + "&api_key=" + apiKey
                            + (directStream ? "" : "&TranscodeReasons=" + String.join(",", reasons)));
        }
        return new JSONObject().put("MediaSources", new JSONArray().put(source)).put("PlaySessionId", playSession);
    }

    private static boolean listed(String list, String value) {
        if (list.isEmpty()) return true;
        for (String v : list.split(",")) if (v.trim().equalsIgnoreCase(value)) return true;
        return false;
    }

    /** Reports keep the item's resume position; a stop past 90 % marks it played. */
    private void noteProgress(String path, JSONObject in) throws Exception {
        JSONObject item = items.get(in.optString("ItemId"));
        if (item == null) return;
        JSONObject data = item.getJSONObject("UserData");
        long position = in.optLong("PositionTicks");
        // Every reported position is kept, even one near the start; Jellyfin by default drops a
        // resume point in the first few percent of the runtime.
        data.put("PlaybackPositionTicks", position).put("LastPlayedDate", ISO.format(Instant.now()));
        if (path.endsWith("/Stopped") && position >= item.optLong("RunTimeTicks") * 9 / 10) {
            data.put("Played", true).put("PlaybackPositionTicks", 0).put("PlayCount", data.optInt("PlayCount") + 1);
        }
    }

    /** Adds the chosen remote subtitle to the item as a new external stream. */
    private MockResponse downloadSubtitle(JSONObject item, String subtitleId) throws Exception {
        JSONArray all = library.getJSONArray("RemoteSubtitles");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (!r.getString("Id").equals(subtitleId)) continue;
            JSONArray streams = item.getJSONArray("MediaStreams");
            int index = 0;
            for (int s = 0; s < streams.length(); s++) index = Math.max(index, streams.getJSONObject(s).getInt("Index") + 1);
            streams.put(new JSONObject().put("Index", index).put("Type", "Subtitle").put("Codec", "subrip")
                    .put("Language", r.getString("Language")).put("IsTextSubtitleStream", true)
                    .put("IsExternal", true).put("DisplayTitle", r.getString("Name")).put("File", r.getString("File")));
            return new MockResponse().setResponseCode(204);
        }
        return new MockResponse().setResponseCode(404);
    }

    // ------------------------------------------------------------------ sessions

    private WebSocketListener socketListener(String device) {
        return new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                synchronized (JellyfinStub.this) {
                    sockets.put(device, socket);
                }
                socket.send("{\"MessageType\":\"ForceKeepAlive\",\"Data\":60}");
            }
            @Override public void onMessage(WebSocket socket, String text) {
                // Incoming socket messages are only recorded, so a client's KeepAlive gets no
                // reply, where Jellyfin answers it with a KeepAlive of its own.
                received.add("SOCKET " + device + " " + text);
            }
            @Override public void onClosing(WebSocket socket, int code, String reason) {
                closed(device, socket);
                socket.close(1000, null);
            }
            @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
                closed(device, socket);
            }
        };
    }

    private synchronized void closed(String device, WebSocket socket) {
        if (sockets.get(device) == socket) sockets.remove(device);
    }

    private MockResponse forward(String device, String type, JSONObject data) throws Exception {
        if (!sessionUser.containsKey(device)) return new MockResponse().setResponseCode(404);
        send(device, new JSONObject().put("MessageType", type).put("Data", data));
        return new MockResponse().setResponseCode(204);
    }

    private void send(String device, JSONObject message) {
        sent.computeIfAbsent(device, d -> new ArrayList<>()).add(message);
        WebSocket socket = sockets.get(device);
        if (socket != null) socket.send(message.toString());
    }

    // ------------------------------------------------------------------ Watch Together

    private void syncPlay(String action, String device, JSONObject user, JSONObject in) throws Exception {
        Group group = null;
        for (Group g : groups.values()) if (g.members.contains(device)) group = g;
        switch (action) {
            case "New":
                if (group != null) leave(group, device, user);
                group = new Group();
                group.lastUpdate = now();
                group.name = in.optString("GroupName", user.getString("Name") + "'s group");
                groups.put(group.id, group);
                join(group, device, user);
                return;
            case "Join":
                Group wanted = groups.get(in.optString("GroupId"));
                if (wanted == null) {
                    send(device, update(in.optString("GroupId"), "GroupDoesNotExist", ""));
                } else if (!wanted.members.contains(device)) {
                    if (group != null) leave(group, device, user);
                    join(wanted, device, user);
                }
                return;
            default:
                break;
        }
        if (group == null) {
            send(device, update("", "NotInGroup", ""));
            return;
        }
        long now = now();
        switch (action) {
            case "Leave":
                leave(group, device, user);
                break;
            case "SetNewQueue": {
                group.playlist = new JSONArray();
                JSONArray queue = in.optJSONArray("PlayingQueue");
                for (int i = 0; queue != null && i < queue.length(); i++) {
                    group.playlist.put(new JSONObject().put("ItemId", queue.getString(i))
                            .put("PlaylistItemId", UUID.randomUUID().toString().replace("-", "")));
                }
                group.playing = in.optInt("PlayingItemPosition", 0);
                group.positionTicks = in.optLong("StartPositionTicks");
                group.isPlaying = false;
                group.lastUpdate = now;
                for (String m : group.members) send(m, playQueue(group, "NewPlaylist"));
                break;
            }
            case "NextItem":
                if (group.playing >= 0 && group.playing + 1 < group.playlist.length()
                        && group.playlist.getJSONObject(group.playing).getString("PlaylistItemId")
                                .equals(in.optString("PlaylistItemId"))) {
                    group.playing++;
                    group.positionTicks = 0;
                    group.lastUpdate = now;
                    for (String m : group.members) send(m, playQueue(group, "NextItem"));
                }
                break;
            case "Pause":
            case "Unpause":
            case "Seek":
                // Because Ready is not acted on, a Seek leaves the group paused and goes to the
                // members at once, where Jellyfin holds the group waiting until its members report
                // ready.
                group.positionTicks = "Seek".equals(action) ? in.optLong("PositionTicks") : position(group, now);
                group.isPlaying = "Unpause".equals(action);
                group.lastUpdate = now;
                for (String m : group.members) {
                    send(m, new JSONObject().put("MessageType", "SyncPlayCommand").put("Data", new JSONObject()
                            .put("GroupId", group.id).put("Command", action).put("When", ISO.format(Instant.ofEpochMilli(now)))
                            .put("EmittedAt", ISO.format(Instant.ofEpochMilli(now)))
                            .put("PositionTicks", group.positionTicks).put("PlaylistItemId", playingEntry(group))));
                }
                break;
            default:
                // Ready and Ping are only recorded.
                break;
        }
    }

    private long position(Group group, long now) {
        return group.positionTicks + (group.isPlaying ? (now - group.lastUpdate) * 10_000L : 0);
    }

    private String playingEntry(Group group) {
        JSONObject entry = group.playlist.optJSONObject(group.playing);
        return entry == null ? "" : entry.optString("PlaylistItemId");
    }

    private void join(Group group, String device, JSONObject user) throws Exception {
        for (String m : group.members) send(m, update(group.id, "UserJoined", user.getString("Name")));
        group.members.add(device);
        send(device, update(group.id, "GroupJoined", new JSONObject().put("GroupId", group.id)
                .put("GroupName", group.name).put("State", group.isPlaying ? "Playing" : "Paused")));
        if (group.playing >= 0) send(device, playQueue(group, "NewPlaylist"));
    }

    private void leave(Group group, String device, JSONObject user) throws Exception {
        group.members.remove(device);
        send(device, update(group.id, "GroupLeft", group.id));
        for (String m : group.members) send(m, update(group.id, "UserLeft", user.getString("Name")));
        if (group.members.isEmpty()) groups.remove(group.id);
    }

    private JSONObject playQueue(Group group, String reason) throws Exception {
        return update(group.id, "PlayQueue", new JSONObject().put("Reason", reason)
                .put("LastUpdate", ISO.format(Instant.ofEpochMilli(group.lastUpdate)))
                .put("Playlist", new JSONArray(group.playlist.toString())).put("PlayingItemIndex", group.playing)
                .put("StartPositionTicks", group.positionTicks).put("IsPlaying", group.isPlaying)
                .put("ShuffleMode", "Sorted").put("RepeatMode", "RepeatNone"));
    }

    private static JSONObject update(String groupId, String type, Object data) throws Exception {
        return new JSONObject().put("MessageType", "SyncPlayGroupUpdate")
                .put("Data", new JSONObject().put("GroupId", groupId).put("Type", type).put("Data", data));
    }

    // ------------------------------------------------------------------ helpers

    /** The user whose token the request carries: the Authorization header, api_key or ApiKey. */
    private JSONObject caller(RecordedRequest request) throws Exception {
        String token = header(request.getHeader("Authorization"), "Token");
        HttpUrl url = request.getRequestUrl();
        if (token.isEmpty()) token = query(url, "api_key", query(url, "ApiKey", ""));
        JSONArray users = library.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            if (!token.isEmpty() && users.getJSONObject(i).getString("Token").equals(token)) return users.getJSONObject(i);
        }
        return null;
    }

    private static String device(RecordedRequest request) {
        String device = header(request.getHeader("Authorization"), "DeviceId");
        return device.isEmpty() ? query(request.getRequestUrl(), "deviceId", "") : device;
    }

    private static String header(String authorization, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
        return m.find() ? m.group(1) : "";
    }

    private static String query(HttpUrl url, String name, String fallback) {
        for (String n : url.queryParameterNames()) {
            if (n.equalsIgnoreCase(name)) return url.queryParameter(n);
        }
        return fallback;
    }

    private JSONObject user(String name) throws Exception {
        JSONArray users = library.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("Name").equals(name)) return users.getJSONObject(i);
        }
        throw new IllegalArgumentException("No user " + name);
    }

    private static JSONObject streamAt(JSONObject item, int index) {
        JSONArray streams = item == null ? new JSONArray() : item.optJSONArray("MediaStreams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            if (streams.optJSONObject(i).optInt("Index") == index) return streams.optJSONObject(i);
        }
        return null;
    }

    private static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(path);
        return m.matches() ? m : null;
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    /** The file, or the byte range that the player asks for. */
    private static MockResponse file(File f, String type, String range) throws Exception {
        byte[] data = Files.readAllBytes(f.toPath());
        // A suffix range such as bytes=-500 doesn't match, so the whole file is sent with 200,
        // where HTTP range handling would send only the last 500 bytes.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        MockResponse r = new MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes");
        if (!m.matches()) return r.setBody(new Buffer().write(data));
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
        if (from >= data.length) return new MockResponse().setResponseCode(416);
        return r.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length)
                .setBody(new Buffer().write(data, from, to - from + 1));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
