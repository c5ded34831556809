/*
 * Plays items from a stub server through PlayerActivity under Robolectric, with fake decoders that
 * emit blank frames and silence. The tests cover direct play and its fallbacks, progress reports,
 * controls and scrubbing, episodes and up next, skip buttons, idle prompts, subtitles, audio
 * conversion, quality, remote control over the server's socket, remote play and group watching.
 * Each test builds the player through open with the stub's session. Reports arrive asynchronously,
 * so tests wait on what the stub received through posted, untilPosted and reported. The helpers
 * read views by id and press keys or rows the way a viewer would.
 */
package com.zenmera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.zenmera.tv.stub.JellyfinStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The device id of the player's session, which the socket checks and the remote-control paths
     * address.
     */
    static final String TV = "tv-1";

    JellyfinStub jf;
    ActivityController<PlayerActivity> controller;
    PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub, which tearDown closes after destroying the player.
        jf = new JellyfinStub();
        PlayerActivity.noteInput();
        // The decoder cache is cleared so that the decoders added, or left out, by this test are
        // the ones seen.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the player before closing the stub it talks to.
        if (controller != null) controller.destroy();
        jf.close();
    }

    /** The device's part: an H.264 and an AAC decoder, which give out blank frames and silence. */
    static void decoders() {
        // First registers each type as a decoder in the codec list that detect and media3 both
        // query.
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            boolean video = mime.startsWith("video/");
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                    .newBuilder().setMediaFormat(video ? MediaFormat.createVideoFormat(mime, 1920, 1080)
                            : MediaFormat.createAudioFormat(mime, 48000, 2));
            if (video) caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake." + mime)
                    .setIsEncoder(false).setCapabilities(caps.build()).build());
        }
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            // Then gives each decoder of the same name a body with 256 KiB buffers: every call
            // consumes all of its input and writes 4096 zero bytes.
            ShadowMediaCodec.addDecoder("fake." + mime, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024,
                    (in, out) -> {
                        in.position(in.limit());
                        out.put(new byte[4096]);
                    }));
        }
        // Cleared again so that media3 reads the new list.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Starts the player the way MainActivity does: the page's args for playVideo. */
    PlayerActivity open(String itemId, Object... extra) throws Exception {
        // The stub's session fields plus itemId, title and subtitle, like the page's args.
        JSONObject args = jf.session("Alice", TV).put("itemId", itemId).put("title", "T").put("subtitle", "S");
        // extra holds key and value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < extra.length; i += 2) args.put((String) extra[i], extra[i + 1]);
        controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra(PlayerActivity.EXTRA_ARGS, args.toString())).setup();
        player = controller.get();
        return player;
    }

    static void until(BooleanSupplier done) throws Exception {
        // Fails with "timed out" when done is still false at idleUntil's 30_000 limit.
        assertTrue("timed out", OrchardStart.idleUntil(done, 30_000));
    }

    static void idle(long ms) {
        // Advances the main looper's clock without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The bodies the server received under this path, in order. */
    List<JSONObject> posted(String path) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String r : jf.received()) {
            // Each received line is "METHOD path[?query]", optionally followed by " {json}". For
            // example, "POST /Sessions/Playing {...}" matches the path "/Sessions/Playing", but
            // "POST /Sessions/Playing/Stopped" doesn't, because only a query may follow. The path
            // is used as a regex.
            String head = r.contains(" {") ? r.substring(0, r.indexOf(" {")) : r;
            if (head.matches("\\w+ " + path + "(\\?.*)?")) {
                // A line without a body counts as an empty object.
                out.add(r.contains(" {") ? new JSONObject(r.substring(r.indexOf(" {") + 1)) : new JSONObject());
            }
        }
        return out;
    }

    void untilPosted(String path, int count) throws Exception {
        until(() -> {
            try {
                return posted(path).size() >= count;
            } catch (Exception e) {
                // Wraps the checked exception, because a BooleanSupplier can't throw it.
                throw new AssertionError(e);
            }
        });
    }

    /** Waits until the title reports its start. */
    void playing() throws Exception {
        untilPosted("/Sessions/Playing", 1);
    }

    /** Waits until the last report under this path says key = value. */
    void reported(String path, String key, Object value) throws Exception {
        until(() -> {
            try {
                List<JSONObject> all = posted(path);
                // Compares as strings, so 4 matches "4". When the last report lacks the key,
                // toString throws, and the catch turns that into an AssertionError.
                return !all.isEmpty() && String.valueOf(value).equals(all.get(all.size() - 1).opt(key).toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    JSONObject last(String path) throws Exception {
        List<JSONObject> all = posted(path);
        // Throws when nothing was posted under the path.
        return all.get(all.size() - 1);
    }

    <T extends View> T view(int id) {
        return player.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    long position() {
        return ((PlayerView) view(R.id.player_view)).getPlayer().getCurrentPosition();
    }

    void press(int code) {
        key(code, 0, 0);
    }

    /** A key press; a held key comes as repeats with the time it has been held. */
    void key(int code, int repeat, long heldMs) {
        long now = SystemClock.uptimeMillis();
        // Down time is now minus heldMs, so the event reports how long the key has been held; each
        // call sends a down event and an up event.
        player.dispatchKeyEvent(new KeyEvent(now - heldMs, now, KeyEvent.ACTION_DOWN, code, repeat));
        player.dispatchKeyEvent(new KeyEvent(now - heldMs, now, KeyEvent.ACTION_UP, code, 0));
    }

    /** The side panel's rows, as the user sees them. */
    List<TextView> rows() {
        List<TextView> out = new ArrayList<>();
        ViewGroup items = view(R.id.side_items);
        // Assumes that every child of side_items is a TextView.
        for (int i = 0; i < items.getChildCount(); i++) out.add((TextView) items.getChildAt(i));
        return out;
    }

    void choose(String label) {
        for (TextView row : rows()) {
            // Matches by prefix and clicks the first match, so a label can select a row whose text
            // goes on to further lines.
            if (row.getText().toString().startsWith(label)) {
                assertTrue(label, row.performClick());
                return;
            }
        }
        throw new AssertionError("No row " + label + " in " + rows());
    }

    Intent result() {
        // The player must have finished with RESULT_OK; a failure is reported through the extras.
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        return shadowOf(player).getResultIntent();
    }

    // ------------------------------------------------------------------ P1

    @Test
    public void p1_playsAnItemDirectlyAndReportsItsProgress() throws Exception {
        decoders();
        // startTicks 40,000,000 is 4 s in ticks of 100 ns.
        open("orchard-movie", "startTicks", 40_000_000L);
        playing();
        JSONObject start = last("/Sessions/Playing");
        assertEquals("DirectPlay", start.getString("PlayMethod"));
        // The reported start may differ from the requested one by up to 0.2 s.
        assertEquals(40_000_000L, start.getLong("PositionTicks"), 2_000_000L);
        assertEquals("The Orchard", text(R.id.jj_title));
        assertEquals("2024  ·  PG", text(R.id.jj_subtitle));
        JSONObject asked = posted("/Items/orchard-movie/PlaybackInfo").get(0);
        // The start position goes to the server in the PlaybackInfo request.
        assertEquals(40_000_000L, asked.getLong("StartTimeTicks"));
        assertEquals("h264", asked.getJSONObject("DeviceProfile").getJSONArray("DirectPlayProfiles")
                .getJSONObject(0).getString("VideoCodec"));

        // The title plays to its end, and the stop report carries about 10 s, that is 100,000,000
        // ticks.
        until(player::isFinishing);
        untilPosted("/Sessions/Playing/Stopped", 1);
        assertEquals(100_000_000L, last("/Sessions/Playing/Stopped").getLong("PositionTicks"), 1_000_000L);
        assertTrue(jf.item("orchard-movie").getJSONObject("UserData").getBoolean("Played"));
        Intent result = result();
        assertEquals("orchard-movie", result.getStringExtra(PlayerActivity.RESULT_ITEM_ID));
        assertFalse(result.getBooleanExtra(PlayerActivity.RESULT_FAILED, true));
        assertFalse(result.getBooleanExtra(PlayerActivity.RESULT_IDLE, true));
    }

    @Test
    public void p1_withoutDecodersTheServersHlsRenditionPlays() throws Exception {
        // No decoders are registered, so the profile has no direct-play entry and the server's HLS
        // transcode plays.
        open("orchard-movie");
        playing();
        assertEquals("Transcode", last("/Sessions/Playing").getString("PlayMethod"));
        until(player::isFinishing);
        assertFalse(result().getBooleanExtra(PlayerActivity.RESULT_FAILED, true));
        untilPosted("/Sessions/Playing/Stopped", 1);
        // The ten-second tick reported the title while it played, between its start and its end.
        assertTrue(posted("/Sessions/Playing/Progress").stream().anyMatch(p -> !p.optBoolean("IsPaused")
                && p.optLong("PositionTicks") > 20_000_000L && p.optLong("PositionTicks") < 100_000_000L));
    }

    // ------------------------------------------------------------------ P2

    @Test
    public void p2_stepsDownWhenTheFileWontPlayAndFinallyFails() throws Exception {
        decoders();
        // Direct file requests fail with 404, so the player asks again without direct play and
        // gets DirectStream.
        jf.failNext("/Videos/orchard-movie/stream", 404, 100);
        open("orchard-movie");
        playing();
        assertEquals("DirectStream", last("/Sessions/Playing").getString("PlayMethod"));
        List<JSONObject> asked = posted("/Items/orchard-movie/PlaybackInfo");
        assertEquals(2, asked.size());
        assertFalse(asked.get(1).getBoolean("EnableDirectPlay"));
        // The second request turns off only direct play.
        assertFalse(asked.get(1).has("EnableDirectStream"));
        // Destroyed and cleared here, so that tearDown doesn't destroy this player a second time.
        controller.destroy();
        controller = null;

        // Now the HLS fails too, so the last request also disables direct stream and the player
        // gives up with RESULT_FAILED and a toast.
        jf.failNext("/hls/", 404, 1000);
        open("orchard-movie");
        until(player::isFinishing);
        asked = posted("/Items/orchard-movie/PlaybackInfo");
        assertFalse(asked.get(asked.size() - 1).getBoolean("EnableDirectStream"));
        assertTrue(result().getBooleanExtra(PlayerActivity.RESULT_FAILED, false));
        assertEquals("Opening it in the regular player…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void p2_reconnectsAfterPlaybackWorkedButOnlyTwicePerMinute() throws Exception {
        decoders();
        // The third segment arrives late and then fails, after playback has already worked.
        jf.delay("main3.ts", 3_000);
        jf.failNext("main3.ts", 500, 1000);
        // Capped below the file's rate, so the server transcodes.
        open("orchard-movie", "maxBitrate", 10_000_000L);
        playing();
        until(player::isFinishing);
        // The first stream and two reconnects, each a new session.
        assertEquals(3, posted("/Items/orchard-movie/PlaybackInfo").size());
        assertFalse(result().getBooleanExtra(PlayerActivity.RESULT_FAILED, true));
        // The player ends without a failure once it has used up its reconnects, and shows an error
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't play this video ("));
    }

    // ------------------------------------------------------------------ P3

    Player exo() {
        return ((PlayerView) view(R.id.player_view)).getPlayer();
    }

    @Test
    public void p3_controlsClockAndSeekButtons() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        // Past the intro and a second before the commercial, so no skip button holds the focus
        // even when a loaded machine lets the title run on. OK pauses only once it plays again.
        exo().seekTo(3_000);
        idle(600);
        until(exo()::isPlaying);
        ((PlayerView) view(R.id.player_view)).hideController();
        // With the controller hidden, OK toggles play, and the controller shows the clock, the
        // remaining time and the end time.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(exo().getPlayWhenReady());
        assertFalse(text(R.id.jj_clock).isEmpty());
        // The remaining time must lie between -0:00 and -0:10, since the title lasts about 10 s.
        assertTrue(text(R.id.jj_remaining).matches("-0:(0\\d|10)"));
        assertTrue(text(R.id.jj_ends).startsWith("Ends at "));

        exo().seekTo(9_000);
        view(R.id.jj_back).performClick();
        // Back from 9 s lands below 1 s, because the jump back stops at zero.
        assertTrue(position() < 1_000);
        exo().play();
        // Forward near the end runs past it, and the player finishes.
        view(R.id.jj_fwd).performClick();
        until(player::isFinishing);
    }

    @Test
    public void p3_keyScrubbingGrowsItsStepsShowsTheBadgeAndPreviews() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        // Between the commercial and the credits, so no skip button takes the keys.
        exo().seekTo(7_000);
        idle(600);
        assertFalse(shown(R.id.skip_button));
        ((PlayerView) view(R.id.player_view)).hideController();
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // With the controller hidden, a left press shows the seek badge at the 1× stage.
        assertTrue(shown(R.id.seek_badge));
        assertEquals("◀◀  1×   −0:07", text(R.id.seek_badge));
        // Held longer, the scrub moves in larger stages.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 1, 500);
        assertTrue(text(R.id.seek_badge), text(R.id.seek_badge).startsWith("▶▶  2×"));
        // Held for 0.5 s the stage is 2×, for 1.5 s it is 3× and for 3 s it is 4×, in either
        // direction.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, 5, 1_500);
        assertTrue(text(R.id.seek_badge), text(R.id.seek_badge).startsWith("▶▶  3×"));
        key(KeyEvent.KEYCODE_DPAD_LEFT, 9, 3_000);
        assertTrue(text(R.id.seek_badge), text(R.id.seek_badge).startsWith("◀◀  4×"));
        // A preview image appears while scrubbing.
        until(() -> ((android.widget.ImageView) view(R.id.jj_preview)).getDrawable() != null);
        // Committed a moment after the last release.
        idle(500);
        // A position below 0.5 s shows that the scrub to the left was applied.
        assertTrue(position() < 500);
    }

    // ------------------------------------------------------------------ P4

    @Test
    public void p4_aStreamedSeekOutsideTheBufferRestartsThere() throws Exception {
        decoders();
        // The delay on main2.ts keeps the buffered range short.
        jf.delay("main2.ts", 4_000);
        open("orchard-movie", "maxBitrate", 10_000_000L);
        playing();
        // 20,000,000 ticks is 2 s, which is already buffered, so no new PlaybackInfo request is
        // made.
        PlayerActivity.remote("{\"command\":\"Seek\",\"seekTicks\":20000000}");
        idle(500);
        assertEquals(1, posted("/Items/orchard-movie/PlaybackInfo").size());

        // 9.5 s lies beyond the buffer, so the player asks again with StartTimeTicks at that
        // point.
        PlayerActivity.remote("{\"command\":\"Seek\",\"seekTicks\":95000000}");
        untilPosted("/Items/orchard-movie/PlaybackInfo", 2);
        assertEquals(95_000_000L, last("/Items/orchard-movie/PlaybackInfo").getLong("StartTimeTicks"));
        // The old session reports its stop.
        untilPosted("/Sessions/Playing/Stopped", 1);
    }

    // ------------------------------------------------------------------ P5

    @Test
    public void p5_episodesPanelButtonsAndUpNext() throws Exception {
        decoders();
        open("lane-s1e1");
        playing();
        assertEquals("Orchard Lane", text(R.id.jj_title));
        assertEquals("S1 · E1 — Planting", text(R.id.jj_subtitle));
        // The first episode has no previous button but does have a next one.
        assertFalse(shown(R.id.jj_prev));
        assertTrue(shown(R.id.jj_next));
        view(R.id.jj_episodes).performClick();
        assertEquals("Season 1", text(R.id.side_title));
        // Season 1 holds two episodes in the stub.
        assertEquals(2, rows().size());
        choose("E2 · Blossom");
        untilPosted("/Sessions/Playing", 2);
        assertEquals("lane-s1e2", last("/Sessions/Playing").getString("ItemId"));
        assertTrue(shown(R.id.jj_prev));

        // The next episode crosses into season 2 and passes the missing one.
        until(() -> shown(R.id.up_next));
        assertEquals("S2 · E1 — Frost", text(R.id.up_next_title));
        // The countdown starts at 10 s, and 10 s of idle lets it run out.
        assertEquals("Up next in 10s", text(R.id.up_next_label));
        until(() -> shown(R.id.up_next_image));
        idle(10_000);
        untilPosted("/Sessions/Playing", 3);
        assertEquals("lane-s2e1", last("/Sessions/Playing").getString("ItemId"));
    }

    // ------------------------------------------------------------------ P6

    @Test
    public void p6_skipIntroSeeksToItsEnd() throws Exception {
        decoders();
        open("orchard-movie");
        // The skip button appears during the intro at the start of the title.
        until(() -> shown(R.id.skip_button));
        assertEquals("Skip Intro", text(R.id.skip_button));
        view(R.id.skip_button).performClick();
        // The intro ends at 3 s.
        assertTrue(position() >= 3_000);
        assertFalse(shown(R.id.skip_button));
    }

    @Test
    public void skipButtonLabelsFollowTheSegmentAndTheNextEpisode() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        // Each position seeks and waits 600 ms for the button to update, and "" means that it is
        // hidden; at 7 s no segment is active.
        assertEquals(List.of("Skip Intro", "Skip Commercial", "", "Skip Credits"), labelsAt(500, 4_500, 7_000, 8_500));
        // Not cleared to null, so tearDown destroys the second player instead.
        controller.destroy();

        open("lane-s1e1");
        untilPosted("/Sessions/Playing", 2);
        exo().pause();
        // On an episode, the last segment offers the next episode in place of Skip Credits.
        assertEquals(List.of("Skip Recap", "Skip Intro", "Skip Preview", "Next Episode"),
                labelsAt(500, 2_500, 5_500, 8_500));
        // Pressed at 8.5 s, the button moves playback to the next episode.
        view(R.id.skip_button).performClick();
        reported("/Sessions/Playing", "ItemId", "lane-s1e2");
    }

    List<String> labelsAt(long... positions) {
        List<String> out = new ArrayList<>();
        for (long p : positions) {
            exo().seekTo(p);
            idle(600);
            out.add(shown(R.id.skip_button) ? text(R.id.skip_button) : "");
        }
        return out;
    }

    // ------------------------------------------------------------------ P7

    @Test
    public void p7_twoTitlesWithoutInputAskAndTheCountdownEndsAsIdle() throws Exception {
        decoders();
        open("lane-s1e1");
        // Up next appears, then after its 10 s the second title starts without any input, which
        // brings up the still-watching prompt.
        until(() -> shown(R.id.up_next));
        idle(10_000);
        until(() -> shown(R.id.still_watching));
        assertEquals("Next: Orchard Lane · S2 · E1 — Frost", text(R.id.still_title));
        assertEquals("Stopping in 2:00 if there's no answer", text(R.id.still_countdown));
        // 125 s passes the two-minute countdown, so the player finishes as idle with the episode
        // it was playing.
        idle(125_000);
        Intent result = result();
        assertTrue(result.getBooleanExtra(PlayerActivity.RESULT_IDLE, false));
        assertEquals("lane-s1e2", result.getStringExtra(PlayerActivity.RESULT_ITEM_ID));
    }

    @Test
    public void p7_fourHoursWithoutInputPausesAndAsks() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        // lastInputAt is a private static field, set here to 4 h and 1 ms ago.
        java.lang.reflect.Field last = PlayerActivity.class.getDeclaredField("lastInputAt");
        last.setAccessible(true);
        last.setLong(null, SystemClock.elapsedRealtime() - 4L * 60 * 60 * 1000 - 1);
        // Within 600 ms the check runs, pauses playback and asks.
        idle(600);
        assertTrue(shown(R.id.still_watching));
        assertFalse(exo().getPlayWhenReady());
        view(R.id.still_continue).performClick();
        assertFalse(shown(R.id.still_watching));
        assertTrue(exo().getPlayWhenReady());
    }

    // ------------------------------------------------------------------ P8

    @Test
    public void p8_subtitlesChosenInPlaceAndTurnedOff() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        view(R.id.jj_subs).performClick();
        // Off is always the first row.
        assertEquals("Off", rows().get(0).getText().toString());
        choose("English - SRT - External");
        assertFalse(shown(R.id.side_panel));
        // Choosing a subtitle closes the panel, and the progress reports carry its stream index.
        reported("/Sessions/Playing/Progress", "SubtitleStreamIndex", 4);
        view(R.id.jj_subs).performClick();
        choose("English - Sounds");
        reported("/Sessions/Playing/Progress", "SubtitleStreamIndex", 3);
        view(R.id.jj_subs).performClick();
        choose("Off");
        reported("/Sessions/Playing/Progress", "SubtitleStreamIndex", -1);
        // Subtitle changes never ask the server for a new PlaybackInfo.
        assertEquals(1, posted("/Items/orchard-movie/PlaybackInfo").size());

        view(R.id.jj_subs).performClick();
        choose("Subtitle size");
        choose("Large");
        // Large is stored under subSize as 2.
        assertEquals(2, player.getSharedPreferences("jj_player", 0).getInt("subSize", 1));
    }

    @Test
    public void p8_subtitleTimingMakesAReTimedCopy() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        view(R.id.jj_subs).performClick();
        choose("English - SRT - External");
        view(R.id.jj_subs).performClick();
        choose("Subtitle timing");
        // Two steps of 0.5 s add up to 1.0 s later.
        choose("Show later · 0.5 s");
        choose("Show later · 0.5 s");
        assertEquals("Subtitle timing: 1.0 s later", text(R.id.side_title));
        // 1.3 s of looper time lets the delayed copy be written.
        idle(1_300);
        until(() -> "Subtitles 1.0 s later".equals(ShadowToast.getTextOfLatestToast()));
        java.io.File[] copies = new java.io.File(player.getCacheDir(), "subs").listFiles();
        assertEquals(1, copies.length);
        String shifted = new String(java.nio.file.Files.readAllBytes(copies[0].toPath()), "UTF-8");
        // The shifted copy holds a cue running from 1.5 s to 3.5 s.
        assertTrue(shifted.contains("00:00:01,500 --> 00:00:03,500"));
    }

    @Test
    public void p8_subtitleSearchAndDownloadThroughTheServer() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        view(R.id.jj_subs).performClick();
        choose("Search for subtitles");
        // The first search is refused with 403, which shows the permission message as the first
        // row.
        jf.failNext("/RemoteSearch/Subtitles/eng", 403, 1);
        choose("English");
        until(() -> rows().size() > 1);
        assertTrue(rows().get(0).getText().toString().startsWith("Your account isn't allowed to download subtitles."));
        choose("Back");
        choose("English");
        until(() -> rows().size() > 2);
        // Hash matches first, then the most downloaded.
        assertTrue(rows().get(0).getText().toString().startsWith("The Orchard 2024 1080p\n✓ Made for this file"));
        assertTrue(rows().get(1).getText().toString().contains("1.5k downloads"));
        choose("The Orchard 2024 1080p");
        untilPosted("/Items/orchard-movie/PlaybackInfo", 2);
        // A downloaded subtitle leads to a new PlaybackInfo request that selects it as stream 5.
        assertEquals(5, last("/Items/orchard-movie/PlaybackInfo").getInt("SubtitleStreamIndex"));
    }

    @Test
    public void shiftSrtMovesEveryTimestampNeverBelowZero() {
        // Line endings become "\n", and a one-digit hour and a dot before the milliseconds are
        // accepted: 1:02.500 minus 3 s gives 00:00:59,500. Text after the arrow and timestamps on
        // text lines stay as they are.
        assertEquals("1\n00:00:59,500 --> 00:01:00,000 X1:10\ntext 00:00:05,000\n\n",
                PlayerActivity.shiftSrt("1\r\n0:01:02.500 --> 00:01:03,000 X1:10\r\ntext 00:00:05,000\r\n", -3000));
        // Times are clamped at zero: 1 s minus 3 s gives 0, and 3.5 s minus 3 s gives 0.5 s.
        assertEquals("00:00:00,000 --> 00:00:00,500\n", PlayerActivity.shiftSrt("00:00:01,000 --> 00:00:03,500", -3000));
        // The shift carries into the hours: 09:59:59,900 plus 0.2 s gives 10:00:00,100.
        assertEquals("10:00:00,100 --> 10:00:00,200\n", PlayerActivity.shiftSrt("09:59:59,900 --> 10:00:00,000", 200));
    }

    // ------------------------------------------------------------------ P9

    @Test
    public void p9_aTrackTheTvCantPlayIsConvertedByTheServer() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        view(R.id.jj_audio).performClick();
        // Each audio row shows the track's name, then its codec and channels.
        assertEquals("Spanish - Dolby Digital - Stereo\nAC3 · stereo", rows().get(1).getText().toString());
        choose("Spanish - Dolby Digital - Stereo");
        reported("/Sessions/Playing/Progress", "AudioStreamIndex", 2);
        // The device has no AC-3 decoder: the server converts it, for this title only.
        untilPosted("/Items/orchard-movie/PlaybackInfo", 2);
        JSONObject asked = last("/Items/orchard-movie/PlaybackInfo");
        assertEquals(2, asked.getInt("AudioStreamIndex"));
        // AC3 is removed from the audio list for this request only, and the stored convertAudio
        // set stays empty.
        assertFalse(List.of(asked.getJSONObject("DeviceProfile").getJSONArray("DirectPlayProfiles").getJSONObject(0)
                .getString("AudioCodec").split(",")).contains("ac3"));
        untilPosted("/Sessions/Playing", 2);
        assertEquals("Transcode", last("/Sessions/Playing").getString("PlayMethod"));
        assertTrue(player.getSharedPreferences("jj_player", 0).getStringSet("convertAudio", java.util.Set.of()).isEmpty());
        // The old stream failing on that track is part of the switch: no reconnects, nothing logged.
        assertEquals("", player.getSharedPreferences("jj_player", 0).getString("problems", ""));
    }

    @Test
    public void p9_noSoundConvertAudioIsRememberedForTheCodec() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        view(R.id.jj_audio).performClick();
        // This row converts the current codec, aac, and stores it for later titles.
        choose("No sound? Convert audio");
        untilPosted("/Items/orchard-movie/PlaybackInfo", 2);
        assertEquals(java.util.Set.of("aac"),
                player.getSharedPreferences("jj_player", 0).getStringSet("convertAudio", null));
        assertFalse(List.of(last("/Items/orchard-movie/PlaybackInfo").getJSONObject("DeviceProfile")
                .getJSONArray("DirectPlayProfiles").getJSONObject(0).getString("AudioCodec").split(",")).contains("aac"));
    }

    // ------------------------------------------------------------------ P10, P11

    @Test
    public void p10_p11_qualityCapRestartsAndTheInfoPanelSaysWhy() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        view(R.id.jj_info).performClick();
        // The info panel names the playback method, the video details and the file's container and
        // bitrate.
        assertEquals("Playback\nDirect Play — the original file", rows().get(0).getText().toString());
        assertEquals("Video\nH264 · Constrained Baseline · 160×90 · SDR · 24 fps", rows().get(1).getText().toString());
        assertTrue(rows().stream().anyMatch(r -> r.getText().toString().startsWith("File\nMP4 · 25.0 Mbps")));
        choose("Close");

        view(R.id.jj_settings).performClick();
        choose("Quality");
        // Choosing a cap restarts playback with MaxStreamingBitrate at 20,000,000, which makes the
        // server transcode.
        choose("20 Mbps · 1080p");
        untilPosted("/Items/orchard-movie/PlaybackInfo", 2);
        assertEquals(20_000_000L, last("/Items/orchard-movie/PlaybackInfo").getLong("MaxStreamingBitrate"));
        untilPosted("/Sessions/Playing", 2);
        view(R.id.jj_info).performClick();
        assertEquals("Playback\nTranscoding — converted by the server", rows().get(0).getText().toString());
        // The info panel then gives the server's reason for transcoding.
        assertEquals("Why\nContainer Bitrate Exceeds Limit", rows().get(1).getText().toString());
    }

    @Test
    public void p10_speedSurroundFrameRateAndAutoplaySettings() throws Exception {
        decoders();
        open("lane-s1e1");
        playing();
        exo().pause();
        view(R.id.jj_settings).performClick();
        choose("Playback speed");
        choose("1.5×");
        assertEquals(1.5f, exo().getPlaybackParameters().speed, 0.001f);
        view(R.id.jj_settings).performClick();
        choose("Surround sound formats");
        // The trailing newline selects the row whose first line is exactly Dolby Digital, and not
        // a row that only begins with it.
        choose("Dolby Digital\n");
        assertTrue(player.getSharedPreferences("jj_player", 0).getStringSet("convertAudio", null).contains("ac3"));
        view(R.id.jj_settings).performClick();
        // Match the TV turns matchFrameRate off.
        choose("Match the TV");
        assertFalse(player.getSharedPreferences("jj_player", 0).getBoolean("matchFrameRate", true));
        choose("Play next episode automatically");
        // With autoplay off, no up-next prompt appears when the episode ends.
        assertTrue(rows().stream().anyMatch(r -> r.getText().toString().equals("Play next episode automatically\nOff")));
        ((PlayerView) view(R.id.player_view)).getPlayer().play();
        until(player::isFinishing);
        assertFalse(shown(R.id.up_next));
    }

    @Test
    public void autoQualityDropsAfterThreeStallsWithinTwoMinutes() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        // The first stall comes 121 s before the other three, outside the two-minute window, so
        // only the fourth stall makes three within two minutes and lowers the quality.
        idle(5_000);
        player.onPlaybackStateChanged(Player.STATE_BUFFERING);
        idle(121_000);
        player.onPlaybackStateChanged(Player.STATE_BUFFERING);
        player.onPlaybackStateChanged(Player.STATE_BUFFERING);
        assertEquals(1, posted("/Items/orchard-movie/PlaybackInfo").size());
        player.onPlaybackStateChanged(Player.STATE_BUFFERING);
        untilPosted("/Items/orchard-movie/PlaybackInfo", 2);
        // 25 Mbps proven: the first step below 80 % is 12 Mbps.
        assertEquals(12_000_000L, last("/Items/orchard-movie/PlaybackInfo").getLong("MaxStreamingBitrate"));
        assertEquals("Lowering the quality so it plays smoothly (12 Mbps)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theViewersOwnSeeksAreNotStalls() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        for (int i = 0; i < 3; i++) {
            // Back 10 s lands in the intro; each seek buffers at once, more than 4 s after the last.
            idle(4_100);
            view(R.id.jj_back).performClick();
            idle(4_100);
            until(() -> shown(R.id.skip_button));
            view(R.id.skip_button).performClick();
        }
        idle(1_000);
        // The viewer's own seeks never lower the quality and show no toast.
        assertEquals(1, posted("/Items/orchard-movie/PlaybackInfo").size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ P12, P13

    void control(String user, String deviceId, String pathAndQuery, String body) throws Exception {
        JSONObject session = jf.session(user, deviceId);
        // Posts as another client with that user's token and device id, without going through the
        // player.
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(jf.url() + pathAndQuery)
                .header("Authorization", "MediaBrowser Client=\"Web\", Device=\"Phone\", DeviceId=\"" + deviceId
                        + "\", Version=\"1.0\", Token=\"" + session.getString("token") + "\"")
                .post(okhttp3.RequestBody.create(body, okhttp3.MediaType.get("application/json"))).build()).execute();
        assertTrue(pathAndQuery + " " + r.code(), r.isSuccessful());
        r.close();
    }

    void fromRemote(String pathAndQuery, String body) throws Exception {
        control("Alice", "phone", pathAndQuery, body);
    }

    @Test
    public void p12_remoteControlThroughTheServersSocket() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        // The player connects its socket, posts its capabilities and sends a KeepAlive.
        until(() -> jf.connected(TV));
        untilPosted("/Sessions/Capabilities/Full", 1);
        assertTrue(jf.received().contains("SOCKET " + TV + " {\"MessageType\":\"KeepAlive\"}"));

        fromRemote("/Sessions/" + TV + "/Playing/Pause", "");
        until(() -> !exo().getPlayWhenReady());
        // 50,000,000 ticks is 5 s.
        fromRemote("/Sessions/" + TV + "/Playing/Seek?seekPositionTicks=50000000", "");
        until(() -> Math.abs(position() - 5_000) < 100);
        // Chapters start at 0, 4 and 7 s; past the last one a jump stops 2 s before the end.
        fromRemote("/Sessions/" + TV + "/Playing/NextTrack", "");
        until(() -> Math.abs(position() - 7_000) < 100);
        fromRemote("/Sessions/" + TV + "/Playing/NextTrack", "");
        until(() -> Math.abs(position() - 8_000) < 100);
        fromRemote("/Sessions/" + TV + "/Playing/PreviousTrack", "");
        until(() -> Math.abs(position() - 4_000) < 100);
        // The index arrives as a string and is reported as 4.
        fromRemote("/Sessions/" + TV + "/Command", "{\"Name\":\"SetSubtitleStreamIndex\",\"Arguments\":{\"Index\":\"4\"}}");
        reported("/Sessions/Playing/Progress", "SubtitleStreamIndex", 4);
        exo().seekTo(7_000);
        idle(600);
        ((PlayerView) view(R.id.player_view)).hideController();
        // MoveUp shows the controller, and Back hides it.
        fromRemote("/Sessions/" + TV + "/Command", "{\"Name\":\"MoveUp\"}");
        until(() -> ((PlayerView) view(R.id.player_view)).isControllerFullyVisible());
        fromRemote("/Sessions/" + TV + "/Command", "{\"Name\":\"Back\"}");
        until(() -> !((PlayerView) view(R.id.player_view)).isControllerFullyVisible());
        // Another user's commands are not for this TV.
        control("Bob", "bobs-phone", "/Sessions/" + TV + "/Playing/Stop", "");
        idle(300);
        assertFalse(player.isFinishing());
        // GoHome finishes the player.
        fromRemote("/Sessions/" + TV + "/Command", "{\"Name\":\"GoHome\"}");
        until(player::isFinishing);
    }

    @Test
    public void p12_theSocketReconnectsWithBackOff() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        exo().pause();
        until(() -> jf.connected(TV));
        // After the drop, the socket is still down after 1.5 s and comes back later, posting its
        // capabilities again.
        jf.dropSocket(TV);
        idle(1_500);
        assertFalse(jf.connected(TV));
        until(() -> jf.connected(TV));
        untilPosted("/Sessions/Capabilities/Full", 2);
        assertTrue(PlayerActivity.takesRemotePlay());
    }

    @Test
    public void aCommandFromBothTheSocketAndThePageCountsOnce() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        until(() -> jf.connected(TV));
        // The socket's pause counts once, so a copy from the page within 1.5 s is ignored.
        fromRemote("/Sessions/" + TV + "/Playing/PlayPause", "");
        until(() -> !exo().getPlayWhenReady());
        PlayerActivity.remote("{\"command\":\"PlayPause\",\"seekTicks\":0}");
        assertFalse(exo().getPlayWhenReady());
        // A third copy, or one after 1.5 s, is a new command.
        PlayerActivity.remote("{\"command\":\"PlayPause\",\"seekTicks\":0}");
        assertTrue(exo().getPlayWhenReady());
        idle(1_600);
        PlayerActivity.remote("{\"command\":\"PlayPause\",\"seekTicks\":0}");
        assertFalse(exo().getPlayWhenReady());
    }

    @Test
    public void p13_remotePlayReplacesAVideoAndHandsBackAnythingElse() throws Exception {
        decoders();
        open("orchard-movie");
        playing();
        until(() -> jf.connected(TV));
        // An episode replaces the video inside the player, while a song is handed back through the
        // result.
        fromRemote("/Sessions/" + TV + "/Playing?playCommand=PlayNow&itemIds=lane-s1e2", "");
        untilPosted("/Sessions/Playing", 2);
        assertEquals("lane-s1e2", last("/Sessions/Playing").getString("ItemId"));
        assertEquals("Orchard Lane", text(R.id.jj_title));

        fromRemote("/Sessions/" + TV + "/Playing?playCommand=PlayNow&itemIds=lane-song", "");
        until(player::isFinishing);
        // RESULT_PLAY holds the play request as JSON.
        JSONObject handed = new JSONObject(result().getStringExtra(PlayerActivity.RESULT_PLAY));
        assertEquals("lane-song", handed.getJSONArray("ItemIds").getString(0));
    }

    // ------------------------------------------------------------------ P14

    /** Alice's phone starts a group with a queue and invites the TV. */
    String invite(String... queue) throws Exception {
        fromRemote("/SyncPlay/New", "{\"GroupName\":\"Movie night\"}");
        // The group id comes from the first message that the stub sent to the phone.
        String group = jf.sentTo("phone").get(0).getJSONObject("Data").getString("GroupId");
        fromRemote("/SyncPlay/SetNewQueue", new JSONObject().put("PlayingQueue", new org.json.JSONArray(queue))
                .put("PlayingItemPosition", 0).put("StartPositionTicks", 0).toString());
        fromRemote("/Sessions/" + TV + "/Command", new JSONObject().put("Name", "DisplayContent")
                .put("Arguments", new JSONObject().put("ItemId", group).put("ItemType", "SyncPlayGroup")).toString());
        // The DisplayContent command makes the TV join the group and report that it is ready.
        untilPosted("/SyncPlay/Join", 1);
        untilPosted("/SyncPlay/Ready", 1);
        return group;
    }

    @Test
    public void p14_watchTogetherFollowsTheGroup() throws Exception {
        decoders();
        // The server's clock runs a minute ahead; the TV measures that.
        jf.clockAhead(60_000);
        open("lane-s1e1");
        until(() -> jf.connected(TV));
        invite("orchard-movie");
        assertTrue(ShadowToast.showedToast("Joined Watch Together"));
        reported("/Sessions/Playing", "ItemId", "orchard-movie");
        // Joining loads the group's item paused.
        assertFalse(exo().getPlayWhenReady());

        fromRemote("/SyncPlay/Unpause", "");
        ViewGroup content = player.findViewById(android.R.id.content);
        // The countdown view is added as the second child of the content view.
        until(() -> content.getChildCount() == 2 && content.getChildAt(1).getVisibility() == View.VISIBLE);
        long shownAt = SystemClock.elapsedRealtime();
        assertFalse(exo().getPlayWhenReady());
        // Three seconds of countdown from the group's time, less the real time that the message took;
        // a clock a minute off would wait a minute or not at all.
        until(() -> exo().getPlayWhenReady());
        long waited = SystemClock.elapsedRealtime() - shownAt;
        // The wait must fall between 0.5 s and 3 s after the countdown appears.
        assertTrue(String.valueOf(waited), waited > 500 && waited <= 3_000);

        fromRemote("/SyncPlay/Pause", "");
        until(() -> !exo().getPlayWhenReady());
        int ready = posted("/SyncPlay/Ready").size();
        // 70,000,000 ticks is 7 s, and after the seek the TV reports that it is ready again.
        fromRemote("/SyncPlay/Seek", "{\"PositionTicks\":70000000}");
        until(() -> Math.abs(position() - 7_000) < 100);
        untilPosted("/SyncPlay/Ready", ready + 1);
        idle(600);

        // The TV's own play asks the group.
        ((PlayerView) view(R.id.player_view)).hideController();
        // With the controller hidden, OK in a group posts an Unpause instead of playing at once.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        untilPosted("/SyncPlay/Unpause", 2);
        control("Bob", "bobs-phone", "/SyncPlay/Join", new JSONObject().put("GroupId",
                jf.sentTo("phone").get(0).getJSONObject("Data").getString("GroupId")).toString());
        until(() -> "Bob joined Watch Together".equals(ShadowToast.getTextOfLatestToast()));
        // 16 s of idle lets at least one Ping go out.
        idle(16_000);
        untilPosted("/SyncPlay/Ping", 1);
    }

    @Test
    public void p14_theQueueMovesOnAndPlayingElsewhereLeaves() throws Exception {
        decoders();
        open("orchard-movie");
        until(() -> jf.connected(TV));
        invite("orchard-movie", "lane-s1e1");
        // Skip Intro in a group asks the group to seek, and follows it.
        until(() -> shown(R.id.skip_button));
        view(R.id.skip_button).performClick();
        untilPosted("/SyncPlay/Seek", 1);
        until(() -> Math.abs(position() - 3_000) < 100);
        fromRemote("/SyncPlay/Unpause", "");
        // When the first item ends, the TV asks the group for the next item.
        untilPosted("/SyncPlay/NextItem", 1);
        reported("/Sessions/Playing", "ItemId", "lane-s1e1");

        // A PlayNow from outside makes the TV leave the group and play that item.
        fromRemote("/Sessions/" + TV + "/Playing?playCommand=PlayNow&itemIds=lane-s2e1", "");
        untilPosted("/SyncPlay/Leave", 1);
        reported("/Sessions/Playing", "ItemId", "lane-s2e1");
        assertEquals("GroupLeft", jf.sentTo(TV).get(jf.sentTo(TV).size() - 1).getJSONObject("Data").getString("Type"));
        assertTrue(exo().getPlayWhenReady());
    }

    @Test
    public void syncPlayTimesParseToTheMillisecond() throws Exception {
        // spParse is private and static, so it is invoked through reflection with a null receiver.
        java.lang.reflect.Method parse = PlayerActivity.class.getDeclaredMethod("spParse", String.class);
        parse.setAccessible(true);
        // A fraction of .5 gives 500 ms, seven digits are cut to 123 ms and no fraction gives 0.
        assertEquals(1_700_000_000_500L, parse.invoke(null, "2023-11-14T22:13:20.5Z"));
        assertEquals(1_700_000_000_123L, parse.invoke(null, "2023-11-14T22:13:20.1234567Z"));
        assertEquals(1_700_000_000_000L, parse.invoke(null, "2023-11-14T22:13:20Z"));
        // A value without a time part, and null, both give 0.
        assertEquals(0L, parse.invoke(null, "2023-11-14"));
        assertEquals(0L, parse.invoke(null, (Object) null));
    }
}
