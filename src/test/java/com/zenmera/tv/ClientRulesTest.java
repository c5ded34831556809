/*
 * Checks the request rules of DeviceProfile and Jellyfin without starting a player. It covers the
 * profile JSON built from faked decoders and from no decoders, HTTP statuses turned into exception
 * messages, and the auth header and default body sent with a call. Robolectric supplies the
 * platform's codec list. A stub server and MockWebServer answer the HTTP calls.
 */
package com.zenmera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenmera.tv.stub.JellyfinStub;

import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceProfile's and Jellyfin's rules, beside the player jobs that use them. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {

    @Test
    public void aConvertedCodecLeavesDirectPlayAndTheBitrateCapsBoth() throws Exception {
        // Registers fake avc and mp4a-latm decoders, so detect finds h264 and aac.
        PlayerActivityTest.decoders();
        JSONObject profile = DeviceProfile.detect(RuntimeEnvironment.getApplication())
                .toJson(8_000_000L, Set.of("AAC"));
        assertEquals(8_000_000L, profile.getLong("MaxStreamingBitrate"));
        assertEquals(8_000_000L, profile.getLong("MaxStaticBitrate"));
        // Index 0 is the first CONTAINERS group, the mp4 one.
        JSONObject mp4 = profile.getJSONArray("DirectPlayProfiles").getJSONObject(0);
        assertEquals("h264", mp4.getString("VideoCodec"));
        List<String> audio = List.of(mp4.getString("AudioCodec").split(","));
        assertFalse(audio.contains("aac"));
        // These come from the passthrough formats, which are added without any decoder, so they
        // stay in the list after aac is removed.
        assertTrue(audio.containsAll(List.of("ac3", "eac3", "dts", "truehd")));
    }

    @Test
    public void withoutDecodersNothingIsDirectPlayable() throws Exception {
        // No decoders are registered here, so the video set is empty and no direct-play entry is
        // written, even though passthrough audio is present.
        JSONObject profile = DeviceProfile.detect(RuntimeEnvironment.getApplication()).toJson(1L, Set.of());
        assertEquals(0, profile.getJSONArray("DirectPlayProfiles").length());
        JSONObject hls = profile.getJSONArray("TranscodingProfiles").getJSONObject(0);
        assertEquals("hls", hls.getString("Protocol"));
        JSONArray subtitles = profile.getJSONArray("SubtitleProfiles");
        // The Embed profiles come after the External ones, so the last entry must be Embed.
        assertEquals("Embed", subtitles.getJSONObject(subtitles.length() - 1).getString("Method"));
    }

    @Test
    public void refusalsSurfaceAsTheirStatus() throws Exception {
        try (JellyfinStub server = new JellyfinStub()) {
            // A wrong token makes the stub refuse the call with 401, which request turns into the
            // message "HTTP 401".
            Jellyfin wrong = Jellyfin.from(server.session("Alice", "tv-1").put("token", "nope"));
            expect("HTTP 401", () -> wrong.getJson("/Users/x/Items/orchard-movie"));
            Jellyfin alice = Jellyfin.from(server.session("Alice", "tv-1"));
            // Asks the stub to answer the next remote-search request with 403.
            server.failNext("/RemoteSearch/", 403, 1);
            expect("HTTP 403", () -> alice.getArray("/Items/orchard-movie/RemoteSearch/Subtitles/eng"));
        }
    }

    @Test
    public void requestsCarryTheTokenAndDeviceId() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // A 204 has no body, which postJson turns into an empty object.
            server.enqueue(new MockResponse().setResponseCode(204));
            server.start();
            Jellyfin jf = Jellyfin.from(new JSONObject().put("server", server.url("/").toString())
                    .put("token", "t0k").put("deviceId", "tv-9"));
            assertEquals(0, jf.postJson("/Sessions/Playing", null).length());
            RecordedRequest sent = server.takeRequest();
            assertEquals("/Sessions/Playing", sent.getPath());
            // A null body is still sent as "{}".
            assertEquals("{}", sent.getBody().readUtf8());
            assertTrue(sent.getHeader("Authorization").contains("DeviceId=\"tv-9\""));
            assertTrue(sent.getHeader("Authorization").contains("Token=\"t0k\""));
        }
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which catch (Exception) doesn't catch, so a call that returns
     * normally fails the test. A thrown exception must carry exactly the given message.
     */
    private static void expect(String message, Call call) {
        try {
            call.run();
            fail("no " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
