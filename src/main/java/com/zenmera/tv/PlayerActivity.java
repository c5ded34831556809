/*
 * Plays one server-hosted video at a time full-screen on a TV with media3's ExoPlayer, and reports
 * start, progress and stop to the server. onCreate parses the JSON argument string, builds the
 * player, wires the controller, then calls startItem. startItem fetches the item, its media
 * segments and its series episodes on the single-thread io executor, and then calls play on the
 * main thread. Changing tracks, quality or audio conversion goes through restartStream, which asks
 * the server for a new stream. Background results are compared with loadToken and restartGen, so
 * answers for an older title or an older restart are dropped. Key handling passes through
 * dispatchKeyEvent, which gives the keys to an open side panel or prompt, and Watch Together turns
 * the controller's play, pause and seek into group requests that come back as timed commands.
 */
package com.zenmera.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.media3.ui.TimeBar;

import io.github.peerless2012.ass.media.AssHandlerConfig;
import io.github.peerless2012.ass.media.kt.AssPlayerKt;
import io.github.peerless2012.ass.media.type.AssRenderType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native playback via media3, with segment skipping, side panels for tracks
 * and settings, and Watch Together (SyncPlay).
 */
public class PlayerActivity extends Activity implements Player.Listener {

    /**
     * Intent extra holding the JSON argument string that onCreate parses; if parsing throws, the
     * activity finishes before anything is built.
     */
    static final String EXTRA_ARGS = "args";
    /**
     * Result extras written by finishPlayback: the item id, whether it failed before anything
     * played, and whether it ended because nobody answered the still-watching prompt.
     */
    static final String RESULT_ITEM_ID = "itemId";
    static final String RESULT_FAILED = "failed";
    static final String RESULT_IDLE = "idle";
    /**
     * Carries the raw JSON of a remote play request for an item type this player does not show, so
     * the caller can act on it.
     */
    static final String RESULT_PLAY = "remotePlay";

    /** The player on screen, if any. */
    private static PlayerActivity current;
    /**
     * A player that has started finishing counts as closed, even though current keeps pointing at
     * it until onDestroy clears it.
     */
    static boolean isOpen() { return current != null && !current.finishing; }

    /** True while the open player's socket is connected and can take play requests. */
    static boolean takesRemotePlay() {
        // Both the activity and its socket must be alive; a finishing player reports false even if
        // the socket has not closed yet.
        return current != null && !current.finishing
                && current.remoteSocket != null
                && current.remoteSocket.isOpen();
    }

    /**
     * Used twice: as the PlayerView controller timeout and as the delay of autoHideControls, which
     * can postpone hiding while a panel or scrub is active.
     */
    private static final long CONTROLS_HIDE_MS = 6000;
    /**
     * Server positions are in ticks; 10,000 ticks make one millisecond, so 90 s is 900,000,000
     * ticks.
     */
    private static final long TICKS_PER_MS = 10000L;
    /**
     * Seconds on the up-next card before the next episode starts on its own; countdownTick counts
     * this down once a second.
     */
    private static final int UP_NEXT_SECONDS = 10;
    /** No input this long while playing → ask "still watching?". */
    private static final long STILL_AFTER_MS = 4L * 60 * 60 * 1000L;
    /**
     * Seconds the still-watching prompt waits; 120 is shown as "2:00" through clockText before
     * goIdle closes the player.
     */
    private static final int STILL_TIMEOUT_SECONDS = 120;
    /** Countdown before a Watch Together unpause starts playing. */
    private static final long SP_COUNTDOWN_MS = 3000L;
    /**
     * Static so the count carries over from one player instance to the next; ended titles add one,
     * noteInput resets it, and reaching STILL_AFTER_TITLES brings up the prompt.
     */
    private static int titlesWithoutInput;
    /**
     * Static, and set when the class loads, so the four-hour no-input check in uiTick measures
     * from class load until the first key or remote command.
     */
    private static long lastInputAt = SystemClock.elapsedRealtime();

    /** Any key or remote command calls this. */
    static void noteInput() {
        // Resets both the title count and the input clock, which postpones both the after-titles
        // prompt and the long-idle prompt.
        titlesWithoutInput = 0;
        lastInputAt = SystemClock.elapsedRealtime();
    }

    /**
     * Parallel to QUALITY_LABELS. Index 0 is Auto and means no chosen cap; the later entries fall
     * in value, and noteStall relies on that order to find the first step below a rate.
     */
    private static final long[] QUALITY_BITRATES =
            {0, 40000000, 20000000, 12000000, 8000000, 4000000, 2000000};
    private static final String[] QUALITY_LABELS =
            {"Auto", "40 Mbps · 4K", "20 Mbps · 1080p", "12 Mbps · 1080p",
                    "8 Mbps · 720p", "4 Mbps · 720p", "2 Mbps · 480p"};
    /**
     * Offered in the speed panel; a speed is shown as checked when it is within 0.01 of the
     * current one.
     */
    private static final float[] SPEEDS =
            {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
    /**
     * Multipliers for the subtitle text size; the chosen index is stored in prefs as "subSize",
     * default 1 (Normal).
     */
    private static final float[] SUB_SIZES = {0.8f, 1.0f, 1.25f, 1.5f};
    private static final String[] SUB_SIZE_LABELS =
            {"Small", "Normal", "Large", "Extra large"};

    /** Codec name → label, for the passthrough settings. */
    static final String[][] PASSTHROUGH_FORMATS = {
            {"dts", "DTS"},
            {"truehd", "Dolby TrueHD / Atmos"},
            {"eac3", "Dolby Digital Plus"},
            {"ac3", "Dolby Digital"},
    };

    /** Subtitle languages offered for Open Subtitles search. */
    private static final String[][] SUBTITLE_LANGS = {
            {"eng", "English"}, {"spa", "Spanish"}, {"fre", "French"},
            {"ger", "German"}, {"ita", "Italian"}, {"por", "Portuguese"},
            {"dut", "Dutch"}, {"swe", "Swedish"}, {"pol", "Polish"},
            {"rus", "Russian"}, {"jpn", "Japanese"}, {"kor", "Korean"},
            {"chi", "Chinese"}, {"ara", "Arabic"}};

    /** The control-button row inside the controller. */
    private ImageButton btnPrev, btnNext, btnBack, btnFwd, btnEpisodes,
            btnSubs, btnAudio, btnSettings, btnInfo;
    /** Clock and times inside the controller. */
    private TextView clock, ends, remaining;
    /**
     * The skip button, the still-watching buttons and the up-next buttons; applyAccent gives all
     * five the same accent tint.
     */
    private Button skip, stillContinue, stillStop, upNextPlay, upNextCancel;
    /** Shows the direction, speed and distance of a key scrub. */
    private TextView seekBadge;
    /**
     * Overlays that take over keys while visible: the side panel, the up-next card and the
     * still-watching prompt.
     */
    private View sidePanel, upNext, stillPanel;
    private ImageView preview, upNextImage;
    private LinearLayout sideItems;
    private ScrollView sideScroll;
    private TextView upNextLabel, upNextTitle, sideTitle, stillTitle,
            stillCountdown, ctlTitle, ctlSubtitle;

    /**
     * Set to null by finishPlayback after release, which is why many methods check it before use.
     */
    private ExoPlayer player;
    private PlayerView view;
    private DefaultTimeBar timeBar;
    private SharedPreferences prefs;
    /**
     * Detected once, on the io thread, the first time startItem runs; playbackInfo turns it into
     * the DeviceProfile sent to the server.
     */
    private DeviceProfile profile;

    private Jellyfin jf;
    /**
     * A single thread, so server calls run in the order they were submitted; finishPlayback shuts
     * it down, and report, reportStopped and spRequest check isShutdown before submitting.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from io so that image downloads never wait behind server calls; stopped with
     * shutdownNow on finish.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    /**
     * Every UI change and every timer runs through this handler; finishPlayback clears all its
     * callbacks at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds up to eight trickplay sheets keyed "width/sheet"; startItem empties it because sheets
     * belong to one title.
     */
    private final LruCache<String, Bitmap> tileCache = new LruCache<>(8);

    // current session
    private String itemId = "";
    /**
     * Ids of the current media source and play session from the last PlaybackInfo answer; reports
     * and encoding deletes use them.
     */
    private String mediaSourceId = "";
    private String playSessionId = "";
    /**
     * DirectPlay, DirectStream or Transcode; it decides the URL form, whether tracks are switched
     * in place or by restart, and whether seeks may restart the stream.
     */
    private String playMethod = "DirectPlay";
    /**
     * Item details from startItem, including Trickplay and Chapters, used for titles, trickplay,
     * chapter jumps and the problem log.
     */
    private JSONObject item = new JSONObject();
    private JSONObject mediaSource = new JSONObject();
    /**
     * The server's stream Index of the chosen audio, not its position in the list; -1 means none
     * chosen.
     */
    private int audioIndex = -1;
    private int subtitleIndex = -1; // -1 = off
    /**
     * Reset whenever a new media item is set, so onTracksChanged applies the audio and subtitle
     * choice once per load.
     */
    private boolean tracksApplied;
    /**
     * True between the "/Sessions/Playing" report and the stop report; reportStopped clears it, so
     * a stop is sent at most once per start.
     */
    private boolean reportedStart;
    /**
     * Once true for this activity, errors try to reconnect, buffering may count as a stall, and
     * fail shows its own message instead of handing over.
     */
    private boolean everPlayed;
    /** Set when playback ended because nobody answered "still watching?". */
    private boolean idle;
    /** Which prompt is up: "next", "end" or "resume". */
    private String stillMode = "";
    /**
     * Media segments for the current title, read by updateSkip twice a second.
     */
    private JSONArray segments = new JSONArray();
    /** What the skip button does: "seek:<ms>" or "next:<ms>". */
    private String skipAction = "";
    /**
     * Episodes of the current series with a positive season number that are not missing or
     * virtual, in season and episode order.
     */
    private List<JSONObject> episodes = new ArrayList<>();
    /**
     * The neighbours of the current episode in episodes, and the trickplay entry chosen by
     * loadTrickplay; null when there is none.
     */
    private JSONObject nextEpisode, prevEpisode, trickplay;
    /**
     * How far playback has stepped down: 0 allows direct play, 1 turns it off, 2 also turns off
     * direct stream; restartStream and onPlayerError pass it as the PlaybackInfo level.
     */
    private int fallback;
    /** Bumped for every new title; stale background results are dropped. */
    private int loadToken;
    /** Bumped for every stream restart. */
    private int restartGen;
    /** A remote play request for something this player can't show. */
    private String pendingPlay;

    // Quality: the chosen cap, plus an automatic one when playback keeps
    // stopping to load.
    private long maxBitrate = 120000000;
    /**
     * Index into QUALITY_BITRATES and QUALITY_LABELS; 0 is Auto.
     */
    private int qualityChoice = 0;
    private long autoCap; // 0 = none
    /**
     * Starts from the argument "autoplayNext"; the settings toggle changes it for this activity
     * only, without saving it.
     */
    private boolean autoplayNext = true;

    /**
     * Default accent and text-on-accent colours, replaced by the "accent" and "accentInk"
     * arguments when they parse.
     */
    private int accent = 0xFFFF9E3D;
    private int accentInk = 0xFF2B1400;
    /**
     * Times (elapsed realtime) of recent buffering episodes, oldest first; noteStall drops those
     * older than two minutes.
     */
    private final ArrayDeque<Long> stalls = new ArrayDeque<>();

    /**
     * Sets up one player instance: arguments, socket, ExoPlayer, controller wiring and timers,
     * then starts the requested title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One player at a time: an older instance still registered is finished, with its stop
        // reported, before this one takes its place.
        if (current != null && current != this) {
            current.finishPlayback();
        }
        current = this;
        setContentView(R.layout.activity_player);
        // Keeps the TV from dimming or sleeping while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        JSONObject cfg;
        // A missing or malformed argument string leaves nothing to play, so the activity closes at
        // once.
        try { cfg = new JSONObject(getIntent().getStringExtra(EXTRA_ARGS)); }
        catch (Exception e) { finish(); return; }

        jf = Jellyfin.from(cfg);
        // Stores the problem log, subtitle size, frame-rate matching choice and the codecs to
        // convert.
        prefs = getSharedPreferences("jj_player", MODE_PRIVATE);

        // Socket commands go through firstCopy so a command that also arrives from the page runs
        // once; SyncPlay messages and play requests go to their own handlers.
        remoteSocket = new RemoteSocket(jf, new RemoteSocket.Listener() {
            public void onCommand(JSONObject msg) {
                if (firstCopy("socket", msg.toString())) onRemote(msg.toString());
            }
            public void onSyncPlay(String type, JSONObject data) {
                onSyncPlayMessage(type, data);
            }
            public void onPlay(JSONObject data) { onRemotePlay(data); }
        });
        remoteSocket.start();

        autoplayNext = cfg.optBoolean("autoplayNext", true);
        // Starting inside a Watch Together group: the clock offset is measured on io before the
        // title's details are even fetched, and play leaves the player paused until the group
        // unpauses.
        JSONObject sp = cfg.optJSONObject("syncPlay");
        if (sp != null) {
            spActive = true;
            spGroupId = sp.optString("groupId");
            spPlaylistItemId = sp.optString("playlistItemId");
            io.execute(this::spSyncClock);
        }
        // Only a positive cap replaces the default ceiling of 120,000,000.
        long cap = cfg.optLong("maxBitrate", 0);
        if (cap > 0) maxBitrate = cap;
        // A colour string that fails to parse keeps the default accent.
        try { accent = Color.parseColor(cfg.optString("accent", "#FF9E3D")); } catch (Exception ignored) {}
        try { accentInk = Color.parseColor(cfg.optString("accentInk", "#2B1400")); } catch (Exception ignored) {}

        view = findViewById(R.id.player_view);
        skip = findViewById(R.id.skip_button);
        seekBadge = findViewById(R.id.seek_badge);
        stillPanel = findViewById(R.id.still_watching);
        stillTitle = findViewById(R.id.still_title);
        stillCountdown = findViewById(R.id.still_countdown);
        stillContinue = findViewById(R.id.still_continue);
        stillStop = findViewById(R.id.still_stop);
        upNext = findViewById(R.id.up_next);
        upNextImage = findViewById(R.id.up_next_image);
        upNextLabel = findViewById(R.id.up_next_label);
        upNextTitle = findViewById(R.id.up_next_title);
        upNextPlay = findViewById(R.id.up_next_play);
        upNextCancel = findViewById(R.id.up_next_cancel);
        sidePanel = findViewById(R.id.side_panel);
        sideTitle = findViewById(R.id.side_title);
        sideItems = findViewById(R.id.side_items);
        sideScroll = findViewById(R.id.side_scroll);
        // These live INSIDE the controller, so they're requested from it.
        ctlTitle = view.findViewById(R.id.jj_title);
        ctlSubtitle = view.findViewById(R.id.jj_subtitle);
        clock = view.findViewById(R.id.jj_clock);
        ends = view.findViewById(R.id.jj_ends);
        remaining = view.findViewById(R.id.jj_remaining);
        preview = view.findViewById(R.id.jj_preview);

        btnPrev = view.findViewById(R.id.jj_prev);
        btnNext = view.findViewById(R.id.jj_next);
        btnBack = view.findViewById(R.id.jj_back);
        btnFwd = view.findViewById(R.id.jj_fwd);
        btnEpisodes = view.findViewById(R.id.jj_episodes);
        btnSubs = view.findViewById(R.id.jj_subs);
        btnAudio = view.findViewById(R.id.jj_audio);
        btnSettings = view.findViewById(R.id.jj_settings);
        btnInfo = view.findViewById(R.id.jj_info);
        timeBar = view.findViewById(androidx.media3.ui.R.id.exo_progress);

        // Shows the caller's titles at once; showTitles replaces them when the item details
        // arrive.
        ctlTitle.setText(cfg.optString("title"));
        ctlSubtitle.setText(cfg.optString("subtitle"));

        // Every media request, including subtitles and segments, carries the server headers;
        // cross-protocol redirects are followed and slow servers get 15 s to connect and 30 s per
        // read.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("ZenmeRaTV/1.0")
                .setDefaultRequestProperties(jf.headers())
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(30000);

        // Fall back to other decoders instead of failing, and use extension
        // renderers when present.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        // Buffer 50–150 s, start after 2.5 s, resume after 5 s, up to 192 MB.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50_000, 150_000, 2_500, 5_000)
                .setTargetBufferBytes(192 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        // The back and forward buttons jump 10 s and 30 s; syncAwarePlayer uses the same distances
        // for group seeks. Audio focus is handled, and playback pauses when the audio output
        // becomes noisy.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(30_000)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                .setHandleAudioBecomingNoisy(true);
        // ASS/SSA subtitles through libass when it is available; a plain
        // player otherwise.
        try {
            player = AssPlayerKt.buildWithAssSupport(
                    builder, this,
                    AssRenderType.OVERLAY_CANVAS,
                    new AssHandlerConfig(),
                    view.getSubtitleView(),
                    new DefaultDataSource.Factory(this, http),
                    new DefaultExtractorsFactory(),
                    renderers);
        } catch (Throwable t) {
            // Catching Throwable lets errors as well as exceptions from the ASS setup fall through
            // to this player, built with the same HTTP source and renderers but no ASS overlay.
            player = builder.setRenderersFactory(renderers)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            new DefaultDataSource.Factory(this, http),
                            new DefaultExtractorsFactory()))
                    .build();
        }
        // The listener is on the real player so state, track and error callbacks see playback as
        // it is; the controller uses the wrapping uiPlayer.
        player.addListener(this);
        // In Watch Together the wrapper turns the controller's play, pause and seeks into group
        // requests.
        uiPlayer = syncAwarePlayer(player);
        view.setPlayer(uiPlayer);
        view.setControllerShowTimeoutMs((int) CONTROLS_HIDE_MS);
        // Each time the controller appears, the clock is refreshed, focus lands on a control and
        // our own hide timer restarts; when it hides, the trickplay preview and seek badge go with
        // it.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) v -> {
            if (v == View.VISIBLE) {
                updateClock();
                focusControls();
                scheduleControlsHide();
            } else {
                main.removeCallbacks(autoHideControls);
                preview.setVisibility(View.GONE);
                seekBadge.setVisibility(View.GONE);
            }
        });
        applySubtitleStyle();
        applyAccent();

        // The viewer's own seeks count as jumps, so their buffering isn't taken for a stall.
        btnBack.setOnClickListener(v -> { lastJumpAt = SystemClock.elapsedRealtime(); uiPlayer.seekBack(); showPreviewBriefly(); });
        btnFwd.setOnClickListener(v -> { lastJumpAt = SystemClock.elapsedRealtime(); uiPlayer.seekForward(); showPreviewBriefly(); });
        // Both handlers pass a possibly null episode; playEpisode then finishes playback, though
        // findNeighbours hides the buttons in that case.
        btnPrev.setOnClickListener(v -> playEpisode(prevEpisode));
        btnNext.setOnClickListener(v -> playEpisode(nextEpisode));
        btnEpisodes.setOnClickListener(v -> openEpisodesPanel());
        btnSubs.setOnClickListener(v -> openSubtitlePanel());
        btnAudio.setOnClickListener(v -> openAudioPanel());
        btnSettings.setOnClickListener(v -> openSettingsPanel());
        btnInfo.setOnClickListener(v -> openInfoPanel());

        // Default arrow step of 10 s; scrubKey replaces it on each key press with the step for
        // that press.
        timeBar.setKeyTimeIncrement(10_000);
        timeBar.addListener(new TimeBar.OnScrubListener() {
            // Remembers where the scrub began and how far was buffered, because by onScrubStop the
            // player has moved and maybeRestartAt needs the starting values.
            @Override public void onScrubStart(TimeBar bar, long position) {
                if (player != null) {
                    scrubFrom = player.getCurrentPosition();
                    scrubBuffered = player.getBufferedPosition();
                }
                showPreview(position);
                showSeekBadge(position);
            }
            @Override public void onScrubMove(TimeBar bar, long position) {
                showPreview(position);
                showSeekBadge(position);
            }
            // The preview and badge linger briefly after the scrub ends. scrubFrom is cleared
            // before the early return, so autoHideControls and showSeekBadge stop treating a scrub
            // as running.
            @Override public void onScrubStop(TimeBar bar, long position, boolean canceled) {
                main.postDelayed(hidePreview, 600);
                main.removeCallbacks(hideSeekBadge);
                main.postDelayed(hideSeekBadge, 700);
                long from = scrubFrom;
                long buffered = scrubBuffered;
                scrubFrom = C.TIME_UNSET;
                if (canceled || from == C.TIME_UNSET) return;
                maybeRestartAt(position, from, buffered);
            }
        });

        skip.setOnClickListener(v -> onSkip());
        upNextPlay.setOnClickListener(v -> playNextEpisode());
        upNextCancel.setOnClickListener(v -> finishPlayback());
        stillContinue.setOnClickListener(v -> keepWatching());
        // For "next" and "end" prompts the stop was already reported when the title ended, so only
        // the "resume" prompt asks finishPlayback to report it.
        stillStop.setOnClickListener(v -> {
            hideStillWatching();
            finishPlayback(!"next".equals(stillMode) && !"end".equals(stillMode));
        });

        // Starts the requested title from the given tick position, 0 when the argument has none.
        startItem(cfg.optString("itemId"), cfg.optLong("startTicks", 0));
        // Progress is reported every 10 s while playing; uiTick refreshes the clock, skip button
        // and idle check every 500 ms.
        main.postDelayed(progressTick, 10000);
        main.postDelayed(uiTick, 500);
    }

    // ---------------------------------------------------------------- start

    private void startItem(String id, long startTicks) {
        // The token marks this load; a later startItem bumps loadToken, so the answers of this one
        // are dropped.
        final int token = ++loadToken;
        // Subtitle timing belongs to one title, so the offset and the shifted file are forgotten.
        subOffsetMs = 0; shiftedFile = null; shiftedFor = -1;
        tracksApplied = false;
        itemId = id;
        reportedStart = false;
        fallback = 0;
        triedAudioConvert = false;
        tempConvert = "";
        segments = new JSONArray();
        trickplay = null;
        tileCache.evictAll();
        hideSkip();
        hideUpNext();
        // Focus is not returned because the controller is about to show another title.
        closePanel(false);

        io.execute(() -> {
            try {
                // DeviceProfile.detect runs off the main thread, once per activity.
                if (profile == null) profile = DeviceProfile.detect(this);
                JSONObject detail = jf.getJson("/Users/" + jf.userId + "/Items/" + id
                        + "?Fields=Trickplay,Overview,Chapters");
                // Level 0 and track indexes -1 let the server pick direct play and its default
                // tracks.
                JSONObject info = playbackInfo(id, startTicks, 0, -1, -1);
                JSONArray segs = new JSONArray();
                // Segments and episodes are optional: if fetching them fails the title still
                // plays, just without skip buttons or episode navigation.
                try { segs = Jellyfin.array(jf.getJson("/MediaSegments/" + id), "Items"); }
                catch (Exception ignored) {}
                List<JSONObject> eps = new ArrayList<>();
                try { eps = seriesEpisodes(detail); } catch (Exception ignored) {}
                final JSONArray fSegs = segs;
                final List<JSONObject> fEps = eps;
                // Details, segments and episodes are applied together on main, so findNeighbours
                // and showTitles see the same item as play.
                main.post(() -> {
                    if (token != loadToken || finishing) return;
                    item = detail;
                    segments = fSegs;
                    episodes = fEps;
                    findNeighbours();
                    showTitles();
                    play(info, startTicks, -1, -1);
                });
            } catch (Exception e) {
                // Any failure of the details or PlaybackInfo calls ends this player, unless a
                // newer title has already started.
                main.post(() -> { if (token == loadToken) fail("Couldn't start this video."); });
            }
        });
    }

    /** The stream ceiling: the chosen quality within the overall cap, and in
     *  Auto any automatic lowering. */
    private long effectiveBitrate() {
        // Example: quality 2 (20 Mbps) under the default 120 Mbps cap gives 20,000,000; a chosen
        // step above the cap is held to the cap; Auto gives the cap, lowered further by autoCap
        // when set.
        long b = QUALITY_BITRATES[qualityChoice] > 0
                ? Math.min(QUALITY_BITRATES[qualityChoice], maxBitrate) : maxBitrate;
        if (qualityChoice == 0 && autoCap > 0) b = Math.min(b, autoCap);
        return b;
    }

    /** A buffering episode. Three within two minutes lower the Auto quality
     *  to the first step clearly below the current rate, and restart. */
    private void noteStall() {
        // Buffering during a restart is expected and not counted.
        if (restarting) return;
        long now = SystemClock.elapsedRealtime();
        // Buffering right after a seek or a stream start is not a stall.
        if (now - lastJumpAt < 4000) return;
        // Example: stalls at 0 s, 50 s and 110 s are all within 120 s of the last, so the third
        // triggers; a stall at 130 s after ones at 0 s and 50 s drops the first and leaves two.
        stalls.addLast(now);
        while (!stalls.isEmpty() && now - stalls.peekFirst() > 120_000) stalls.removeFirst();
        if (stalls.size() < 3) return;
        // Cleared so that the next lowering needs three fresh stalls.
        stalls.clear();

        // The rate to go below is the earlier automatic cap, else the file's bitrate, else the
        // current ceiling. Example: a 15,000,000 file gives a limit of 12,000,000; 12 Mbps is not
        // below it, so 8 Mbps is chosen.
        long proven = autoCap > 0 ? autoCap
                : mediaSource.optLong("Bitrate", 0);
        if (proven <= 0) proven = effectiveBitrate();
        long next = 0;
        for (int i = 1; i < QUALITY_BITRATES.length; i++) {
            if (QUALITY_BITRATES[i] < proven * 0.8) { next = QUALITY_BITRATES[i]; break; }
        }
        // Nothing lower exists once the proven rate is 2.5 Mbps or less, since 2 Mbps is not below
        // 80 % of it; quality then stays as it is.
        if (next == 0) return;
        autoCap = next;
        noteProblem("kept stopping to load; quality lowered to " + next / 1_000_000 + " Mbps");
        // A subtitle index of -1 is sent as -2 so the restarted stream keeps subtitles off instead
        // of taking the server's default.
        restartStream(audioIndex, subtitleIndex < 0 ? -2 : subtitleIndex,
                "Lowering the quality so it plays smoothly (" + next / 1_000_000 + " Mbps)");
    }

    /** Switch the display to a mode at the same resolution whose refresh rate
     *  is a whole multiple of the video's frame rate (the lowest such mode).
     *  Off via {@code matchFrameRate} in jj_player. */
    private void matchFrameRate() {
        // The "matchFrameRate" preference defaults to on; the settings panel toggles it.
        if (!prefs.getBoolean("matchFrameRate", true)) return;
        JSONArray streams = streams();
        double fps = 0;
        // The frame rate comes from the first video stream in the server's list; RealFrameRate is
        // used when present, AverageFrameRate otherwise.
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s != null && "Video".equals(s.optString("Type"))) {
                fps = s.optDouble("RealFrameRate", s.optDouble("AverageFrameRate", 0));
                break;
            }
        }
        // Zero, from a missing rate, and rates outside 10–120 fps leave the display alone.
        if (fps < 10 || fps > 120) return;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode best = null;
            for (Display.Mode m : display.getSupportedModes()) {
                // Only modes with the same physical resolution as the current one are candidates.
                if (m.getPhysicalWidth() != current.getPhysicalWidth()
                        || m.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                double rate = m.getRefreshRate();
                // Example at 23.976 fps: 47.952 Hz is 2 × 23.976 and is kept; 59.94 Hz rounds to 3
                // multiples, 71.928 Hz, which is far off, so it is skipped. The tolerance is 0.05
                // % of the mode's rate.
                double multiples = Math.round(rate / fps);
                if (multiples < 1 || Math.abs(rate - multiples * fps) > rate * 0.0005) continue;
                // Among qualifying modes the lowest refresh rate wins.
                if (best == null || rate < best.getRefreshRate()) best = m;
            }
            // Nothing is changed when the best mode is already the current one.
            if (best != null && best.getModeId() != current.getModeId()) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // The window asks for the mode; the switch happens when the window attributes are
                // applied.
                attrs.preferredDisplayModeId = best.getModeId();
                getWindow().setAttributes(attrs);
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Builds the PlaybackInfo request. level 1 turns off direct play and 2 also direct stream; aid
     * and sid of -1 send nothing and leave the choice to the server, while sid -2 is sent as -1,
     * naming no subtitle stream.
     */
    private JSONObject playbackInfo(String id, long startTicks, int level,
                                    int aid, int sid) throws Exception {
        // The same ceiling goes to the server and into our device profile.
        long ceiling = effectiveBitrate();
        JSONObject body = new JSONObject()
                .put("UserId", jf.userId)
                .put("DeviceProfile", profile.toJson(ceiling, convertSet()))
                .put("MaxStreamingBitrate", ceiling)
                .put("StartTimeTicks", startTicks)
                .put("IsPlayback", true)
                .put("AutoOpenLiveStream", true);
        if (aid >= 0) body.put("AudioStreamIndex", aid);
        if (sid >= 0) body.put("SubtitleStreamIndex", sid);
        else if (sid == -2) body.put("SubtitleStreamIndex", -1);
        if (level >= 1) body.put("EnableDirectPlay", false);
        if (level >= 2) body.put("EnableDirectStream", false);
        // Returns the server's answer unchanged; play reads its first media source.
        return jf.postJson("/Items/" + id + "/PlaybackInfo?userId=" + jf.userId, body);
    }

    /** All playable episodes of an episode's series, for the episodes panel
     *  and next/prev. Empty if this isn't an episode. */
    private List<JSONObject> seriesEpisodes(JSONObject detail) throws Exception {
        // Returns an empty list when the item is not an episode or has no series id.
        List<JSONObject> out = new ArrayList<>();
        String series = detail.optString("SeriesId");
        if (!"Episode".equals(detail.optString("Type")) || series.isEmpty()) return out;
        JSONArray eps = Jellyfin.array(jf.getJson("/Shows/" + series + "/Episodes?userId=" + jf.userId
                + "&SortBy=ParentIndexNumber,IndexNumber&SortOrder=Ascending&Fields=UserData"), "Items");
        for (int i = 0; i < eps.length(); i++) {
            JSONObject ep = eps.optJSONObject(i);
            // Episodes without a positive season number are left out, as are missing or virtual
            // ones, so next and previous land on playable files.
            if (ep == null || ep.optInt("ParentIndexNumber", 0) <= 0) continue;
            if (ep.optBoolean("IsMissing") || "Virtual".equals(ep.optString("LocationType"))) continue;
            out.add(ep);
        }
        return out;
    }

    /**
     * Finds the current episode in the list and its neighbours by position, then shows or hides
     * the previous, next and episodes buttons to match.
     */
    private void findNeighbours() {
        nextEpisode = null; prevEpisode = null;
        for (int i = 0; i < episodes.size(); i++) {
            if (itemId.equals(episodes.get(i).optString("Id"))) {
                if (i > 0) prevEpisode = episodes.get(i - 1);
                if (i < episodes.size() - 1) nextEpisode = episodes.get(i + 1);
            }
        }
        // The episodes button needs both an episode item and a non-empty list.
        boolean series = "Episode".equals(item.optString("Type"));
        btnPrev.setVisibility(prevEpisode != null ? View.VISIBLE : View.GONE);
        btnNext.setVisibility(nextEpisode != null ? View.VISIBLE : View.GONE);
        btnEpisodes.setVisibility(series && !episodes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Episodes show the series name over the season and episode label; other items show their name
     * over the year and rating, leaving out whichever is missing.
     */
    private void showTitles() {
        if ("Episode".equals(item.optString("Type"))) {
            ctlTitle.setText(item.optString("SeriesName"));
            ctlSubtitle.setText(episodeLabel(item));
        } else {
            ctlTitle.setText(item.optString("Name"));
            int year = item.optInt("ProductionYear", 0);
            String rating = item.optString("OfficialRating");
            ctlSubtitle.setText(join("  ·  ",
                    year > 0 ? String.valueOf(year) : "", rating));
        }
    }

    /**
     * Example: season 2, episode 5, name "Pilot" gives "S2 · E5 — Pilot"; without
     * ParentIndexNumber only the name is returned.
     */
    private static String episodeLabel(JSONObject ep) {
        String s = ep.has("ParentIndexNumber")
                ? "S" + ep.optInt("ParentIndexNumber") + " · E" + ep.optInt("IndexNumber") : "";
        String name = ep.optString("Name");
        return s.isEmpty() ? name : s + " — " + name;
    }

    /**
     * Skips null and empty parts, so no separator is doubled; example: ("HEVC", "", "5.1") with "
     * · " gives "HEVC · 5.1".
     */
    private static String join(String sep, String... parts) {
        StringBuilder b = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (b.length() > 0) b.append(sep);
            b.append(p);
        }
        return b.toString();
    }

    /**
     * URL-encodes as UTF-8; null becomes an empty string, and an encoding failure also gives an
     * empty string.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8.name()); }
        catch (Exception e) { return ""; }
    }

    // ---------------------------------------------------------------- play

    /** @param sid subtitle stream index, -1 for the default, -2 for off. */
    private void play(JSONObject info, long startTicks, int aid, int sid) {
        // Only the first media source is used; none means the server offers nothing playable.
        JSONArray sources = Jellyfin.array(info, "MediaSources");
        if (sources.length() == 0) { fail("This video isn't available to play."); return; }
        // A new stream is being set, so errors from here on count again.
        restarting = false;
        mediaSource = sources.optJSONObject(0);
        playSessionId = info.optString("PlaySessionId");
        mediaSourceId = mediaSource.optString("Id");

        // An explicit audio index wins; otherwise the source's default, or -1.
        audioIndex = aid >= 0 ? aid : mediaSource.optInt("DefaultAudioStreamIndex", -1);
        // Example: sid -2 turns subtitles off (-1); sid 3 selects stream 3; sid -1 takes
        // DefaultSubtitleStreamIndex, which may itself be -1.
        subtitleIndex = (sid == -2) ? -1
                : (sid >= 0 ? sid : mediaSource.optInt("DefaultSubtitleStreamIndex", -1));
        tracksApplied = false;

        // Needs mediaSourceId, set just above, to pick this source's trickplay entry.
        loadTrickplay();

        String path;
        MediaItem.Builder builder = new MediaItem.Builder();
        // The static file URL is used when the server allows direct play or sent no transcoding
        // URL; otherwise its HLS transcoding URL is played.
        if (mediaSource.optBoolean("SupportsDirectPlay") || mediaSource.optString("TranscodingUrl").isEmpty()) {
            playMethod = "DirectPlay";
            // The key goes in the query string because this URL is played as is, with the server
            // headers added by the HTTP data source.
            path = "/Videos/" + itemId + "/stream?static=true&mediaSourceId=" + enc(mediaSourceId)
                    + "&PlaySessionId=" + enc(playSessionId) + "&DeviceId=" + enc(jf.deviceId)
                    + "&api_key=" + enc(jf.token);
            builder.setUri(jf.url(path));
        } else {
            playMethod = mediaSource.optBoolean("SupportsDirectStream") ? "DirectStream" : "Transcode";
            builder.setUri(jf.url(mediaSource.optString("TranscodingUrl")))
                    .setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // External subtitles, and a shifted copy when one was made for the chosen stream, are
        // side-loaded with the media item.
        builder.setSubtitleConfigurations(subtitleConfigs());

        matchFrameRate();
        // Counts as a jump so that the first buffering of the new stream is not taken for a stall.
        lastJumpAt = SystemClock.elapsedRealtime();
        // Example: 36,000,000,000 ticks become 3,600,000 ms, one hour in.
        player.setMediaItem(builder.build(), startTicks / TICKS_PER_MS);
        player.prepare();
        // In Watch Together the player waits paused; a group Unpause starts it after the
        // countdown.
        player.setPlayWhenReady(!spActive);
    }

    // ---------------------------------------------------------------- seeking

    /** When the last seek or stream start happened; buffering right after
     *  it is not counted as a stall. */
    private long lastJumpAt;

    /** A streamed (not direct-played) title restarts from a position outside
     *  what is buffered: more than 2 s ahead, or more than 90 s back. */
    private void maybeRestartAt(long position, long from, long buffered) {
        // A direct-played file seeks within itself, so only streamed titles restart.
        if (player == null || "DirectPlay".equals(playMethod)) return;
        // Example: from 600,000 ms with 640,000 buffered, a target of 641,000 plays on, 643,000
        // restarts; going back to 500,000 restarts because it is more than 90 s behind.
        boolean fwd = position > Math.max(buffered, from) + 2000;
        boolean bwd = position < from - 90000;
        if (fwd || bwd) {
            // A negative subtitle index is sent as -2 to keep subtitles off in the new stream.
            restartStream(audioIndex, subtitleIndex < 0 ? -2 : subtitleIndex, null, position);
        }
    }

    /** A seek from player code; in Watch Together it is asked of the group. */
    private void seekTo(long position) {
        // In Watch Together the seek is only requested; the group's Seek command comes back and
        // runs doSeek.
        if (player == null) return;
        if (spActive) { spSeek(position); return; }
        doSeek(position);
    }

    /** The seek itself, restarting a streamed title when needed. */
    private void doSeek(long position) {
        if (player == null) return;
        // Position and buffer are read before seeking, since the seek changes both.
        long from = player.getCurrentPosition();
        long buffered = player.getBufferedPosition();
        // Negative targets are clamped to the start.
        long target = Math.max(0, position);
        lastJumpAt = SystemClock.elapsedRealtime();
        player.seekTo(target);
        maybeRestartAt(target, from, buffered);
    }

    // ---- key scrubbing ----
    //
    // Left/Right move the time bar; holding a key makes the steps larger.
    // The scrub is committed a moment after the key is released.

    private long scrubFrom = C.TIME_UNSET; // position when the scrub began
    /**
     * Shown in the seek badge as stage + 1, e.g. "3×" after holding a key more than 1.2 s.
     */
    private int scrubStage = 0;            // 0 = single press, 1–3 = held longer
    /**
     * Direction and step of the latest scrub key, for the badge.
     */
    private boolean scrubForward;
    private long scrubLastStep;
    /** Buffered position when the scrub began. */
    private long scrubBuffered;

    /**
     * Posted after a scrub ends and removed whenever the badge is shown again.
     */
    private final Runnable hideSeekBadge = () -> {
        if (seekBadge != null) seekBadge.setVisibility(View.GONE);
    };
    /**
     * Sends the time bar a DPAD_CENTER press, which makes it end the key scrub and call
     * onScrubStop, where a restart is decided.
     */
    private final Runnable commitScrub = () -> {
        // Marks the jump so the buffering that follows the commit is not counted as a stall.
        lastJumpAt = SystemClock.elapsedRealtime();
        if (timeBar != null) timeBar.onKeyDown(
                KeyEvent.KEYCODE_DPAD_CENTER,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    };
    /**
     * Our own hide timer, kept in step with PlayerView's, that refuses to hide the controller
     * while a side panel is open or a scrub is running.
     */
    private final Runnable autoHideControls = new Runnable() {
        @Override public void run() {
            if (finishing || view == null) return;
            // Keep the controls while a panel is open or a scrub is running.
            if (sidePanel.getVisibility() == View.VISIBLE || scrubFrom != C.TIME_UNSET)
            { scheduleControlsHide(); return; }
            // Reached only when no panel is open and no scrub is running.
            view.hideController();
        }
    };
    /**
     * Removing first leaves at most one pending hide, so every call restarts the full six seconds.
     */
    private void scheduleControlsHide() {
        main.removeCallbacks(autoHideControls);
        main.postDelayed(autoHideControls, CONTROLS_HIDE_MS);
    }

    /** Step for a scrub key: 30 s forward / 10 s back for a press; for a
     *  held key a growing share of the duration. */
    private long scrubStep(KeyEvent event, boolean forward) {
        // Example for a 2-hour title (7,200,000 ms): held under 1.2 s steps max(10 s, 10 s) = 10
        // s; under 2.5 s max(30 s, 30 s) = 30 s; longer max(60 s, 72 s) = 72 s. With an unknown
        // duration the minimums apply.
        if (event.getRepeatCount() == 0) return forward ? 30000 : 10000;
        long duration = player == null ? 0 : player.getDuration();
        long length = duration > 0 && duration != C.TIME_UNSET ? duration : 0;
        long held = event.getEventTime() - event.getDownTime();
        if (held < 1200) return Math.max(10000, length / 720);
        if (held < 2500) return Math.max(30000, length / 240);
        return Math.max(60000, length / 100);
    }

    /**
     * Moves the time bar by key while the controller is hidden or the bar has focus, and commits
     * 450 ms after the last release.
     */
    private boolean scrubKey(KeyEvent event) {
        boolean forward = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Every key event cancels a pending commit, so a quick second press continues the same
        // scrub.
        main.removeCallbacks(commitScrub);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!view.isControllerFullyVisible()) view.showController();
            // The time bar must have focus to take the forwarded key.
            if (!timeBar.hasFocus()) timeBar.requestFocus();
            long step = scrubStep(event, forward);
            long held = event.getEventTime() - event.getDownTime();
            // Uses the same hold thresholds as scrubStep, so the badge stage matches the step
            // size.
            scrubStage = event.getRepeatCount() == 0 ? 0 : held < 1200 ? 1 : held < 2500 ? 2 : 3;
            scrubForward = forward;
            scrubLastStep = step;
            // Setting the increment first lets the time bar move itself by the step and start its
            // scrub, which calls onScrubStart.
            timeBar.setKeyTimeIncrement(step);
            timeBar.onKeyDown(event.getKeyCode(), event);
            view.showController();
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            main.postDelayed(commitScrub, 450);
        }
        // Down, up and repeats are all consumed, so arrow keys do not also move focus.
        return true;
    }

    private void showSeekBadge(long position) {
        // Only shown during a scrub, when a starting position is known.
        if (seekBadge == null || scrubFrom == C.TIME_UNSET) return;
        // Example: started at 600,000 ms, now at 570,000 on a first press back gives "◀◀  1×
        // −0:30".
        long delta = position - scrubFrom;
        StringBuilder b = new StringBuilder(scrubForward ? "▶▶" : "◀◀");
        b.append("  ").append(scrubStage + 1).append("×   ");
        b.append(delta < 0 ? "−" : "+").append(clockText(Math.abs(delta)));
        seekBadge.setText(b.toString());
        seekBadge.setVisibility(View.VISIBLE);
        main.removeCallbacks(hideSeekBadge);
        placeSeekBadge(position);
        // Placed now and once more after the next layout pass, when the new text has its final
        // size.
        seekBadge.post(() -> placeSeekBadge(position));
    }

    /** Put the badge above the playhead (and above the preview, if shown). */
    private void placeSeekBadge(long position) {
        // Centres the badge over the playhead, clamped 16 dp from either edge, and lifts it above
        // the preview when that is lower.
        if (seekBadge == null || player == null) return;
        long duration = player.getDuration();
        float t = 0f;
        // Fraction of the duration, clamped to 0–1; with an unknown duration the badge sits at the
        // left.
        if (duration > 0) t = Math.max(0f, Math.min(1f, (float) position / duration));
        // Measuring without constraints gives the badge's natural size for the new text.
        seekBadge.measure(0, 0);
        int w = seekBadge.getMeasuredWidth();
        int h = seekBadge.getMeasuredHeight();
        int[] loc = new int[2];
        timeBar.getLocationInWindow(loc);
        if (loc[1] == 0) return; // not laid out yet
        float x = loc[0] + t * timeBar.getWidth();
        // Example: a 200 px badge at x = 50 with 16 dp at density 2 is clamped to a left edge of
        // 32 px.
        float left = Math.max(dp(16), Math.min(view.getWidth() - w - dp(16), x - w / 2f));
        float top = loc[1] + timeBar.getHeight() / 2f - dp(14);
        if (preview.getVisibility() == View.VISIBLE) {
            int[] p = new int[2];
            preview.getLocationInWindow(p);
            if (p[1] > 0) top = Math.min(top, p[1]);
        }
        seekBadge.setTranslationX(left);
        // The badge's bottom sits 6 dp above the chosen top.
        seekBadge.setTranslationY(top - h - dp(6));
    }

    private void restartStream(int aid, int sid, String message) {
        // Restarts from where playback is now.
        restartStream(aid, sid, message, player.getCurrentPosition());
    }

    /** Ask the server again with these tracks and play from a position. A
     *  streamed title's old session is stopped and its encoding deleted. */
    private void restartStream(int aid, int sid, String message, long positionMs) {
        // Example: 754,000 ms becomes 7,540,000,000 ticks; negative positions become 0.
        final long startTicks = TICKS_PER_MS * Math.max(0, positionMs);
        // The title is the same, so loadToken is not bumped; only restartGen marks this restart.
        final int token = loadToken;
        final int gen = ++restartGen;
        boolean direct = "DirectPlay".equals(playMethod);
        final boolean streamed = !direct;
        final String oldSession = playSessionId;
        // Reported before the session changes, so the stop carries the old session id and, for
        // streams, deletes its encoding.
        reportStopped(positionMs);
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // Marks errors from the old stream as self-inflicted, whether it is stopped here or, played
        // directly, runs on with the track that can't play; play() clears it when the new stream
        // is set.
        restarting = true;
        // A direct-played file keeps playing until the new stream arrives; a streamed one is
        // stopped at once since its session is being replaced.
        if (!direct) {
            player.stop();
        }
        io.execute(() -> {
            // A newer restart submitted meanwhile makes this one obsolete before it even asks the
            // server.
            if (gen != restartGen) return;
            if (streamed) {
                try {
                    // Asks the server to drop the old session's encoding; failures are ignored.
                    jf.delete("/Videos/ActiveEncodings?deviceId=" + enc(jf.deviceId)
                            + "&playSessionId=" + enc(oldSession));
                } catch (Exception ignored) {}
            }
            try {
                // The current fallback level is kept, so a restart does not go back to a method
                // that already failed.
                JSONObject info = playbackInfo(itemId, startTicks, fallback, aid, sid);
                main.post(() -> {
                    // Dropped when the title changed, a newer restart began or the player is
                    // finishing.
                    if (token != loadToken || gen != restartGen || finishing) return;
                    play(info, startTicks, aid, sid);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (token != loadToken || gen != restartGen || finishing) return;
                    // A streamed title was already stopped, so failing to get a new stream ends
                    // playback; a direct one is still playing, so errors count again and the
                    // viewer is told nothing changed.
                    if (streamed) {
                        fail("Couldn't continue this video.");
                    } else {
                        restarting = false;
                        Toast.makeText(this, "Couldn't change that — still playing as before.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------- tracks

    private List<MediaItem.SubtitleConfiguration> externalSubtitles() {
        // Builds side-loaded subtitle configurations for streams with delivery method External and
        // a delivery URL.
        List<MediaItem.SubtitleConfiguration> out = new ArrayList<>();
        JSONArray streams = Jellyfin.array(mediaSource, "MediaStreams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s == null || !"Subtitle".equals(s.optString("Type"))
                    || !"External".equals(s.optString("DeliveryMethod"))) continue;
            String url = s.optString("DeliveryUrl");
            if (url.isEmpty()) continue;
            String codec = s.optString("Codec").toLowerCase(Locale.US);
            String lower = url.toLowerCase(Locale.US);
            // The type comes from the URL or codec: "vtt" gives WebVTT, "ass" or "ssa" gives SSA,
            // anything else is treated as SubRip.
            String mime = (lower.contains(".vtt") || codec.contains("vtt")) ? MimeTypes.TEXT_VTT
                    : (lower.contains(".ass") || lower.contains(".ssa") || codec.equals("ass") || codec.equals("ssa"))
                    ? MimeTypes.TEXT_SSA : MimeTypes.APPLICATION_SUBRIP;
            MediaItem.SubtitleConfiguration.Builder c = new MediaItem.SubtitleConfiguration
                    .Builder(Uri.parse(url.startsWith("http") ? url : jf.url(url)))
                    .setMimeType(mime)
                    .setLanguage(s.optString("Language", null))
                    .setLabel(s.optString("DisplayTitle", s.optString("Title")))
                    .setId("jf-" + s.optInt("Index"));
            out.add(c.build());
        }
        return out;
    }

    /**
     * The current source's streams; empty until play has set mediaSource.
     */
    private JSONArray streams() {
        return Jellyfin.array(mediaSource, "MediaStreams");
    }

    /**
     * Applies audioIndex and subtitleIndex to the tracks the player found, building on the current
     * selection parameters.
     */
    private void applyTrackChoices(Tracks tracks) {
        // Set first so later onTracksChanged calls for the same load leave the selection alone.
        tracksApplied = true;
        JSONArray streams = streams();
        TrackSelectionParameters.Builder params =
                player.getTrackSelectionParameters().buildUpon();

        // Direct play: pick audio by its ordinal among audio streams.
        if ("DirectPlay".equals(playMethod) && audioIndex >= 0) {
            // The audio stream's position among audio streams matches its group's position among
            // audio groups; the override picks the group's first track.
            int pos = ordinalOf(streams, "Audio", audioIndex, false);
            Tracks.Group target = nthGroup(tracks, C.TRACK_TYPE_AUDIO, pos, false);
            if (target != null) {
                params.setOverrideForType(new TrackSelectionOverride(target.getMediaTrackGroup(), 0));
            }
        }

        // With no subtitle chosen, text stays enabled and text overrides are cleared, but a track
        // is not picked just for carrying the default flag.
        if (subtitleIndex < 0) {
            params.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT);
        } else {
            // A re-timed copy of the chosen subtitles wins over the original.
            Tracks.Group g = (shiftedFile != null && shiftedFor == subtitleIndex)
                    ? groupWithId(tracks, "jj-shift") : null;
            // Falls back to the original stream when no shifted copy is loaded or none was made
            // for this subtitle.
            if (g == null) g = subtitleGroup(tracks, subtitleIndex);
            // When no group matches, text selection is left as the player made it.
            if (g != null) {
                params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), 0));
            }
        }
        player.setTrackSelectionParameters(params.build());
    }

    /**
     * Text subtitles can be re-timed; picture-based ones cannot. The server's IsTextSubtitleStream
     * flag decides first, then the codec name.
     */
    private boolean subtitleIsText(int index) {
        JSONObject s = streamAt(streams(), index);
        if (s == null) return false;
        if (s.optBoolean("IsTextSubtitleStream")) return true;
        String codec = s.optString("Codec").toLowerCase(Locale.US);
        // The whole codec name must match one of these, so "pgssub" or "dvdsub" give false.
        return codec.matches("srt|subrip|ass|ssa|vtt|webvtt|mov_text|text");
    }

    // --------------------------------------------------------- subtitle timing

    /** Subtitle offset in ms; negative shows them earlier. */
    private long subOffsetMs;
    /** The re-timed SubRip copy, and the stream it was made from. */
    private File shiftedFile;
    /**
     * -1 when no shifted copy exists; subtitleConfigs adds the copy only while this equals
     * subtitleIndex.
     */
    private int shiftedFor = -1;

    /**
     * Example: -1500 gives "1.5 s earlier"; 0 gives "as in the file".
     */
    private String offsetLabel() {
        if (subOffsetMs == 0) return "as in the file";
        return String.format(Locale.US, "%.1f s %s", Math.abs(subOffsetMs) / 1000.0,
                subOffsetMs < 0 ? "earlier" : "later");
    }

    /**
     * Without a text subtitle in use, the panel shows one non-selectable line saying why.
     */
    private void openSubtitleTimingPanel() {
        List<Option> opts = new ArrayList<>();
        if (subtitleIndex < 0) {
            opts.add(new Option("Turn subtitles on first.", null, false, null));
        } else if (!subtitleIsText(subtitleIndex)) {
            opts.add(new Option("Only text subtitles can be moved; this one is made of pictures.", null, false, null));
        } else {
            opts.add(new Option("Show earlier · 0.5 s", null, false, () -> nudgeSubtitles(-500)));
            opts.add(new Option("Show earlier · 0.1 s", null, false, () -> nudgeSubtitles(-100)));
            opts.add(new Option("Show later · 0.1 s", null, false, () -> nudgeSubtitles(100)));
            opts.add(new Option("Show later · 0.5 s", null, false, () -> nudgeSubtitles(500)));
            // Sends the opposite of the current offset, bringing it back to zero.
            if (subOffsetMs != 0) opts.add(new Option("Back to the file's timing", null, false,
                    () -> nudgeSubtitles(-subOffsetMs)));
        }
        showPanel("Subtitle timing: " + offsetLabel(), opts, btnSubs);
    }

    /**
     * Changes the offset at once in the panel title, but waits before re-timing the file.
     */
    private void nudgeSubtitles(long delta) {
        subOffsetMs += delta;
        // Reopening the panel resets the cursor to the first selectable row, so the row in use is
        // restored afterwards.
        int keepFocus = panelFocus;
        openSubtitleTimingPanel();
        focusPanelRow(keepFocus);
        // Each nudge restarts a 1.2 s wait, so several quick presses produce one download and
        // reload.
        main.removeCallbacks(applyShift);
        main.postDelayed(applyShift, 1200);
    }

    /**
     * Fetches the chosen subtitles as SubRip, writes a shifted copy to the cache, and reloads the
     * stream with it.
     */
    private void applySubtitleShift() {
        if (finishing || player == null) return;
        // Captured now because the viewer may change title, subtitle or offset while the download
        // runs.
        final int sid = subtitleIndex;
        final int token = loadToken;
        final long offset = subOffsetMs;
        final String id = itemId, mid = mediaSourceId;
        // A zero offset needs no file: the copy is forgotten and the stream reloads with the
        // original subtitles.
        if (offset == 0) { shiftedFile = null; shiftedFor = -1; reloadWithSubtitles(); return; }
        io.execute(() -> {
            try {
                // Fetched from the server as SubRip.
                String srt = jf.getText("/Videos/" + id + "/" + enc(mid)
                        + "/Subtitles/" + sid + "/0/Stream.srt");
                // Earlier shifted files in the "subs" cache folder are deleted before the new one
                // is written.
                File dir = new File(getCacheDir(), "subs");
                if (!dir.isDirectory()) dir.mkdirs();
                File[] old = dir.listFiles();
                if (old != null) {
                    for (File f : old) f.delete();
                }
                // A new name each time gives the reloaded media item a different subtitle URI from
                // the one before.
                final File out = new File(dir, "shift-" + (++shiftCount) + ".srt");
                try (FileOutputStream o = new FileOutputStream(out)) {
                    o.write(shiftSrt(srt, offset).getBytes(StandardCharsets.UTF_8));
                }
                main.post(() -> {
                    // Dropped if the title, the subtitle choice or the activity changed while it
                    // was being made.
                    if (token != loadToken || finishing || subtitleIndex != sid) return;
                    shiftedFile = out; shiftedFor = sid;
                    reloadWithSubtitles();
                    Toast.makeText(this, "Subtitles " + offsetLabel(), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                main.post(() -> Toast.makeText(this, "Couldn't move these subtitles.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** Reopen the current stream at the current position with the subtitle
     *  list rebuilt. */
    private void reloadWithSubtitles() {
        // Keeps the position and play-or-pause state; without a current media item there is
        // nothing to reload.
        MediaItem current = player.getCurrentMediaItem();
        if (current == null) return;
        long pos = player.getCurrentPosition();
        boolean wasPlaying = player.getPlayWhenReady();
        // Cleared so onTracksChanged selects again, this time finding the shifted copy.
        tracksApplied = false;
        // buildUpon keeps the stream URI and type and swaps only the subtitle list.
        player.setMediaItem(current.buildUpon()
                .setSubtitleConfigurations(subtitleConfigs())
                .build(), pos);
        player.prepare();
        player.setPlayWhenReady(wasPlaying);
    }

    private List<MediaItem.SubtitleConfiguration> subtitleConfigs() {
        List<MediaItem.SubtitleConfiguration> subs = externalSubtitles();
        // The shifted copy is added only while it belongs to the chosen subtitle stream.
        if (shiftedFile != null && shiftedFor == subtitleIndex) {
            subs.add(new MediaItem.SubtitleConfiguration
                    .Builder(Uri.fromFile(shiftedFile))
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setId("jj-shift").setLabel("Subtitles (timing moved)").build());
        }
        return subs;
    }

    /** Shift every timestamp on the SRT timing lines by {@code offset} ms,
     *  never below zero. */
    static String shiftSrt(String srt, long offset) {
        // Hours may have one or two digits, and the millisecond separator may be a comma or a dot.
        Pattern t = Pattern.compile("(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{3})");
        StringBuilder out = new StringBuilder(srt.length() + 64);
        // The limit of -1 keeps trailing empty lines; every line is rejoined with '\n', so CRLF
        // endings become LF.
        for (String line : srt.split("\\r?\\n", -1)) {
            // Only cue timing lines, those with "-->", are rewritten; text lines pass unchanged.
            if (line.contains("-->")) {
                Matcher m = t.matcher(line);
                StringBuffer b = new StringBuffer();
                while (m.find()) {
                    // Example: "00:01:02,500" with -3,000 ms becomes 59,500 ms, "00:00:59,500";
                    // with -70,000 ms it is clamped to "00:00:00,000".
                    long ms = Long.parseLong(m.group(1)) * 3600000L
                            + Long.parseLong(m.group(2)) * 60000L
                            + Long.parseLong(m.group(3)) * 1000L
                            + Long.parseLong(m.group(4));
                    ms = Math.max(0, ms + offset);
                    // The replacement contains no '$' or '\', so appendReplacement needs no
                    // escaping; hours are written with two digits and a comma separator.
                    m.appendReplacement(b, String.format(Locale.US, "%02d:%02d:%02d,%03d",
                            ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
                }
                m.appendTail(b);
                line = b.toString();
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * External subtitles are found by their "jf-" id. Embedded ones are found by position only in
     * direct play; streamed embedded ones give null, which makes chooseSubtitle restart the
     * stream.
     */
    private Tracks.Group subtitleGroup(Tracks tracks, int streamIndex) {
        JSONObject stream = streamAt(streams(), streamIndex);
        if (stream == null) return null;
        if ("External".equals(stream.optString("DeliveryMethod"))) {
            return groupWithId(tracks, "jf-" + streamIndex);
        }
        return "DirectPlay".equals(playMethod)
                ? nthGroup(tracks, C.TRACK_TYPE_TEXT, ordinalOf(streams(), "Subtitle", streamIndex, true), true)
                : null;
    }

    /**
     * Matches the server's Index field, which can differ from the position in the array.
     */
    private static JSONObject streamAt(JSONArray streams, int index) {
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s != null && s.optInt("Index", -1) == index) return s;
        }
        return null;
    }

    /** Position of a stream among streams of its type — what TrackGroup
     *  order corresponds to for direct play. External subtitles can be
     *  left out. */
    private static int ordinalOf(JSONArray streams, String type, int index, boolean skipExternal) {
        // Example: video 0, audio 1, audio 2, external subtitle 3, subtitle 4: audio 2 has ordinal
        // 1, and subtitle 4 has ordinal 0 when external ones are skipped.
        int ord = 0;
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s == null || !type.equals(s.optString("Type"))) continue;
            if (skipExternal && s.optBoolean("IsExternal")) continue;
            if (s.optInt("Index", -1) == index) return ord;
            ord++;
        }
        return -1;
    }

    private static Tracks.Group nthGroup(Tracks tracks, int type, int n, boolean skipExternal) {
        // An unknown ordinal of -1 finds nothing.
        if (n < 0) return null;
        int seen = 0;
        for (Tracks.Group g : tracks.getGroups()) {
            // Empty groups are skipped because their first track format cannot be read.
            if (g.getType() != type || g.length == 0) continue;
            String id = g.getTrackFormat(0).id;
            if (skipExternal && id != null && id.contains("jf-")) continue;
            // Post-increment compares before counting, so n = 0 returns the first matching group.
            if (seen++ == n) return g;
        }
        return null;
    }

    /**
     * Matches on the first track's format id containing the given part, e.g. "jf-4" or "jj-shift".
     */
    private static Tracks.Group groupWithId(Tracks tracks, String part) {
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.length == 0) continue;
            Format f = g.getTrackFormat(0);
            if (f.id != null && f.id.contains(part)) return g;
        }
        return null;
    }

    private void chooseAudio(int streamIndex) {
        // Choosing the track already in use does nothing.
        if (streamIndex == audioIndex) return;
        // In direct play all audio tracks are in the file, so the switch happens in place and is
        // reported.
        if ("DirectPlay".equals(playMethod)) {
            audioIndex = streamIndex;
            applyTrackChoices(player.getCurrentTracks());
            report("/Sessions/Playing/Progress");
        } else {
            // A streamed title is restarted with the new audio, keeping subtitles as they are.
            restartStream(streamIndex, subtitleIndex < 0 ? -2 : subtitleIndex, "Switching audio…");
        }
    }

    private void chooseSubtitle(int streamIndex) {
        // Subtitles with delivery method Encode cannot be switched in place: turning them off
        // restarts with -2, and choosing another subtitle also restarts.
        JSONObject cur = subtitleIndex >= 0 ? streamAt(streams(), subtitleIndex) : null;
        boolean burnNeeded = cur != null && "Encode".equals(cur.optString("DeliveryMethod"));
        if (streamIndex < 0) {
            // Otherwise "off" disables the text track type in place.
            if (burnNeeded) { restartStream(audioIndex, -2, "Turning subtitles off…"); return; }
            subtitleIndex = -1;
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            report("/Sessions/Playing/Progress");
            return;
        }
        // A switch in place needs a track group the player already has; otherwise a restart asks
        // the server for the chosen subtitles.
        Tracks.Group g = burnNeeded ? null : subtitleGroup(player.getCurrentTracks(), streamIndex);
        if (g != null) {
            subtitleIndex = streamIndex;
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), 0)).build());
            report("/Sessions/Playing/Progress");
        } else {
            restartStream(audioIndex, streamIndex, "Loading subtitles…");
        }
    }

    // ---------------------------------------------------------------- panels
    //
    // Settings open in a side panel over the video. Up/Down move, OK selects
    // on release, BACK closes.

    private int panelFocus;   // index into panelRows

    /** One entry of the side panel. {@code action} null = not selectable. */
    private static final class Option {
        /**
         * Label, optional second line, and whether the row shows a check mark.
         */
        final String label, detail;
        final boolean checked;
        final Runnable action;
        Option(String label, String detail, boolean checked, Runnable action) {
            this.label = label; this.detail = detail; this.checked = checked; this.action = action;
        }
    }

    /**
     * Replaces the panel's rows with these options and focuses the checked selectable row, else
     * the first selectable one.
     */
    private void showPanel(String title, List<Option> options, View returnFocus) {
        boolean alreadyOpen = sidePanel.getVisibility() == View.VISIBLE;
        // When one panel opens another, focus returns to the button that opened the first.
        if (!alreadyOpen) panelReturn = returnFocus; // keep the first panel's return target
        // Hides PlayerView's controller and keeps it from taking keys while the panel is open.
        view.setUseController(false);
        sideTitle.setText(title);
        sideItems.removeAllViews();
        panelRows.clear();
        panelFocus = 0;
        panelOkDown = false;
        View first = null;
        for (Option o : options) {
            TextView row = new TextView(this);
            // The detail goes on a second line of the same row.
            row.setText(o.detail != null && !o.detail.isEmpty() ? o.label + "\n" + o.detail : o.label);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // Text and background change colour when the row has focus.
            row.setTextColor(focusList(accentInk, 0xFFFFFFFF));
            row.setBackgroundTintList(focusList(accent, 0x00000000));
            row.setPadding(dp(18), dp(12), dp(18), dp(12));
            row.setBackgroundResource(R.drawable.jj_option_bg);
            row.setCompoundDrawablePadding(dp(12));
            if (o.checked) row.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.jj_ic_check, 0);
            // Only rows with an action are focusable and kept in panelRows, so the cursor skips
            // information rows.
            if (o.action != null) {
                row.setFocusable(true);
                row.setClickable(true);
                row.setOnClickListener(v -> o.action.run());
                // A later checked row overrides the first selectable one as the starting row.
                if (first == null || o.checked) {
                    // Start on the checked row, else the first selectable one.
                    panelFocus = panelRows.size();
                    first = row;
                }
                panelRows.add(row);
            } else {
                // Information rows are smaller and dimmer than selectable ones.
                row.setTextColor(0xFFC7D0EC);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setPadding(dp(18), dp(6), dp(18), dp(6));
            }
            sideItems.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        sidePanel.setVisibility(View.VISIBLE);
        sideScroll.scrollTo(0, 0);
        // Focus is requested now and again after layout, when row positions are known and
        // focusPanelRow can scroll.
        if (first != null) {
            first.requestFocus();
            first.post(() -> focusPanelRow(panelFocus));
        }
    }

    /** The side panel's selectable rows, in order. */
    private final List<View> panelRows = new ArrayList<>();

    /** Move the side-panel cursor to a row and keep it in view. */
    private void focusPanelRow(int index) {
        // Ignored when the panel is closed or has no selectable rows.
        if (panelRows.isEmpty() || sidePanel.getVisibility() != View.VISIBLE) return;
        // Clamped, so Down on the last row and Up on the first stay put.
        panelFocus = Math.max(0, Math.min(panelRows.size() - 1, index));
        View target = panelRows.get(panelFocus);
        target.requestFocus();
        // On the first row the panel scrolls to the very top so the title shows.
        if (panelFocus == 0) {
            sideScroll.smoothScrollTo(0, 0);
            return;
        }
        // Keep a small margin above and below the focused row.
        int top = target.getTop() - dp(24);
        int bottom = target.getBottom() + dp(24);
        int y = sideScroll.getScrollY(), h = sideScroll.getHeight();
        // Scrolls only as far as needed: up when the row's top margin is above the view, down when
        // its bottom margin is below.
        if (top < y) sideScroll.smoothScrollTo(0, Math.max(0, top));
        else if (bottom > y + h) sideScroll.smoothScrollTo(0, bottom - h);
    }

    /** Keys while the side panel is open. OK clicks on release, and only
     *  after a press that began while the panel was open. */
    private boolean panelKey(KeyEvent e) {
        // Handles keys for the open panel; returning false lets the activity handle the rest,
        // including Back through onBackPressed.
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        switch (e.getKeyCode()) {
            // Movement happens on key down, so a held key moves one row per repeat.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down) focusPanelRow(panelFocus + 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (down) focusPanelRow(panelFocus - 1);
                return true;
            // Left and Right are swallowed so they cannot scrub the time bar under the panel.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                // Only a first press arms OK; the release clicks. The OK press that opened the
                // panel began before showPanel cleared the flag, so its release does not click a
                // row.
                if (down) {
                    if (e.getRepeatCount() == 0) panelOkDown = true;
                    return true;
                }
                if (panelOkDown && !panelRows.isEmpty()) {
                    panelOkDown = false;
                    int i = Math.max(0, Math.min(panelRows.size() - 1, panelFocus));
                    panelRows.get(i).performClick();
                }
                return true;
            }
            // Media keys go through uiPlayer so that in Watch Together they become group requests.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (down && player != null) uiPlayer.play();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down && player != null) uiPlayer.pause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (down && player != null) {
                    if (player.isPlaying()) uiPlayer.pause(); else uiPlayer.play();
                }
                return true;
        }
        return false;
    }

    /**
     * True between an OK key down taken by the panel and its release.
     */
    private boolean panelOkDown;

    /** Returns true if a panel was open and has now been closed. */
    private boolean closePanel(boolean returnFocus) {
        // Returns false when no panel is open, letting onBackPressed fall through to its next
        // case.
        if (sidePanel == null || sidePanel.getVisibility() != View.VISIBLE) return false;
        sidePanel.setVisibility(View.GONE);
        panelRows.clear();
        panelOkDown = false;
        view.setUseController(true);        // OK / arrows control playback again
        // With returnFocus the controller shows and focus goes back to the button saved in
        // panelReturn, after the next layout pass.
        if (returnFocus) {
            view.showController();
            if (panelReturn != null) {
                View back = panelReturn;
                back.post(back::requestFocus);
            }
        }
        panelReturn = null;
        return true;
    }

    /**
     * Example: 16 dp at a density of 2.0 gives 32 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * The focused state comes first because a ColorStateList uses the first state set that
     * matches, and the empty set matches anything.
     */
    private ColorStateList focusList(int focused, int normal) {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{focused, normal});
    }

    /**
     * Tints the played part of the time bar, the controller buttons and the overlay buttons with
     * the accent colours.
     */
    private void applyAccent() {
        timeBar.setPlayedColor(accent);
        ColorStateList bg = focusList(accent, 0x00000000);
        ColorStateList fg = focusList(accentInk, 0xFFFFFFFF);
        for (ImageButton b : new ImageButton[]{btnPrev, btnNext, btnBack, btnFwd,
                btnEpisodes, btnSubs, btnAudio, btnSettings, btnInfo,
                view.findViewById(androidx.media3.ui.R.id.exo_play_pause)}) {
            if (b != null) { b.setBackgroundTintList(bg); b.setImageTintList(fg); }
        }
        for (Button b : new Button[]{skip, upNextPlay, upNextCancel,
                stillContinue, stillStop}) {
            b.setBackgroundTintList(focusList(accent, 0xCC16213E));
            b.setTextColor(focusList(accentInk, 0xFFEDF1F9));
        }
    }

    /** The button focus returns to when the panel closes. */
    private View panelReturn;

    /**
     * Lists "Off", each subtitle stream of the current source, and links to timing, search and
     * size panels; choosing a track closes the panel.
     */
    private void openSubtitlePanel() {
        List<Option> opts = new ArrayList<>();
        opts.add(new Option("Off", null, subtitleIndex < 0, () -> {
            chooseSubtitle(-1);
            closePanel(true);
        }));
        JSONArray streams = streams();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s == null || !"Subtitle".equals(s.optString("Type"))) continue;
            int index = s.optInt("Index");
            String detail = join(" · ",
                    s.optString("Codec").toUpperCase(Locale.US),
                    s.optBoolean("IsForced") ? "Forced" : "",
                    s.optBoolean("IsExternal") ? "External file" : "",
                    s.optBoolean("IsHearingImpaired") ? "SDH" : "");
            // The label falls back from DisplayTitle to Language to "Subtitle <index>".
            opts.add(new Option(s.optString("DisplayTitle", s.optString("Language", "Subtitle " + index)),
                    detail, index == subtitleIndex, () -> {
                chooseSubtitle(index);
                closePanel(true);
            }));
        }
        // These rows open further panels; focus still returns to the subtitles button when the
        // last one closes.
        opts.add(new Option("Subtitle timing: " + offsetLabel(),
                "For subtitles a little early or late", false,
                this::openSubtitleTimingPanel));
        opts.add(new Option("Search for subtitles…",
                "Find and download more from Open Subtitles", false,
                this::openSubtitleSearchPanel));
        opts.add(new Option("Subtitle size: " + SUB_SIZE_LABELS[subSizeChoice()], null, false,
                this::openSubtitleSizePanel));
        showPanel("Subtitles", opts, btnSubs);
    }

    /**
     * One row per language in SUBTITLE_LANGS; choosing one searches with its code and shows its
     * name.
     */
    private void openSubtitleSearchPanel() {
        List<Option> opts = new ArrayList<>();
        for (String[] lang : SUBTITLE_LANGS) {
            opts.add(new Option(lang[1], null, false,
                    () -> searchSubtitles(lang[0], lang[1])));
        }
        showPanel("Search for subtitles in", opts, btnSubs);
    }

    /** A refusal by the server (401/403) gets its own explanation. */
    private static String refusedMessage(Exception e) {
        // String.valueOf turns a null message into "null", which then matches neither status.
        String m = String.valueOf(e.getMessage());
        return (m.contains("HTTP 403") || m.contains("HTTP 401"))
                ? "Your account isn't allowed to download subtitles. "
                + "An administrator can allow it under Users → Subtitle management."
                : null;
    }

    /**
     * Shows a "Searching…" panel at once, then replaces it with the results, an empty note, or an
     * error.
     */
    private void searchSubtitles(String lang, String name) {
        // The item id and token are captured so the results belong to the title the search was
        // made for.
        final String id = itemId;
        final int token = loadToken;
        List<Option> work = new ArrayList<>();
        work.add(new Option("Searching…", null, false, null));
        showPanel(name + " subtitles", work, btnSubs);
        io.execute(() -> {
            try {
                JSONArray results = jf.getArray("/Items/" + id
                        + "/RemoteSearch/Subtitles/" + lang + "?isPerfectMatch=false");
                List<JSONObject> found = new ArrayList<>();
                for (int i = 0; i < results.length(); i++) {
                    if (results.optJSONObject(i) != null) found.add(results.optJSONObject(i));
                }
                // Hash matches first, then the most downloaded.
                Collections.sort(found, (a, b) -> {
                    boolean am = a.optBoolean("IsHashMatch"), bm = b.optBoolean("IsHashMatch");
                    // Example: a hash match with 10 downloads comes before a non-match with 5,000;
                    // between two non-matches the one with more downloads comes first.
                    if (am != bm) return bm ? 1 : -1;
                    return Long.compare(b.optLong("DownloadCount"), a.optLong("DownloadCount"));
                });
                main.post(() -> {
                    if (token != loadToken || finishing) return;
                    List<Option> opts = new ArrayList<>();
                    if (found.isEmpty()) {
                        opts.add(new Option("No " + name + " subtitles found for this.", null, false, null));
                    }
                    // At most 30 results are listed.
                    for (JSONObject r : found.subList(0, Math.min(30, found.size()))) {
                        long dl = r.optLong("DownloadCount");
                        String detail = join(" · ",
                                r.optBoolean("IsHashMatch") ? "✓ Made for this file" : "",
                                r.optString("Format").toUpperCase(Locale.US),
                                dl > 0 ? (dl >= 1000 ? String.format(Locale.US, "%.1fk", dl / 1000.0)
                                        : String.valueOf(dl)) + " downloads" : "",
                                r.optBoolean("HearingImpaired") ? "SDH" : "",
                                r.optBoolean("Forced") ? "Forced" : "",
                                (r.optBoolean("MachineTranslated") || r.optBoolean("AiTranslated"))
                                        ? "Machine translated" : "",
                                r.optString("ProviderName"));
                        opts.add(new Option(r.optString("Name", "Subtitle"), detail, false,
                                () -> downloadSubtitle(id, r.optString("Id"))));
                    }
                    opts.add(new Option("Other languages", null, false, this::openSubtitleSearchPanel));
                    showPanel(name + " subtitles", opts, btnSubs);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (token != loadToken || finishing) return;
                    List<Option> opts = new ArrayList<>();
                    String why = refusedMessage(e);
                    opts.add(new Option(why != null ? why
                            : "Couldn't search for subtitles. Try again in a moment.", null, false, null));
                    opts.add(new Option("Back", null, false, this::openSubtitleSearchPanel));
                    showPanel(name + " subtitles", opts, btnSubs);
                });
            }
        });
    }

    /**
     * Asks the server to fetch the chosen subtitle, waits for it to appear among the item's
     * streams, then restarts with it on.
     */
    private void downloadSubtitle(String id, String subtitleId) {
        final int token = loadToken;
        // What's already here, so the NEW one can be told from the old.
        Set<Integer> before = new HashSet<>();
        JSONArray streams = streams();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s != null && "Subtitle".equals(s.optString("Type"))) before.add(s.optInt("Index"));
        }
        List<Option> work = new ArrayList<>();
        work.add(new Option("Downloading…", null, false, null));
        showPanel("Subtitles", work, btnSubs);
        io.execute(() -> {
            try {
                // The POST carries no body; the subtitle id is in the path.
                jf.postJson("/Items/" + id + "/RemoteSearch/Subtitles/" + enc(subtitleId), null);
                // It lands a moment later; find the index that wasn't there.
                int newIndex = -1;
                // Polls up to ten times, one second apart, about ten seconds in all.
                for (int tries = 0; tries < 10 && newIndex < 0; tries++) {
                    Thread.sleep(1000);
                    JSONObject info = jf.getJson("/Users/" + jf.userId + "/Items/" + id
                            + "?Fields=MediaStreams");
                    JSONArray list = Jellyfin.array(info, "MediaStreams");
                    // If more than one new subtitle index appears, the last in the list wins.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject s = list.optJSONObject(i);
                        if (s != null && "Subtitle".equals(s.optString("Type"))
                                && !before.contains(s.optInt("Index"))) {
                            newIndex = s.optInt("Index");
                        }
                    }
                }
                final int found = newIndex;
                main.post(() -> {
                    if (token != loadToken || finishing) return;
                    closePanel(true);
                    // If it did not appear in time, the viewer is told it will show up later and
                    // playback carries on unchanged.
                    if (found < 0) {
                        Toast.makeText(this, "Downloaded. It'll appear under Subtitles in a moment.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Restarting makes the server include the new stream, turned on.
                        restartStream(audioIndex, found, "Subtitles downloaded and on");
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (token != loadToken || finishing) return;
                    List<Option> opts = new ArrayList<>();
                    String why = refusedMessage(e);
                    opts.add(new Option(why != null ? why
                            : "Couldn't download that one. Try another.", null, false, null));
                    opts.add(new Option("Back", null, false, this::openSubtitleSearchPanel));
                    showPanel("Subtitles", opts, btnSubs);
                });
            }
        });
    }

    /**
     * Lists the audio streams of the current source with codec, layout and default flag; choosing
     * one closes the panel.
     */
    private void openAudioPanel() {
        List<Option> opts = new ArrayList<>();
        JSONArray streams = streams();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s == null || !"Audio".equals(s.optString("Type"))) continue;
            int index = s.optInt("Index");
            String detail = join(" · ",
                    s.optString("Codec").toUpperCase(Locale.US),
                    s.optString("ChannelLayout"),
                    s.optBoolean("IsDefault") ? "Default" : "");
            opts.add(new Option(s.optString("DisplayTitle", s.optString("Language", "Audio " + index)),
                    detail, index == audioIndex, () -> {
                chooseAudio(index);
                closePanel(true);
            }));
        }
        // With no audio streams in the list, a single information row stands in.
        if (opts.isEmpty()) opts.add(new Option("Only one audio track", null, false, null));
        // Offer server-side conversion of the current audio codec, remembered per codec.
        String codec = currentAudioCodec().toUpperCase(Locale.US);
        // Conversion is offered only in direct play and when the current audio codec is known.
        if ("DirectPlay".equals(playMethod) && !codec.isEmpty()) {
            opts.add(new Option("No sound? Convert audio",
                    "The server converts " + codec + " for this TV (remembered)", false,
                    () -> { closePanel(true); convertAudio(true); }));
        }
        showPanel("Audio", opts, btnAudio);
    }

    /**
     * Each row shows the current value and opens a sub-panel or toggles in place; toggles redraw
     * the panel.
     */
    private void openSettingsPanel() {
        List<Option> opts = new ArrayList<>();
        opts.add(new Option("Quality", QUALITY_LABELS[qualityChoice], false,
                this::openQualityPanel));
        opts.add(new Option("Playback speed", speedLabel(player.getPlaybackParameters().speed), false,
                this::openSpeedPanel));
        opts.add(new Option("Subtitle size", SUB_SIZE_LABELS[subSizeChoice()], false,
                this::openSubtitleSizePanel));
        opts.add(new Option("Surround sound formats", "Send to the TV or convert", false,
                this::openPassthroughPanel));
        // The toggle writes the opposite of the value read when the panel was built, then redraws.
        boolean on = prefs.getBoolean("matchFrameRate", true);
        opts.add(new Option("Match the TV to the video's frame rate",
                on ? "On: smooth motion (the TV may blink when a video starts)" : "Off", false, () -> {
            prefs.edit().putBoolean("matchFrameRate", !on).apply();
            openSettingsPanel(); // redraw with the new state
        }));
        if ("Episode".equals(item.optString("Type"))) {
            opts.add(new Option("Play next episode automatically",
                    autoplayNext ? "On" : "Off", false, () -> {
                // Not saved; it lasts for this activity.
                autoplayNext = !autoplayNext;
                openSettingsPanel();
            }));
        }
        showPanel("Settings", opts, btnSettings);
    }

    /** Which surround formats are sent to the TV as they are and which the
     *  server converts; stored in {@code convertAudio}. */
    private void openPassthroughPanel() {
        // Each format row toggles its codec in the saved "convertAudio" set and redraws.
        List<Option> opts = new ArrayList<>();
        Set<String> converted =
                new HashSet<>(prefs.getStringSet("convertAudio", Collections.emptySet()));
        for (String[] f : PASSTHROUGH_FORMATS) {
            final String code = f[0];
            opts.add(new Option(f[1],
                    converted.contains(code) ? "Converted by the server" : "Sent to the TV as it is",
                    false, () -> {
                // Reads the set again at click time and copies it, since a set returned by
                // getStringSet must not be changed.
                Set<String> mine =
                        new HashSet<>(prefs.getStringSet("convertAudio", Collections.emptySet()));
                // remove returns false when the code was absent, so the row adds it instead.
                if (!mine.remove(code)) mine.add(code);
                prefs.edit().putStringSet("convertAudio", mine).apply();
                openPassthroughPanel(); // redraw
            }));
        }
        opts.add(new Option("Applies from the next title.", null, false, null));
        showPanel("Surround sound", opts, btnSettings);
    }

    /**
     * Choosing a level closes the panel and, if it differs from the current one, restarts the
     * stream under the new ceiling.
     */
    private void openQualityPanel() {
        List<Option> opts = new ArrayList<>();
        for (int i = 0; i < QUALITY_LABELS.length; i++) {
            // 'Auto' says whether it has lowered the quality.
            String detail = (i == 0)
                    ? (autoCap > 0
                            ? "Lowered to " + (autoCap / 1_000_000) + " Mbps after it kept stopping to load"
                            : "Plays the file as it is; lowers the quality if it keeps stopping to load")
                    : null;
            int index = i;
            opts.add(new Option(QUALITY_LABELS[i], detail, i == qualityChoice, () -> {
                closePanel(true);
                // Choosing the current level only closes the panel.
                if (index == qualityChoice) return;
                qualityChoice = index;
                restartStream(audioIndex, subtitleIndex < 0 ? -2 : subtitleIndex, "Changing quality…");
            }));
        }
        showPanel("Quality", opts, btnSettings);
    }

    /**
     * Example: 1.0 gives "Normal", 2.0 gives "2×", 1.25 gives "1.25×".
     */
    private static String speedLabel(float v) {
        return (v == 1f) ? "Normal" : (v == Math.round(v) ? String.valueOf((int) v) : String.valueOf(v)) + "×";
    }

    private void openSpeedPanel() {
        List<Option> opts = new ArrayList<>();
        // Compared within 0.01 so float rounding does not lose the check mark.
        float current = player.getPlaybackParameters().speed;
        for (float s : SPEEDS) {
            opts.add(new Option(speedLabel(s), null, Math.abs(s - current) < 0.01f, () -> {
                // Set on the real player, so the speed stays local to this device.
                player.setPlaybackSpeed(s);
                closePanel(true);
            }));
        }
        showPanel("Playback speed", opts, btnSettings);
    }

    /**
     * Clamped, so a stored 7 gives 3 (Extra large) and a negative value gives 0.
     */
    private int subSizeChoice() {
        return Math.max(0, Math.min(SUB_SIZES.length - 1, prefs.getInt("subSize", 1)));
    }

    private void openSubtitleSizePanel() {
        List<Option> opts = new ArrayList<>();
        for (int i = 0; i < SUB_SIZES.length; i++) {
            int index = i;
            // Saved, applied at once, and the panel closes.
            opts.add(new Option(SUB_SIZE_LABELS[i], null, i == subSizeChoice(), () -> {
                prefs.edit().putInt("subSize", index).apply();
                applySubtitleStyle();
                closePanel(true);
            }));
        }
        showPanel("Subtitle size", opts, btnSubs);
    }

    private void applySubtitleStyle() {
        // Does nothing when the PlayerView has no subtitle view.
        SubtitleView sv = view.getSubtitleView();
        if (sv == null) return;
        // White text, no background or window colour, and a black outline.
        sv.setStyle(new CaptionStyleCompat(0xFFFFFFFF, 0x00000000, 0x00000000,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, 0xFF000000, null));
        // Base size for "Normal", scaled by the chosen multiplier.
        sv.setFractionalTextSize(0.05863f * SUB_SIZES[subSizeChoice()]);
        // Embedded font sizes are ignored so the chosen size also applies to styled tracks.
        sv.setApplyEmbeddedFontSizes(false);
    }

    /**
     * Lists the episodes of the current season only; choosing one starts it.
     */
    private void openEpisodesPanel() {
        if (episodes.isEmpty()) return;
        List<Option> opts = new ArrayList<>();
        int season = item.optInt("ParentIndexNumber", -1);
        for (JSONObject ep : episodes) {
            if (ep.optInt("ParentIndexNumber", -1) != season) continue;
            JSONObject ud = ep.optJSONObject("UserData");
            long pos = ud == null ? 0 : ud.optLong("PlaybackPositionTicks");
            boolean played = ud != null && ud.optBoolean("Played");
            long len = ep.optLong("RunTimeTicks");
            // Example: 26,400,000,000 ticks long with 12,000,000,000 watched shows "24 min left";
            // watched episodes show "Watched".
            String detail = played ? "Watched"
                    : (pos > 0 && len > 0 ? minutes(len - pos) + " left"
                    : (len > 0 ? minutes(len) : ""));
            opts.add(new Option("E" + ep.optInt("IndexNumber") + " · " + ep.optString("Name"),
                    detail, itemId.equals(ep.optString("Id")), () -> {
                // Focus is not returned because a new title is starting.
                closePanel(false);
                playEpisode(ep);
            }));
        }
        showPanel("Season " + season, opts, btnEpisodes);
    }

    /**
     * 600,000,000 ticks make a minute. Example: 90 minutes gives "1 h 30 min"; anything under a
     * minute shows "1 min".
     */
    private static String minutes(long ticks) {
        long m = Math.max(1, Math.round(ticks / 600_000_000.0));
        return m >= 60 ? (m / 60) + " h " + (m % 60) + " min" : m + " min";
    }

    /**
     * Read-only rows about how the title is playing, from the server's description and from what
     * the player decodes, with Close as the one selectable row.
     */
    private void openInfoPanel() {
        List<Option> rows = new ArrayList<>();
        String mode = "DirectPlay".equals(playMethod) ? "Direct Play — the original file"
                : ("DirectStream".equals(playMethod) ? "Direct Stream — repackaged, not re-encoded"
                : "Transcoding — converted by the server");
        rows.add(new Option("Playback", mode, false, null));
        // The server's reasons for transcoding, when there are any.
        String reason = transcodeReasons();
        if (!reason.isEmpty()) rows.add(new Option("Why", reason, false, null));

        JSONArray streams = streams();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s == null) continue;
            if ("Video".equals(s.optString("Type"))) {
                String res = s.optInt("Width") > 0
                        ? s.optInt("Width") + "×" + s.optInt("Height") : "";
                String range = s.optString("VideoRangeType", s.optString("VideoRange"));
                // Example: 23.976 shows "23.976 fps", and 24.000 is shortened to "24 fps".
                String fps = s.has("RealFrameRate") ? String.format(Locale.US, "%.3f fps",
                        s.optDouble("RealFrameRate")).replace(".000", "") : "";
                rows.add(new Option("Video", join(" · ",
                        s.optString("Codec").toUpperCase(Locale.US),
                        s.optString("Profile"), res, range, fps), false, null));
            } else if ("Audio".equals(s.optString("Type")) && s.optInt("Index") == audioIndex) {
                rows.add(new Option("Audio", join(" · ",
                        s.optString("DisplayTitle"), s.optString("ChannelLayout")), false, null));
            } else if ("Subtitle".equals(s.optString("Type")) && s.optInt("Index") == subtitleIndex) {
                rows.add(new Option("Subtitles", s.optString("DisplayTitle"), false, null));
            }
        }
        long bits = mediaSource.optLong("Bitrate");
        rows.add(new Option("File",
                join(" · ", mediaSource.optString("Container").toUpperCase(Locale.US),
                        bits > 0 ? String.format(Locale.US, "%.1f Mbps", bits / 1e6) : "",
                        mediaSource.optLong("Size") > 0
                                ? String.format(Locale.US, "%.1f GB", mediaSource.optLong("Size") / 1e9) : ""),
                false, null));

        // What the player is actually decoding.
        Format vf = player.getVideoFormat();
        Format af = player.getAudioFormat();
        if (vf != null) rows.add(new Option("On this TV", join(" · ",
                vf.sampleMimeType, vf.width + "×" + vf.height,
                vf.frameRate > 0 ? String.format(Locale.US, "%.2f fps", vf.frameRate) : ""), false, null));
        if (af != null) rows.add(new Option("Sound out", join(" · ",
                af.sampleMimeType, af.channelCount > 0 ? af.channelCount + " ch" : ""), false, null));
        // A chosen quality limit wins over showing the automatic one.
        if (qualityChoice > 0) rows.add(new Option("Quality limit", QUALITY_LABELS[qualityChoice], false, null));
        else if (autoCap > 0) rows.add(new Option("Quality",
                "Auto, lowered to " + (autoCap / 1_000_000) + " Mbps", false, null));
        String problems = prefs.getString("problems", "");
        if (!problems.isEmpty()) {
            rows.add(new Option("Recent problems on this TV", problems, false, null));
        }
        // As the only row with an action, Close is where the cursor starts.
        rows.add(new Option("Close", null, false, () -> closePanel(true)));
        showPanel("Playback info", rows, btnInfo);
    }

    /** Readable transcode reasons from the server's transcoding URL. */
    private String transcodeReasons() {
        // Reads the TranscodeReasons parameter from the transcoding URL; empty when there is none.
        String url = mediaSource.optString("TranscodingUrl");
        int i = url.indexOf("TranscodeReasons=");
        if (i < 0) return "";
        // 17 is the length of "TranscodeReasons=".
        String raw = url.substring(i + 17);
        int amp = raw.indexOf('&');
        if (amp >= 0) raw = raw.substring(0, amp);
        try { raw = URLDecoder.decode(raw, "UTF-8"); } catch (Exception ignored) {}
        // Example: "VideoCodecNotSupported,AudioCodecNotSupported" becomes "Video Codec Not
        // Supported, Audio Codec Not Supported".
        return raw.replaceAll("([a-z])([A-Z])", "$1 $2").replace(",", ", ");
    }

    /** Clock, time left and end time; the end time allows for the playback
     *  speed. */
    private void updateClock() {
        // Also called when the controller appears, so the times are current before the first tick.
        if (player == null) return;
        Date now = new Date();
        clock.setText(DateFormat.getTimeFormat(this).format(now));
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        if (duration > 0 && duration != C.TIME_UNSET) {
            // Example: 30 minutes left at 1.5× ends 20 minutes from now; the speed is held to at
            // least 0.1.
            float rate = Math.max(0.1f, player.getPlaybackParameters().speed);
            long left = duration - position;
            remaining.setText("-" + clockText(left));
            ends.setText("Ends at " + DateFormat.getTimeFormat(this)
                    .format(new Date(now.getTime() + (long) (left / rate))));
        } else {
            remaining.setText("");
            ends.setText("");
        }
    }

    /**
     * Example: 3,725,000 ms gives "1:02:05", 65,000 gives "1:05", a negative value gives "0:00".
     */
    private static String clockText(long ms) {
        long s = Math.max(0, ms / 1000);
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    /**
     * Gives focus to play/pause only when nothing inside the controller has it, so an existing
     * focus is kept.
     */
    private void focusControls() {
        View f = view.findFocus();
        if (f == null || f == view) {
            view.findViewById(androidx.media3.ui.R.id.exo_play_pause).requestFocus();
        }
    }

    // ---------------------------------------------- trickplay scrub previews

    private void loadTrickplay() {
        // Picks this source's trickplay entry, or the first one when the source has none, then one
        // resolution from it.
        trickplay = null;
        JSONObject tp = item.optJSONObject("Trickplay");
        JSONObject byRes = tp == null ? null : tp.optJSONObject(mediaSourceId);
        if (byRes == null && tp != null && tp.length() > 0) byRes = tp.optJSONObject(tp.keys().next());
        if (byRes == null) return;
        // The widest resolution up to 480 px (or the first one found).
        JSONObject best = null;
        Iterator<String> keys = byRes.keys();
        while (keys.hasNext()) {
            JSONObject v = byRes.optJSONObject(keys.next());
            // Skips any entry wider than 480 px, or not wider than a best so far that fits, once a
            // first entry is chosen.
            if (v == null || (best != null && (v.optInt("Width") > 480
                    || (v.optInt("Width") <= best.optInt("Width") && best.optInt("Width") <= 480)))) continue;
            // Example: widths 320, 640, 480 in that order give 480; if 640 comes first it is kept
            // only until a width of 480 or less appears.
            best = v;
        }
        trickplay = best;
    }

    /**
     * Hides the preview; posted after scrubs and brief previews.
     */
    private final Runnable hidePreview = () -> {
        if (preview != null) preview.setVisibility(View.GONE);
    };

    /** Show the preview at the current position for a moment. */
    private void showPreviewBriefly() {
        // Used after the back, forward and chapter jumps, hiding the preview 1.5 s later.
        showPreview(player.getCurrentPosition());
        main.removeCallbacks(hidePreview);
        main.postDelayed(hidePreview, 1500);
    }

    private void showPreview(long position) {
        // A pending hide is cancelled so the preview stays while the scrub moves.
        main.removeCallbacks(hidePreview);
        JSONObject tp = trickplay;
        // Without trickplay data or a known duration the preview stays hidden.
        if (tp == null || player.getDuration() <= 0) { preview.setVisibility(View.GONE); return; }

        int tileW = tp.optInt("Width"), tileH = tp.optInt("Height");
        int tilesAcross = Math.max(1, tp.optInt("TileWidth")), tilesDown = Math.max(1, tp.optInt("TileHeight"));
        int count = Math.max(1, tp.optInt("ThumbnailCount"));
        // Example: an interval of 10,000 ms at 754,000 ms gives thumbnail 75; with 10 × 10 tiles
        // that is sheet 0, column 5, row 7.
        int index = (int) Math.min(count - 1, position / Math.max(1, tp.optInt("Interval")));
        int perTile = tilesAcross * tilesDown;
        int sheet = index / perTile, within = index % perTile;
        final int cx = (within % tilesAcross) * tileW, cy = (within / tilesAcross) * tileH;

        // Track the playhead and keep the box on screen.
        float t = Math.max(0f, Math.min(1f, position / (float) player.getDuration()));
        int[] loc = new int[2];
        timeBar.getLocationInWindow(loc);
        float x = loc[0] + t * timeBar.getWidth();
        float left = x - preview.getWidth() / 2f;
        left = Math.max(dp(24), Math.min(view.getWidth() - preview.getWidth() - dp(24), left));
        preview.setTranslationX(left);
        preview.setVisibility(View.VISIBLE);

        // Keyed by width and sheet number, matching the sheet URL.
        String key = tileW + "/" + sheet;
        Bitmap cached = tileCache.get(key);
        if (cached != null) { setPreview(cached, cx, cy, tileW, tileH); return; }
        final String url = jf.url("/Videos/" + itemId + "/Trickplay/" + tileW
                + "/" + sheet + ".jpg?MediaSourceId=" + enc(mediaSourceId) + "&api_key=" + enc(jf.token));
        final int token = loadToken;
        // Downloaded on the image thread; the crop is shown only if the same title is still loaded
        // and the preview is still visible.
        images.execute(() -> {
            Bitmap bmp = fetchBitmap(url);
            if (bmp == null) return;
            tileCache.put(key, bmp);
            main.post(() -> {
                if (token == loadToken && preview.getVisibility() == View.VISIBLE) setPreview(bmp, cx, cy, tileW, tileH);
            });
        });
    }

    private void setPreview(Bitmap bmp, int cx, int cy, int tileW, int tileH) {
        // A crop outside the downloaded sheet is skipped and the previous image stays.
        if (cx + tileW > bmp.getWidth() || cy + tileH > bmp.getHeight()) return;
        preview.setImageBitmap(Bitmap.createBitmap(bmp, cx, cy, tileW, tileH));
    }

    /**
     * Downloads and decodes an image with the server's authorization header; any failure gives
     * null.
     */
    private Bitmap fetchBitmap(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", jf.authorization());
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally { c.disconnect(); }
        } catch (Exception e) { return null; }
    }

    // ---------------------------------------------------------------- player

    @Override
    public void onTracksChanged(Tracks tracks) {
        // Track choices are applied once per load, when the first non-empty track list arrives;
        // the audio check runs on every change.
        if (!tracksApplied && !tracks.getGroups().isEmpty()) applyTrackChoices(tracks);
        checkAudioPlayable(tracks);
    }

    /** Set once this title has fallen back to server audio conversion. */
    private boolean triedAudioConvert;
    /** A codec converted by the server for this title only. */
    private String tempConvert = "";

    /** An audio track this device can't decode doesn't raise an error; the
     *  video plays silently. Ask the server to convert it, once per title. */
    private void checkAudioPlayable(Tracks tracks) {
        // Checked only in direct play and at most once per title.
        if (triedAudioConvert || !"DirectPlay".equals(playMethod)) return;
        if (!tracks.containsType(C.TRACK_TYPE_AUDIO)) return;
        // The active group is found by the chosen audio's position, falling back to the first
        // audio group.
        Tracks.Group active = nthGroup(tracks, C.TRACK_TYPE_AUDIO,
                ordinalOf(streams(), "Audio", audioIndex, false), false);
        if (active == null) {
            for (Tracks.Group g : tracks.getGroups()) {
                if (g.getType() == C.TRACK_TYPE_AUDIO) { active = g; break; }
            }
        }
        // A group the device cannot decode leads to a one-off server conversion that is not saved.
        if (active == null || active.isSupported()) return;
        triedAudioConvert = true;
        convertAudio(false);
    }

    private String currentAudioCodec() {
        // Lower-cased codec of the chosen audio stream, or empty when it is not in the list.
        JSONObject s = streamAt(streams(), audioIndex);
        return s == null ? "" : s.optString("Codec").toLowerCase(Locale.US);
    }

    /** Audio codecs the server should convert: the saved ones plus this
     *  title's. */
    private Set<String> convertSet() {
        // A copy, because a set returned by getStringSet must not be changed.
        Set<String> s = new HashSet<>(prefs.getStringSet("convertAudio", Collections.emptySet()));
        if (!tempConvert.isEmpty()) s.add(tempConvert);
        return s;
    }

    /** Restart with the current audio codec converted by the server;
     *  {@code persist} also remembers the codec. */
    private void convertAudio(boolean persist) {
        // Nothing happens when the current audio codec is unknown.
        String codec = currentAudioCodec();
        if (codec.isEmpty()) return;
        if (persist) {
            // Persisting adds the codec to the saved set, so later titles ask for conversion too.
            Set<String> s = new HashSet<>(
                    prefs.getStringSet("convertAudio", Collections.emptySet()));
            s.add(codec);
            prefs.edit().putStringSet("convertAudio", s).apply();
        }
        // Cleared by startItem, so the one-off conversion lasts for this title.
        tempConvert = codec;
        restartStream(audioIndex, subtitleIndex < 0 ? -2 : subtitleIndex, "Converting the sound for this TV…");
    }

    /**
     * Reports the first ready state, counts stalls, and decides what follows an ended title.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        if (spActive) spPlaybackState(state);
        // reportStopped clears reportedStart, so the first ready state after a restart reports a
        // new start with the new session.
        if (state == Player.STATE_READY && !reportedStart) {
            reportedStart = true;
            everPlayed = true;
            report("/Sessions/Playing");
        } else if (state == Player.STATE_BUFFERING && everPlayed && qualityChoice == 0) {
            noteStall();
        } else if (state == Player.STATE_ENDED && spActive) {
            // In Watch Together the group decides what comes next.
            reportStopped(player.getDuration() > 0 ? player.getDuration() : player.getCurrentPosition());
            // Asks the group to move on; if it does not within 6 s and the title is still ended,
            // the player leaves without reporting the stop again.
            spRequest("NextItem", spPlaylistBody());
            main.postDelayed(() -> {
                if (!finishing && player != null
                        && player.getPlaybackState() == Player.STATE_ENDED) {
                    finishPlayback(false);
                }
            }, 6000);
        } else if (state == Player.STATE_ENDED) {
            reportStopped(player.getDuration() > 0 ? player.getDuration() : player.getCurrentPosition());
            // Example: with STILL_AFTER_TITLES at 2, the second title in a row to end without
            // input brings up the prompt instead of continuing.
            titlesWithoutInput++;
            boolean ask = titlesWithoutInput >= STILL_AFTER_TITLES;
            if (nextEpisode != null && autoplayNext) {
                if (ask) askStillWatching("next");
                else showUpNext();
            } else {
                if (ask) askStillWatching("end");
                else finishPlayback(false);
            }
        }
    }

    /**
     * After the start is reported, every play or pause change reports progress.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (reportedStart) report("/Sessions/Playing/Progress");
    }

    /**
     * Logs the error, reconnects if playback had worked and the budget allows, steps down the
     * playback method, or closes.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        // Errors from a stream that is being replaced are ignored.
        if (restarting) return;
        noteProblem(error.getErrorCodeName() + " at "
                + clockText(player.getCurrentPosition()) + " (" + playMethod + ")");
        // After playback has worked, try to reconnect in place a limited
        // number of times.
        if (everPlayed && mayRecover()) {
            toast("Reconnecting…");
            // A direct file is prepared again in place; a stream is restarted from the current
            // position.
            if ("DirectPlay".equals(playMethod)) {
                player.prepare();
                player.play();
            } else {
                restartStream(audioIndex, subtitleIndex < 0 ? -2 : subtitleIndex, null, player.getCurrentPosition());
            }
            return;
        }

        // Otherwise step down: no direct play, then no direct stream.
        if (fallback < 2 && !"Transcode".equals(playMethod)) {
            // Example: DirectPlay at 0 goes to 1 (no direct play), DirectStream goes to 2
            // (transcode only); a Transcode stream does not step down.
            fallback = "DirectPlay".equals(playMethod) ? Math.max(1, fallback + 1) : 2;
            int level = fallback;
            // The current position is carried into the new request in ticks.
            long start = Math.max(0, player.getCurrentPosition()) * TICKS_PER_MS;
            final int token = loadToken;
            toast("Switching to a compatible stream…");
            io.execute(() -> {
                try {
                    JSONObject info = playbackInfo(itemId, start, level, audioIndex,
                            subtitleIndex < 0 ? -2 : subtitleIndex);
                    main.post(() -> {
                        if (token != loadToken || finishing) return;
                        play(info, start, audioIndex, subtitleIndex < 0 ? -2 : subtitleIndex);
                    });
                } catch (Exception ex) {
                    // Any failure to get the lower-level stream closes the player.
                    main.post(() -> fail("Couldn't play this video."));
                }
            });
            return;
        }
        // Nothing left to try: the error name goes into the message.
        fail("Couldn't play this video (" + error.getErrorCodeName() + ").");
    }

    /** Adds a line to the problem log shown in Playback info; the newest
     *  line plus up to five older ones are kept. */
    private void noteProblem(String what) {
        // Episodes are named by series and episode label, other items by name.
        String title = "Episode".equals(item.optString("Type"))
                ? item.optString("SeriesName") + " " + episodeLabel(item)
                : item.optString("Name");
        String line = DateFormat.format("MMM d, h:mm a", new Date())
                + "  " + title + ": " + what;
        String old = prefs.getString("problems", "");
        StringBuilder b = new StringBuilder(line);
        // Example: with six older lines stored, the new line plus the first five are kept and the
        // sixth is dropped.
        String[] prior = old.isEmpty() ? new String[0] : old.split("\n");
        for (int i = 0; i < Math.min(5, prior.length); i++) b.append('\n').append(prior[i]);
        prefs.edit().putString("problems", b.toString()).apply();
    }

    // bounded recovery: at most RECOVERY_MAX reconnects per RECOVERY_WINDOW_MS,
    // so a dead stream can't keep the player reconnecting forever.
    private static final int RECOVERY_MAX = 2;
    /**
     * Reconnects allowed within one RECOVERY_WINDOW_MS window; recoveryWindowStart starts at 0, so
     * the first call opens a fresh window.
     */
    private static final long RECOVERY_WINDOW_MS = 60_000;
    private int recoveries;
    private long recoveryWindowStart;

    /** True while a reconnect is still within budget. Resets the budget once
     *  the window elapses. */
    private boolean mayRecover() {
        // Example: errors at 0 s, 10 s and 20 s allow the first two reconnects and refuse the
        // third; an error at 70 s opens a new window.
        long now = SystemClock.elapsedRealtime();
        if (now - recoveryWindowStart > RECOVERY_WINDOW_MS) {
            recoveryWindowStart = now;
            recoveries = 0;
        }
        return ++recoveries <= RECOVERY_MAX;
    }

    // ---------------------------------------------------------------- reporting

    private JSONObject playState(long positionMs) throws Exception {
        // IsPaused follows isPlaying, so buffering is reported as paused.
        return new JSONObject()
                .put("ItemId", itemId)
                .put("MediaSourceId", mediaSourceId)
                .put("PlaySessionId", playSessionId)
                .put("PositionTicks", Math.max(0, positionMs) * TICKS_PER_MS)
                .put("CanSeek", true)
                .put("PlayMethod", playMethod)
                .put("AudioStreamIndex", audioIndex)
                .put("SubtitleStreamIndex", subtitleIndex)
                .put("PlaybackRate", player != null ? player.getPlaybackParameters().speed : 1.0)
                .put("IsPaused", player != null && !player.isPlaying());
    }

    /**
     * The body is built on the main thread, where the player is read, and sent on io; failures are
     * ignored.
     */
    private void report(String suffix) {
        if (player == null || itemId.isEmpty() || io.isShutdown()) return;
        try {
            JSONObject body = playState(player.getCurrentPosition());
            io.execute(() -> { try { jf.postJson(suffix, body); } catch (Exception ignored) {} });
        } catch (Exception ignored) {}
    }

    private void reportStopped(long positionMs) {
        if (!reportedStart || itemId.isEmpty() || io.isShutdown()) return;
        // Cleared before sending, so a second call before the next start does nothing.
        reportedStart = false;
        try {
            JSONObject body = playState(positionMs);
            // Streamed sessions also have their server encoding deleted; the session id is
            // captured before a restart can replace it.
            boolean wasTranscode = !"DirectPlay".equals(playMethod);
            String sid = playSessionId;
            io.execute(() -> {
                try { jf.postJson("/Sessions/Playing/Stopped", body); } catch (Exception ignored) {}
                if (wasTranscode) {
                    try {
                        jf.delete("/Videos/ActiveEncodings?deviceId=" + enc(jf.deviceId)
                                + "&playSessionId=" + enc(sid));
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Pauses when the activity is no longer visible and reports the paused state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Pause when the activity is no longer visible.
        if (!finishing && player != null) {
            player.pause();
            report("/Sessions/Playing/Progress");
        }
    }

    /**
     * Runs finishPlayback if nothing else did, so the player is released and the socket closed.
     */
    @Override
    protected void onDestroy() {
        // Safety net for any path that reached onDestroy without going through
        // finishPlayback.
        if (!finishing) finishPlayback();
        // Only clears current if a newer player has not taken its place.
        if (current == this) current = null;
        super.onDestroy();
    }

    // ---------------------------------------------------------------- helpers

    private void fail(String message) {
        // Logs the problem, shows a message and closes; a second call while finishing does
        // nothing.
        if (finishing) return;
        noteProblem("closed: " + message);
        // The result reports failed only when nothing ever played, matching the toast that says
        // the title opens in the regular player.
        failed = !everPlayed;
        Toast.makeText(this, everPlayed ? message : "Opening it in the regular player…",
                Toast.LENGTH_LONG).show();
        finishPlayback();
    }

    private boolean failed;

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs every 500 ms until finishing: clock, Watch Together ping, skip button, and the
     * long-idle check.
     */
    private final Runnable uiTick = new Runnable() {
        @Override public void run() {
            if (finishing) return;
            if (view.isControllerFullyVisible()) updateClock();
            if (spActive) spCheckDrift();
            updateSkip();
            // Long playback without any input: pause and ask.
            if (player != null && player.isPlaying()
                    && stillPanel.getVisibility() != View.VISIBLE
                    && SystemClock.elapsedRealtime() - lastInputAt > STILL_AFTER_MS) {
                player.pause();
                askStillWatching("resume");
            }
            main.postDelayed(this, 500);
        }
    };

    // ---- skip segments ----

    /** Shows a skip button while the position is inside a media segment;
     *  label and action are decided together. */
    private void updateSkip() {
        // Hidden while up-next, a side panel or the prompt is showing.
        if (player == null || upNext.getVisibility() == View.VISIBLE
                || sidePanel.getVisibility() == View.VISIBLE
                || stillPanel.getVisibility() == View.VISIBLE) { hideSkip(); return; }
        // Playback position in ticks, to compare with segment bounds.
        long pos = player.getCurrentPosition() * TICKS_PER_MS;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject s = segments.optJSONObject(i);
            if (s == null) continue;
            long start = s.optLong("StartTicks"), end = s.optLong("EndTicks");
            // The button hides for the last second of a segment: 10,000,000 ticks are 1 s.
            // Example: a segment ending at 900,000,000 shows the button until 89 s.
            if (pos < start || pos >= end - 10_000_000L) continue;
            String type = s.optString("Type");
            String label, action;
            // Unknown segment types are passed over and the next segment is checked.
            switch (type) {
                case "Intro": label = "Skip Intro"; action = "seek"; break;
                case "Outro":
                    if (nextEpisode != null) { label = "Next Episode"; action = "next"; }
                    else { label = "Skip Credits"; action = "seek"; }
                    break;
                case "Recap": label = "Skip Recap"; action = "seek"; break;
                case "Preview": label = "Skip Preview"; action = "seek"; break;
                case "Commercial": label = "Skip Commercial"; action = "seek"; break;
                default: continue;
            }
            // Example: an end of 900,000,000 ticks gives "seek:90000"; onSkip parses the part
            // after the colon.
            action += ":" + (end / TICKS_PER_MS);
            skipAction = action;
            // Text and focus are touched only when the button appears or its label changes, so
            // focus is not taken twice a second.
            if (skip.getVisibility() != View.VISIBLE || !label.contentEquals(skip.getText())) {
                skip.setText(label);
                skip.setVisibility(View.VISIBLE);
                // Takes focus only while the controller is hidden, so OK presses the button.
                if (!view.isControllerFullyVisible()) skip.requestFocus();
            }
            return;
        }
        hideSkip();
    }

    /**
     * Always clears the action, even when the button was already hidden.
     */
    private void hideSkip() {
        if (skip != null && skip.getVisibility() == View.VISIBLE) {
            skip.setVisibility(View.GONE);
        }
        skipAction = "";
    }

    private void onSkip() {
        // An outro with a next episode starts it instead of seeking.
        if (skipAction.startsWith("next")) {
            playNextEpisode();
            return;
        }
        if (skipAction.startsWith("seek:")) {
            // substring(5) drops "seek:". A malformed number just leaves the button to hide.
            // seekTo asks the group in Watch Together and records the jump for the stall count.
            try { seekTo(Long.parseLong(skipAction.substring(5))); }
            catch (NumberFormatException ignored) {}
        }
        hideSkip();
    }

    // ---- "Still watching?" ----
    private static final int STILL_AFTER_TITLES = 2;
    /**
     * Seconds left on the prompt's countdown.
     */
    private int stillLeft;
    /**
     * Counts down once a second while the prompt is visible; at zero goIdle closes the player.
     */
    private final Runnable stillTick = new Runnable() {
        @Override public void run() {
            // Stops when the prompt was closed, so a late tick does nothing.
            if (stillPanel.getVisibility() != View.VISIBLE) return;
            if (--stillLeft <= 0) { goIdle(); return; }
            stillCountdown.setText("Stopping in " + clockText(stillLeft * 1000L)
                    + " if there's no answer");
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Shows the still-watching prompt for a reason: "next", "end" or "resume". Other overlays
     * close and the keys go to the prompt.
     */
    private void askStillWatching(String reason) {
        stillMode = reason;
        hideSkip();
        hideUpNext();
        closePanel(false);
        view.hideController();
        String series = item.optString("SeriesName");
        // For "next" the prompt names the coming episode; otherwise the series name, or the item
        // name when there is none.
        if ("next".equals(reason) && nextEpisode != null) {
            stillTitle.setText("Next: " + (series.isEmpty() ? "" : series + " · ")
                    + episodeLabel(nextEpisode));
        } else stillTitle.setText(series.isEmpty() ? item.optString("Name") : series);
        stillLeft = STILL_TIMEOUT_SECONDS;
        stillCountdown.setText("Stopping in " + clockText(stillLeft * 1000L) + " if there's no answer");
        view.hideController();
        view.setUseController(false); // keys belong to the prompt now
        stillPanel.setVisibility(View.VISIBLE);
        stillContinue.requestFocus();
        // Restarting the tick gives the full 120 seconds from now.
        main.removeCallbacks(stillTick);
        main.postDelayed(stillTick, 1000);
    }

    private void hideStillWatching() {
        if (stillPanel == null) return;
        main.removeCallbacks(stillTick);
        // The controller is enabled again only when no side panel needs it disabled.
        if (stillPanel.getVisibility() == View.VISIBLE && sidePanel.getVisibility() != View.VISIBLE) view.setUseController(true);
        stillPanel.setVisibility(View.GONE);
    }

    /** "Keep watching": play the next episode, leave after a finished
     *  title, or resume. */
    private void keepWatching() {
        // Read before hiding, since the answer depends on why the prompt was shown.
        String reason = stillMode;
        hideStillWatching();
        // An answer is input, so both the title count and the idle clock reset.
        noteInput();
        if ("next".equals(reason)) playNextEpisode();
        else if ("end".equals(reason)) finishPlayback(false);
        else if (player != null) player.play();
    }

    /** Nobody answered the prompt: leave as idle. */
    private void goIdle() {
        // Marks the result idle and resets the title count for the next player.
        hideStillWatching();
        idle = true;
        titlesWithoutInput = 0;
        // Only the "resume" prompt still has a stop to report; "next" and "end" reported it when
        // the title ended.
        finishPlayback("resume".equals(stillMode));
    }

    // ---- up next -----------------------------------------------------------
    private int countdown;
    /**
     * Counts down once a second while the card is visible; at zero the next episode starts.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override public void run() {
            if (upNext.getVisibility() != View.VISIBLE) return;
            // Example: starting from 10 the card shows 9 down to 1 and plays on the tenth tick.
            if (--countdown <= 0) { playNextEpisode(); return; }
            upNextLabel.setText("Up next in " + countdown + "s");
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Shows the up-next card for nextEpisode, which the caller has checked is not null, and starts
     * its countdown.
     */
    private void showUpNext() {
        hideSkip();
        closePanel(false);
        view.hideController();
        countdown = UP_NEXT_SECONDS;
        upNextLabel.setText("Up next in " + countdown + "s");
        upNextTitle.setText(episodeLabel(nextEpisode));
        upNextImage.setVisibility(View.GONE);
        String nextId = nextEpisode.optString("Id");
        JSONObject tags = nextEpisode.optJSONObject("ImageTags");
        // The episode image loads in the background and appears only if the card is still showing.
        if (tags != null && tags.has("Primary")) {
            String url = jf.url("/Items/" + nextId + "/Images/Primary?maxWidth=800&tag=" + tags.optString("Primary"));
            images.execute(() -> {
                Bitmap bmp = fetchBitmap(url);
                main.post(() -> {
                    if (bmp != null && upNext.getVisibility() == View.VISIBLE) {
                        upNextImage.setImageBitmap(bmp);
                        upNextImage.setVisibility(View.VISIBLE);
                    }
                });
            });
        }
        view.hideController();
        view.setUseController(false);
        upNext.setVisibility(View.VISIBLE);
        upNextPlay.requestFocus();
        main.removeCallbacks(countdownTick);
        main.postDelayed(countdownTick, 1000);
    }

    /**
     * Stops the countdown and hides the card, enabling the controller again when no panel needs it
     * off.
     */
    private void hideUpNext() {
        if (upNext == null) return;
        main.removeCallbacks(countdownTick);
        if (upNext.getVisibility() == View.VISIBLE && sidePanel.getVisibility() != View.VISIBLE) view.setUseController(true);
        upNext.setVisibility(View.GONE);
    }

    private void playNextEpisode() { playEpisode(nextEpisode); }

    /**
     * Stops the current title, reporting where it stopped, and starts the given episode at its
     * resume point; null closes the player.
     */
    private void playEpisode(JSONObject ep) {
        if (ep == null) { finishPlayback(); return; }
        reportStopped(player.getCurrentPosition());
        hideUpNext();
        player.stop();
        ctlTitle.setText(ep.optString("SeriesName", ctlTitle.getText().toString()));
        ctlSubtitle.setText(episodeLabel(ep));
        JSONObject ud = ep.optJSONObject("UserData");
        // An unwatched episode resumes at its saved position; a watched one starts from the
        // beginning.
        long start = ud != null && !ud.optBoolean("Played") ? ud.optLong("PlaybackPositionTicks") : 0;
        startItem(ep.optString("Id"), start);
    }

    /**
     * Sends a synthetic key press through dispatchKeyEvent, so remote navigation follows the same
     * rules as the TV remote.
     */
    private void pressKey(int keyCode) {
        long t = SystemClock.uptimeMillis();
        dispatchKeyEvent(new KeyEvent(t, t,
                KeyEvent.ACTION_DOWN, keyCode, 0));
        dispatchKeyEvent(new KeyEvent(t, t,
                KeyEvent.ACTION_UP, keyCode, 0));
    }

    /**
     * Set once by finishPlayback; most callbacks and background results check it and do nothing
     * afterwards.
     */
    private boolean finishing;
    private void finishPlayback() { finishPlayback(true); }

    /** @param reportStop whether to report the stop to the server; false
     *  when it was already reported. */
    private void finishPlayback(boolean reportStop) {
        // Runs once: timers cleared, socket stopped, stop reported if asked, player released,
        // executors stopped, result set.
        if (finishing) return;
        finishing = true;
        // Removes every pending callback, including the ticks and any Watch Together actions.
        main.removeCallbacksAndMessages(null);
        if (remoteSocket != null) remoteSocket.stop();
        if (player != null) {
            if (reportStop) reportStopped(player.getCurrentPosition());
            player.release();
            player = null;
        }
        // shutdown lets the already-queued stop report and encoding delete run; images are stopped
        // at once with shutdownNow.
        io.shutdown();
        images.shutdownNow();
        Intent result = new Intent()
                .putExtra(RESULT_ITEM_ID, itemId)
                .putExtra(RESULT_FAILED, failed)
                .putExtra(RESULT_IDLE, idle);
        // A remote play request this player handed back.
        if (pendingPlay != null) result.putExtra(RESULT_PLAY, pendingPlay);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Back closes the top-most thing first: the prompt, then a panel, then the up-next card
     * (leaving), then the controller; otherwise the player closes.
     */
    @Override
    public void onBackPressed() {
        if (stillPanel.getVisibility() == View.VISIBLE) { stillStop.performClick(); return; }
        if (closePanel(true)) return;
        if (upNext.getVisibility() == View.VISIBLE) { finishPlayback(); return; }
        if (view.isControllerFullyVisible()) { view.hideController(); return; }
        finishPlayback();
    }

    /**
     * Routes keys to the side panel, the prompt, scrubbing, or the controller, in that order.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press while the controller is visible restarts the hide timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN && view.isControllerFullyVisible()) {
            scheduleControlsHide();
        }
        // An open panel owns the keys.
        if (sidePanel.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) noteInput();
            // Keys the panel does not handle go to the normal path, so Back reaches onBackPressed.
            if (panelKey(event)) return true;
            return super.dispatchKeyEvent(event);
        }
        // The still-watching prompt uses normal focus handling.
        if (stillPanel.getVisibility() == View.VISIBLE) return super.dispatchKeyEvent(event);
        // Input while the prompt is up is counted when it answers, in keepWatching.
        if (event.getAction() == KeyEvent.ACTION_DOWN) noteInput();
        // A focused skip button or the up-next card keeps the d-pad.
        boolean keepButtonFocus = upNext.getVisibility() == View.VISIBLE
                || (skip.getVisibility() == View.VISIBLE && skip.hasFocus());
        int code = event.getKeyCode();
        // Left and Right scrub when the controller is hidden or the time bar has focus; otherwise
        // they move focus between controls.
        if (!keepButtonFocus && player != null && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                && (!view.isControllerFullyVisible() || timeBar.hasFocus())) {
            return scrubKey(event);
        }
        // With the controller hidden: Up/Down show it, OK toggles play/pause.
        if (!keepButtonFocus && event.getAction() == KeyEvent.ACTION_DOWN
                && player != null && !view.isControllerFullyVisible()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (player.isPlaying()) uiPlayer.pause(); else uiPlayer.play();
                    view.showController();
                    return true;
            }
        }
        // Keeps the controller showing while keys are used on it.
        if (event.getAction() == KeyEvent.ACTION_DOWN && view.isControllerFullyVisible()) {
            view.showController();
        }
        return super.dispatchKeyEvent(event);
    }

    // ---------------------------------------------------------------- remote control

    private RemoteSocket remoteSocket;

    /**
     * Recent commands as {fingerprint, source, time}; entries older than 1.5 s are dropped on each
     * call.
     */
    private final List<Object[]> recentCommands = new ArrayList<>();

    /** The same command can arrive from the socket and from the page. A copy
     *  from the other source within 1.5 s is dropped; entries are keyed on
     *  command, index and seek position. */
    private boolean firstCopy(String source, String raw) {
        // Example: a Seek to 600,000,000 ticks has the fingerprint "Seek||600000000"; a string
        // that is not JSON is its own fingerprint.
        String fp = raw;
        try {
            JSONObject o = new JSONObject(raw);
            fp = o.optString("command") + "|" + o.optString("index") + "|" + o.optLong("seekTicks");
        } catch (Exception ignored) {}
        long now = SystemClock.elapsedRealtime();
        recentCommands.removeIf(e -> now - (long) e[2] > 1500);
        for (Iterator<Object[]> it = recentCommands.iterator(); it.hasNext(); ) {
            Object[] e = it.next();
            // A copy from the other source removes the entry and is dropped; copies from the same
            // source pass.
            if (e[0].equals(fp) && !e[1].equals(source)) { it.remove(); return false; }
        }
        recentCommands.add(new Object[]{fp, source, now});
        return true;
    }

    /** A command from the page, handled like one from the socket. */
    static void remote(String json) {
        // Called from outside this activity; the work is moved to the UI thread, where firstCopy
        // and onRemote run.
        PlayerActivity open = current;
        if (open != null) {
            open.runOnUiThread(() -> {
                if (open.firstCopy("page", json)) open.onRemote(json);
            });
        }
    }

    /** Jump to the next or previous chapter; without chapters 10 min forward
     *  or 5 min back. */
    private void jumpChapter(boolean forward) {
        // Seeks to a chapter start, capped 2 s before the end, then shows the controller and a
        // brief preview.
        if (player == null) return;
        long pos = player.getCurrentPosition();
        JSONArray chs = item.optJSONArray("Chapters");
        long target = -1;
        // Going back from just inside a chapter goes to the one before it.
        final long slack = forward ? 1000 : 3000;
        // With one chapter or none, the fixed jumps are used.
        if (chs != null && chs.length() > 1) {
            for (int i = 0; i < chs.length(); i++) {
                JSONObject c = chs.optJSONObject(i);
                if (c == null) continue;
                long st = c.optLong("StartPositionTicks") / TICKS_PER_MS;
                // Example: chapters at 0, 300 s and 600 s; going back from 302 s skips 300 s,
                // which is within the 3 s slack, and lands on 0.
                if (forward) { if (st > pos + slack) { target = st; break; } }
                else if (st < pos - slack) target = st; // last one before us
            }
        }
        if (target < 0) {
            // Example: without chapters, 20 minutes in goes to 30 minutes forward or 15 minutes
            // back, not below zero.
            target = forward ? pos + 600_000 : Math.max(0, pos - 300_000);
        }
        long dur = player.getDuration();
        if (dur > 0 && dur != C.TIME_UNSET) target = Math.min(target, dur - 2000);
        // seekTo asks the group in Watch Together.
        seekTo(target);
        view.showController();
        showPreviewBriefly();
    }

    private void onRemote(String json) {
        // Handles one remote command after dropping duplicates; it counts as input and keeps the
        // controller showing.
        if (player == null || finishing) return;
        JSONObject cmd;
        try { cmd = new JSONObject(json); } catch (Exception e) { return; }
        noteInput();
        if (view.isControllerFullyVisible()) scheduleControlsHide();
        // While the still-watching prompt is up, select/back/arrows act on it.
        if (stillPanel.getVisibility() == View.VISIBLE) {
            String event = cmd.optString("command");
            if ("Select".equals(event) || "PlayPause".equals(event)
                    || "Unpause".equals(event)) {
                stillContinue.performClick();
                return;
            }
            if ("Back".equals(event) || "Stop".equals(event)) {
                stillStop.performClick();
                return;
            }
            if (event.startsWith("Move")) {
                // Any Move command other than Left, Right or Up is sent as Down.
                int keyForMove = event.equals("MoveLeft") ? KeyEvent.KEYCODE_DPAD_LEFT
                        : event.equals("MoveRight") ? KeyEvent.KEYCODE_DPAD_RIGHT
                        : event.equals("MoveUp") ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
                pressKey(keyForMove);
                return;
            }
        }
        // Playback commands go through uiPlayer or seekTo, so Watch Together receives them as
        // group requests; most then report progress.
        switch (cmd.optString("command")) {
            case "Unpause":
                uiPlayer.play();
                report("/Sessions/Playing/Progress");
                break;
            case "Pause":
                uiPlayer.pause();
                report("/Sessions/Playing/Progress");
                break;
            case "PlayPause":
                if (player.isPlaying()) uiPlayer.pause(); else uiPlayer.play();
                report("/Sessions/Playing/Progress");
                break;
            case "Stop":
                finishPlayback();
                break;
            case "Seek":
                // Seek ticks are converted to milliseconds; 600,000,000 ticks become 60 s.
                seekTo(cmd.optLong("seekTicks") / TICKS_PER_MS);
                report("/Sessions/Playing/Progress");
                break;
            case "NextTrack":
                jumpChapter(true);
                report("/Sessions/Playing/Progress");
                break;
            case "PreviousTrack":
                jumpChapter(false);
                report("/Sessions/Playing/Progress");
                break;
            case "FastForward":
                uiPlayer.seekForward();
                report("/Sessions/Playing/Progress");
                break;
            case "Rewind":
                uiPlayer.seekBack();
                report("/Sessions/Playing/Progress");
                break;
            case "SetAudioStreamIndex": {
                // A missing or negative index is ignored for audio.
                int i = cmd.has("index") ? cmd.optInt("index", -1) : -1;
                if (i >= 0) chooseAudio(cmd.optInt("index"));
                break;
            }
            case "SetSubtitleStreamIndex": {
                int i = cmd.has("index") ? cmd.optInt("index", -1) : -1;
                chooseSubtitle(i); // a negative index turns them off
                break;
            }
            case "ToggleContextMenu":
                view.showController();
                break;
            // Navigation: the remote drives the UI via key presses.
            case "MoveUp": pressKey(KeyEvent.KEYCODE_DPAD_UP); break;
            case "MoveDown": pressKey(KeyEvent.KEYCODE_DPAD_DOWN); break;
            case "MoveLeft": pressKey(KeyEvent.KEYCODE_DPAD_LEFT); break;
            case "MoveRight": pressKey(KeyEvent.KEYCODE_DPAD_RIGHT); break;
            case "Select": pressKey(KeyEvent.KEYCODE_DPAD_CENTER); break;
            // Back is handled as if the remote's back key was pressed.
            case "Back": onBackPressed(); break;
        }
    }

    /** A play request from the socket. Videos replace the current title;
     *  anything else is handed back through the result. */
    private void onRemotePlay(JSONObject msg) {
        // Fetches the requested item's type; videos replace the current title, other types close
        // this player and hand the request back.
        if (finishing || player == null) return;
        JSONArray ids = msg.optJSONArray("ItemIds");
        String command = msg.optString("PlayCommand", "PlayNow");
        // Only PlayNow and PlayShuffle replace the title; PlayShuffle plays the item at StartIndex
        // like PlayNow.
        if (ids == null || ids.length() == 0
                || (!"PlayNow".equals(command) && !"PlayShuffle".equals(command))) return;
        // StartIndex is clamped into the list: with three ids, 5 gives the last one.
        String id = ids.optString(Math.max(0, Math.min(msg.optInt("StartIndex", 0), ids.length() - 1)));
        long startTicks = msg.optLong("StartPositionTicks");
        String raw = msg.toString();
        io.execute(() -> {
            JSONObject found = null;
            try { found = jf.getJson("/Users/" + jf.userId + "/Items/" + id); } catch (Exception ignored) {}
            final JSONObject detail = found;
            main.post(() -> {
                if (finishing || player == null) return;
                String type = detail == null ? "" : detail.optString("Type");
                // An item that could not be fetched has no type and is handed back too.
                if (!"Movie".equals(type) && !"Episode".equals(type) && !"Video".equals(type)
                        && !"MusicVideo".equals(type)) {
                    pendingPlay = raw;
                    finishPlayback();
                    return;
                }
                JSONObject ud = detail.optJSONObject("UserData");
                long resume = ud != null && !ud.optBoolean("Played") ? ud.optLong("PlaybackPositionTicks") : 0;
                // Playing something else leaves the Watch Together group first.
                if (spActive) {
                    spRequest("Leave", null);
                    spActive = false;
                }
                reportStopped(player.getCurrentPosition());
                hideUpNext();
                hideStillWatching();
                player.stop();
                ctlTitle.setText("Episode".equals(detail.optString("Type"))
                        ? detail.optString("SeriesName") : detail.optString("Name"));
                ctlSubtitle.setText("");
                Toast.makeText(this, "Playing " + detail.optString("Name"), Toast.LENGTH_SHORT).show();
                // An explicit start position wins; otherwise the item's resume point.
                startItem(id, startTicks <= 0 ? resume : startTicks);
            });
        });
    }

    // =============================================================================
    // Watch Together (SyncPlay).
    // =============================================================================

    /** {@code localTime + offset = serverTime}. */
    private long spOffset, spRtt;
    /**
     * When the last Ping was sent (elapsed realtime); spCheckDrift sends one every 15 s.
     */
    private long spLastPing;
    /** Whether Ready has been sent for this title. */
    private boolean spReadySent;
    /** Send Ready again once the player is ready after a group seek. */
    private boolean spAwaitReady;
    private boolean spWasPlaying;
    /** When this device last asked the group to pause (elapsed realtime). */
    private long spAskedPauseAt;
    /** Bumped by every command; scheduled actions from older ones are dropped. */
    private int spGen;
    /** Playlist entry of the last countdown. */
    private String spStartedEntry = "";

    /** Full-screen countdown shown before a group unpause. */
    private final class CountdownView extends View {

        /**
         * One paint reused for every shape and text, reset for each part of the drawing.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        /**
         * Background gradient, rebuilt when the view size changes.
         */
        private RadialGradient wash;
        /**
         * endAt is the elapsed-realtime moment the countdown ends; shownAt is when the current
         * numeral first appeared.
         */
        private long endAt, shownAt;
        /**
         * The kicker and title text, and the numeral on screen, which drives the step-in
         * animation.
         */
        private String kicker = "", title = "", shown = "";

        /**
         * Starts hidden and takes no focus or clicks, so keys keep going to the activity.
         */
        CountdownView(Context c) {
            super(c);
            setVisibility(GONE);
            setFocusable(false);
            setClickable(false);
        }

        /**
         * Sets the end time and texts, fades in from transparent when hidden, and starts the
         * redraw loop.
         */
        void start(long until, String who, String name) {
            endAt = until;
            kicker = who;
            title = name == null ? "" : name;
            shown = "";
            animate().cancel();
            if (getVisibility() != VISIBLE) { setAlpha(0f); setVisibility(VISIBLE); }
            animate().alpha(1f).setDuration(600).start();
            postInvalidateOnAnimation();
        }

        /**
         * Fades out over 600 ms and then hides; a second call while hidden does nothing.
         */
        void end() {
            if (getVisibility() != VISIBLE) return;
            animate().cancel();
            animate().alpha(0f).setDuration(600).withEndAction(
                    () -> setVisibility(GONE)).start();
        }

        /**
         * The gradient is centred and reaches three quarters of the larger side.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            wash = new RadialGradient(w / 2f, h / 2f,
                    Math.max(w, h) * .75f,
                    new int[]{0xF2120E09, 0xFA050403, 0xFF000000},
                    new float[]{0f, .62f, 1f},
                    Shader.TileMode.CLAMP);
        }

        /**
         * Redraws every animation frame until the end time, then fades itself out.
         */
        @Override protected void onDraw(Canvas c) {
            final long now = SystemClock.elapsedRealtime();
            float remaining = (endAt - now) / 1000f;
            // At or past the end time the view fades out instead of drawing.
            if (remaining <= 0) { end(); return; }
            final int w = getWidth(), h = getHeight();
            final float cx = w / 2f, cy = h / 2f;
            final float u = getResources().getDisplayMetrics().density;
            p.setShader(wash);
            p.setStyle(Paint.Style.FILL);
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);
            // Radius is 23 % of the shorter side, up to 150 dp.
            final float r = Math.min(Math.min(w, h) * .23f, 150f * u);
            // Example: 2.4 s left gives numeral 3 and an arc of (3 − 2.4) × 360 = 216°.
            final int digit = (int) Math.ceil(remaining);
            // Arc fills over each second.
            final float sweep = (digit - remaining) * 360f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, u));
            p.setColor(GOLD);
            p.setAlpha(140);
            c.drawCircle(cx, cy, r, p);
            p.setAlpha(70);
            c.drawCircle(cx, cy, r * .82f, p);
            p.setAlpha(45);
            c.drawLine(cx - r, cy, cx + r, cy, p);
            c.drawLine(cx, cy - r, cx, cy + r, p);
            p.setAlpha(18);
            p.setStrokeWidth(10f * u);
            c.drawCircle(cx, cy, r + 6f * u, p);
            p.setStrokeWidth(r * .18f);
            p.setAlpha(56);
            box.set(cx - r + r * .18f / 2, cy - r + r * .18f / 2,
                    cx + r - r * .18f / 2, cy + r - r * .18f / 2);
            // The arc is drawn only for the last three seconds.
            if (digit <= 3) c.drawArc(box, -90f, sweep, false, p);
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            p.setTextSize(13f * u);
            p.setLetterSpacing(.42f);
            p.setColor(GOLD);
            c.drawText(kicker, cx, cy - r - 30f * u, p);
            p.setLetterSpacing(0f);
            // A fresh numeral steps in larger and settles.
            final String label = String.valueOf(Math.min(3, digit));
            if (!label.equals(shown)) {
                shown = label;
                shownAt = now;
            }
            // The new numeral fades in and shrinks from 108 % to full size over 180 ms.
            float f = Math.min(1f, (now - shownAt) / 180f);
            p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
            p.setTextSize(r * 1.15f * (1.08f - .08f * f));
            p.setColor(0xFFF6EEDB);
            p.setAlpha((int) (255 * f));
            Paint.FontMetrics m = p.getFontMetrics();
            // Shifting by half of ascent plus descent centres the numeral vertically on the
            // circle.
            c.drawText(label, cx, cy - (m.ascent + m.descent) / 2f, p);
            if (!title.isEmpty()) {
                p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
                p.setTextSize(24f * u);
                p.setColor(0xD2F3EAD6);
                c.drawText(title, cx, cy + r + 44f * u, p);
            }
            // Asks for the next frame, which keeps the countdown moving.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Created on first use and added over the whole content view.
     */
    private CountdownView spCountdown;

    /** True when the entry differs from the last countdown's; remembers it. */
    private boolean spStartedEntry(String item) {
        // Example: the first countdown for an entry returns true ("NOW SHOWING"); later ones for
        // the same entry return false ("RESUMING").
        if (item.equals(spStartedEntry)) return false;
        spStartedEntry = item;
        return true;
    }

    /**
     * Converts the server start time to this device's elapsed realtime and shows the countdown
     * over the video.
     */
    private void spShowCountdown(long startAt, boolean changedEntry) {
        if (spCountdown == null) {
            spCountdown = new CountdownView(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(spCountdown,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        view.hideController();
        // Example: a start time 3,000 ms after spNow ends the countdown 3 s from now.
        spCountdown.start(SystemClock.elapsedRealtime() + (startAt - spNow()),
                changedEntry ? "NOW SHOWING" : "RESUMING",
                ctlTitle == null ? "" : ctlTitle.getText().toString());
    }

    private void spHideCountdown() {
        if (spCountdown != null) spCountdown.end();
    }

    private static final int GOLD = 0xFFD8B76E;

    /**
     * Server time the last countdown ended, -1 when none; a Pause right after a countdown uses it.
     */
    private long spLastWhen = -1;
    /**
     * Group and current playlist entry from the arguments or group messages; commands for another
     * group are dropped.
     */
    private String spGroupId = "", spPlaylistItemId = "";
    /**
     * Position the last countdown started from; Pause does not go back before it.
     */
    private long spLastPos;
    /**
     * True while in a Watch Together group; the ForwardingPlayer and seekTo check it.
     */
    private boolean spActive;

    /**
     * Wall-clock time corrected by the offset measured in spSyncClock.
     */
    private long spNow() {
        return System.currentTimeMillis() + spOffset;
    }

    /**
     * Sends a SyncPlay request on io, with an empty object for a null body; failures are ignored.
     */
    private void spRequest(String action, JSONObject body) {
        if (io.isShutdown()) return;
        JSONObject payload = body == null ? new JSONObject() : body;
        io.execute(() -> {
            try { jf.postJson("/SyncPlay/" + action, payload); } catch (Exception ignored) {}
        });
    }

    /**
     * Example: a fraction "1234567Z" is cut to "1234567" and gives 123 ms; "5Z" becomes "5000" and
     * gives 500 ms. Any failure gives 0, which callers treat as missing.
     */
    private static long spParse(String iso) {
        if (iso == null || iso.length() < 19) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long ms = f.parse(iso.substring(0, 19)).getTime();
            if (iso.length() > 20 && iso.charAt(19) == '.') {
                String frac = iso.substring(20).replaceAll("[^0-9].*$", "") + "000";
                ms += Long.parseLong(frac.substring(0, 3));
            }
            return ms;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Formats a UTC time with milliseconds and a trailing Z.
     */
    private static String spIso(long epochMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMs));
    }

    // ---- clock: offset against the server's UTC, from the fastest of six round trips

    private void spSyncClock() {
        // Six round trips to the server's time endpoint; the one with the shortest network time
        // gives the offset.
        long best = Long.MAX_VALUE;
        long bestOffset = 0;
        for (int i = 0; i < 6; i++) {
            try {
                long sentAt = System.currentTimeMillis();
                JSONObject u = jf.getJson("/GetUtcTime");
                long backAt = System.currentTimeMillis();
                long receivedAt = spParse(u.optString("RequestReceptionTime"));
                long answeredAt = spParse(u.optString("ResponseTransmissionTime"));
                if (receivedAt == 0 || answeredAt == 0) continue;
                // Round trip minus the server's own processing time. Example: sent at 1000,
                // received at 1600, answered at 1610, back at 1210 gives (210) - (10) = 200 ms.
                long rtt = (backAt - sentAt) - (answeredAt - receivedAt);
                if (rtt < best) {
                    best = rtt;
                    // Average of the two one-way differences. With the numbers above: ((1600 −
                    // 1000) + (1610 − 1210)) / 2 = 500, so the server runs 500 ms ahead.
                    bestOffset = ((receivedAt - sentAt) + (answeredAt - backAt)) / 2;
                }
            } catch (Exception ignored) {
            }
        }
        // If every round trip failed, the previous offset stays.
        if (best != Long.MAX_VALUE) {
            final long off = bestOffset;
            final long rtt = best;
            // Fields are set on the main thread, where they are read.
            main.post(() -> {
                spOffset = off;
                spRtt = rtt;
            });
        }
    }

    // ---- outbound ---------------------------------------------------------

    private JSONObject spPlaylistBody() {
        // Body naming the current playlist entry, empty if building it fails.
        try {
            return new JSONObject().put("PlaylistItemId", spPlaylistItemId);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Body with the corrected time, current position in ticks, play state and playlist entry.
     */
    private JSONObject spBody(boolean playing) {
        JSONObject body = new JSONObject();
        try {
            body.put("When", spIso(spNow()))
                    .put("PositionTicks", Math.max(0, player == null ? 0 : player.getCurrentPosition()) * TICKS_PER_MS)
                    .put("IsPlaying", playing)
                    .put("PlaylistItemId", spPlaylistItemId);
        } catch (Exception ignored) {}
        return body;
    }

    private void spAskPause() {
        // Recorded so the group's Pause can tell whether this device asked for it.
        spAskedPauseAt = SystemClock.elapsedRealtime();
        spRequest("Pause", null);
    }

    private void spSeek(long position) {
        try {
            spRequest("Seek", new JSONObject().put("PositionTicks", Math.max(0, position) * TICKS_PER_MS));
        } catch (Exception ignored) {}
    }

    /** Tell the group when this player is ready. */
    private void spPlaybackState(int state) {
        // Ready goes out once per title, and again after a group seek sets spAwaitReady.
        if (state == Player.STATE_READY && (!spReadySent || spAwaitReady)) {
            spReadySent = true;
            spAwaitReady = false;
            spRequest("Ready", spBody(spWasPlaying));
            spWasPlaying = false;
        }
    }

    /** Run an action at a server time, unless a newer command came first. */
    private void spAt(long serverTime, Runnable action) {
        // The generation at scheduling time is compared when the action runs, so any command
        // received in between cancels it; a time already passed runs on the next loop.
        final int gen = spGen;
        main.postDelayed(() -> {
            if (!finishing && player != null && spActive && gen == spGen) action.run();
        }, Math.max(0, serverTime - spNow()));
    }

    // ---- inbound ----------------------------------------------------------

    private boolean restarting;
    /**
     * Number of shifted subtitle files made in this activity, used to name each new one.
     */
    private int shiftCount;

    /**
     * Handles invites and group updates directly; commands are handled only while in a group and
     * for this group.
     */
    private void onSyncPlayMessage(String type, JSONObject data) {
        if (finishing || player == null) return;
        if ("Invite".equals(type)) {
            spJoin(data.optString("ItemId"));
            return;
        }
        if ("SyncPlayGroupUpdate".equals(type)) {
            spGroupUpdate(data);
            return;
        }
        if (!spActive || !"SyncPlayCommand".equals(type)) return;
        // Drop commands for a group we are not in.
        if (!data.optString("GroupId").isEmpty() && !spGroupId.isEmpty()
                && !data.optString("GroupId").equals(spGroupId)) return;

        // A missing or unreadable When is taken as now.
        long when = spParse(data.optString("When"));
        if (when == 0) when = spNow();
        final long commandAt = when;
        long wanted = data.optLong("PositionTicks") / TICKS_PER_MS;
        String command = data.optString("Command");
        spGen++; // supersedes any in-flight action
        switch (command) {
            case "Unpause": {
                // Example: an Unpause stamped T starts playing at T + 3,000 ms, after the
                // countdown; the player is moved to the group's position first if more than 300 ms
                // away.
                long at = commandAt + SP_COUNTDOWN_MS;
                spLastWhen = at;
                spLastPos = wanted;
                player.pause();
                if (Math.abs(player.getCurrentPosition() - wanted) > 300) {
                    doSeek(wanted);
                }
                spShowCountdown(at, spStartedEntry(spPlaylistItemId));
                spAt(at, () -> {
                    // Catch up if the countdown ended late.
                    long ahead = spNow() - at;
                    // Example: running 450 ms late seeks to the wanted position plus 450 ms before
                    // playing.
                    if (ahead > 300) doSeek(wanted + ahead);
                    player.play();
                });
                break;
            }
            case "Pause": {
                // Right after a countdown, go back no further than where it
                // started, and at most 3 s.
                long target = wanted;
                if (spLastWhen >= 0) {
                    // Example: a countdown started at 600,000 ms and the group pauses at 606,000:
                    // the target is max(600,000, 603,000) = 603,000.
                    target = Math.max(spLastPos, wanted - 3000);
                }
                final long settle = target;
                // A Pause within 8 s of this device's own request counts as asked here.
                boolean askedHere = SystemClock.elapsedRealtime() - spAskedPauseAt < 8000;
                spAskedPauseAt = 0;
                spLastWhen = -1;
                spHideCountdown();
                spAt(commandAt, () -> {
                    player.pause();
                    if (Math.abs(player.getCurrentPosition() - settle) > 250) doSeek(settle);
                });
                // If this device asked for the pause, tell the group where it settled.
                if (askedHere && Math.abs(settle - wanted) > 250) {
                    spAt(commandAt + 400, () -> spSeek(settle));
                }
                break;
            }
            case "Stop":
                spHideCountdown();
                finishPlayback();
                break;
            // The player pauses at the new position and sends Ready again once it can play there.
            case "Seek":
                spLastWhen = -1;
                spHideCountdown();
                player.pause();
                spAwaitReady = true;
                doSeek(wanted);
                // A player already ready sees no state change, so Ready is sent through a short
                // delay instead.
                if (player.getPlaybackState() == Player.STATE_READY) {
                    main.postDelayed(() -> spPlaybackState(Player.STATE_READY), 300);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The player the controller and key handlers use; it is the wrapper from syncAwarePlayer.
     */
    private Player uiPlayer;

    /** The player the controls use: in Watch Together, play, pause and
     *  seeks become requests to the group. */
    private Player syncAwarePlayer(Player base) {
        // Outside Watch Together every call passes through; inside, play, pause and seeks become
        // group requests.
        return new ForwardingPlayer(base) {
            @Override public void play() {
                if (spActive) spRequest("Unpause", null); else super.play();
            }
            @Override public void pause() {
                if (spActive) spAskPause(); else super.pause();
            }
            @Override public void setPlayWhenReady(boolean playWhenReady) {
                if (spActive) {
                    if (playWhenReady) spRequest("Unpause", null); else spAskPause();
                } else super.setPlayWhenReady(playWhenReady);
            }
            @Override public void seekTo(long positionMs) {
                if (spActive) spSeek(positionMs); else super.seekTo(positionMs);
            }
            @Override public void seekTo(int mediaItemIndex, long positionMs) {
                if (spActive) spSeek(positionMs); else super.seekTo(mediaItemIndex, positionMs);
            }
            @Override public void seekBack() {
                // Uses the same 10 s back and 30 s forward as the builder's increments.
                if (spActive) spSeek(getCurrentPosition() - 10000); else super.seekBack();
            }
            @Override public void seekForward() {
                if (spActive) spSeek(getCurrentPosition() + 30000); else super.seekForward();
            }
        };
    }

    /**
     * Held as one object so nudgeSubtitles can remove a pending run before posting a new one.
     */
    private final Runnable applyShift = this::applySubtitleShift;
    /**
     * Reports progress every 10 s while playing after the start was reported.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            if (finishing) return;
            if (reportedStart && player != null && player.isPlaying()) {
                report("/Sessions/Playing/Progress");
            }
            main.postDelayed(this, 10000);
        }
    };

    /**
     * Handles group membership changes and new playlist entries.
     */
    private void spGroupUpdate(JSONObject msg) {
        String type = msg.optString("Type");
        switch (type) {
            // Joining measures the clock offset again.
            case "GroupJoined":
                spActive = true;
                spGroupId = msg.optString("GroupId");
                io.execute(this::spSyncClock);
                toast("Joined Watch Together");
                break;
            case "NotInGroup":
            case "GroupLeft":
            case "GroupDoesNotExist":
                if (spActive) toast("Left Watch Together");
                spActive = false;
                spLastWhen = -1;
                spGen++;
                spHideCountdown();
                // Leaving resets the speed and cancels scheduled group actions.
                player.setPlaybackSpeed(1f);
                break;
            case "UserJoined":
            case "UserLeft": {
                String who = msg.optString("Data");
                if (!who.isEmpty()) toast(who
                        + ("UserJoined".equals(type) ? " joined" : " left")
                        + " Watch Together");
                break;
            }
            case "PlayQueue": {
                if (!spActive) break;
                JSONObject data = msg.optJSONObject("Data");
                JSONArray playlist = data == null ? new JSONArray() : Jellyfin.array(data, "Playlist");
                JSONObject entry = data == null ? null
                        : playlist.optJSONObject(data.optInt("PlayingItemIndex", -1));
                // The same entry already playing needs no reload.
                if (entry == null || entry.optString("PlaylistItemId").equals(spPlaylistItemId)) break;
                String id = entry.optString("ItemId");
                String playlistItemId = entry.optString("PlaylistItemId");
                long startTicks = data.optLong("StartPositionTicks");
                long updated = spParse(data.optString("LastUpdate"));
                // Example: a group that is playing and was last updated 10 s ago starts this
                // device 7 s further in; a paused group starts at its position.
                long start = data.optBoolean("IsPlaying") && updated > 0
                        ? startTicks + Math.max(0, spNow() - updated - 3000) * TICKS_PER_MS : startTicks;
                io.execute(() -> {
                    String itemType = "";
                    try {
                        itemType = jf.getJson("/Users/" + jf.userId + "/Items/" + id).optString("Type");
                    } catch (Exception ignored) {}
                    final String found = itemType;
                    main.post(() -> {
                        if (finishing) return;
                        // Audio items are not shown by this player, so it closes.
                        if ("Audio".equals(found) || "AudioBook".equals(found)) {
                            finishPlayback();
                            return;
                        }
                        reportStopped(player.getCurrentPosition());
                        player.stop();
                        spPlaylistItemId = playlistItemId;
                        // A new entry needs a new Ready and has no countdown yet.
                        spReadySent = false;
                        spLastWhen = -1;
                        startItem(id, start);
                    });
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ignored without a group id or when already in that group; otherwise a Join request is sent.
     */
    private void spJoin(String groupId) {
        if (groupId == null || groupId.isEmpty()) return;
        if (groupId.equals(spGroupId) && spActive) return;
        toast("Joining Watch Together…");
        try {
            spRequest("Join", new JSONObject().put("GroupId", groupId));
        } catch (Exception ignored) {
        }
    }

    /** Ping the group every 15 s with the measured round trip. */
    private void spCheckDrift() {
        // Sends the measured round trip as a Ping once every 15 s, driven by uiTick.
        long now = SystemClock.elapsedRealtime();
        if (now - spLastPing > 15000) {
            spLastPing = now;
            try {
                spRequest("Ping", new JSONObject().put("Ping", spRtt));
            } catch (Exception ignored) {
            }
        }
    }
}
