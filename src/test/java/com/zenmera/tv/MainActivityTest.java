/*
 * Drives MainActivity under Robolectric and checks what it does around its WebView. It covers the
 * start page and settings, the JavaScript bridge, link and error handling, recovery after a
 * renderer crash, fullscreen views, deep links, remote and gamepad keys, voice search, back
 * navigation, the player hand-off and the stored session. Most checks read the last JavaScript the
 * activity evaluated through js, and answer for the page through the stored callback with answer.
 * bridge and webView come from OrchardStart, and every test starts from a fresh activity built in
 * open.
 */
package com.zenmera.tv;

import static com.zenmera.tv.OrchardStart.bridge;
import static com.zenmera.tv.OrchardStart.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * open sets all three again, so a test that opens a second activity replaces the first one's
     * references.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void open() {
        open(null);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = webView(activity);
    }

    private String js() {
        // Null until the activity evaluates any JavaScript; tests assert null to show that nothing
        // was sent to the page.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The page's answer to the last evaluateJavascript. */
    private void answer(String json) {
        // Only the callback of the latest evaluation is invoked, so this must follow the call that
        // asked the page.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal GET request in which only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean key(int action, int code, int repeat, int source) {
        // Down time and event time are the same, so the repeat count and the source decide how the
        // activity treats the event.
        long t = SystemClock.uptimeMillis();
        return activity.dispatchKeyEvent(new KeyEvent(t, t, action, code, repeat, 0, 0, 0, 0, source));
    }

    /** Installs an app that handles the action (for https links when a scheme is given). */
    private static void handles(String action, String scheme) {
        // The package and class only need to resolve in the shadow package manager.
        ComponentName handler = new ComponentName("com.example.handler", "Handler");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without a scheme, the filter matches intents that carry no data, such as the speech
        // action.
        if (scheme != null) filter.addDataScheme(scheme);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(handler);
        pm.addIntentFilterForActivity(handler, filter);
    }

    /** Records the volume changes that the bridge asks for. */
    @Implements(AudioManager.class)
    public static class VolumeShadow extends ShadowAudioManager {
        /**
         * Static and filled in call order; w11_bridgeCalls compares it with the expected
         * directions in that order.
         */
        static final List<Integer> adjustments = new ArrayList<>();

        @Implementation
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            adjustments.add(direction);
        }
    }

    /** Records whether remote inspection of the WebView was turned on. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Null until the activity calls the method; a Boolean makes a missing call visible.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void w1_opensTheSiteAndRestoresAfterRecreate() {
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
        // This build is not debuggable, so the page can't be inspected remotely.
        assertEquals(false, DebuggingShadow.debugging);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" OrchardTV/1.0 FireTV"));
        assertNotNull(shadowOf(web).getJavascriptInterface("JJAndroid"));

        // The pushed history entry acts as navigation inside the page, and recreate must reload
        // that URL rather than HOME.
        shadowOf(web).pushEntryToHistory(MainActivity.HOME + "item/orchard-movie");
        controller.recreate();
        WebView again = webView(controller.get());
        assertEquals(MainActivity.HOME + "item/orchard-movie", shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void w2_offlineScreenOnlyForTheMainFrame() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failing subresource leaves the page as it is; only a failed main frame loads the
        // offline page, with HOME as its base URL.
        client.onReceivedError(web, request("https://orchardtv.example/app.js", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        client.onReceivedError(web, request(MainActivity.HOME, true), null);
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Can't reach Orchard TV"));
    }

    @Test
    public void w3_linkPolicyAndOnSite() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Which URLs count as the site.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://orchardtv.example/movies", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://cdn.orchardtv.example/a", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://orchardtv.example/", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://evilorchardtv.example/", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://orchardtv.example.evil.com/", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@orchardtv.example", false)));

        // The URL passed to onPageStarted decides whether the bridge acts, so an off-site page
        // gets false from playVideo.
        client.onPageStarted(web, "https://elsewhere.example/", null);
        assertEquals(false, bridge(web, "playVideo", "{\"itemId\":\"x\"}"));
        client.onPageStarted(web, "https://orchardtv.example/item/x", null);
        assertEquals(true, bridge(web, "playVideo", "{\"itemId\":\"x\"}"));
    }

    @Test
    public void w4_rendererCrashRecreatesWithAFreshWebView() {
        FrameLayout root = (FrameLayout) web.getParent();
        // Returning true tells the WebView that the crash was handled; the dead view is removed
        // and destroyed at once, and the activity is recreated on the next loop pass.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        assertEquals(-1, root.indexOfChild(web));
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Running the main looper lets the recreation happen, after which a new WebView loads
        // HOME.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
        assertNotSame(web, webView(controller.get()));
        assertEquals(MainActivity.HOME, shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void w5_fullscreenViewOverThePage() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] hidden = new boolean[2];
        View video = new View(activity);
        // The custom view takes the page's place in the same parent, and the page is hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(web.getParent(), video.getParent());
        assertEquals(View.GONE, web.getVisibility());
        // A second custom view while one is showing is refused at once through its own callback,
        // and the first stays.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);

        // Back first closes the fullscreen view and calls its callback, without asking the page.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(hidden[0]);
        // Back went to fullscreen, not to the page.
        assertFalse(String.valueOf(js()).contains("jjTvBack"));
    }

    @Test
    public void w6_deepLinkOpensTheItemOnce() {
        // The item id here uses letters, digits and dashes, and play=1 becomes play: true.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("orchardtv://item/abc-DEF-123?play=1")));
        // The link is delivered after a delay, and 300 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("window.__jjPendingOpen = { id: \"abc-DEF-123\", play: true };"
                + " if (window.jjOpenItem && window.jjTakePendingOpen) window.jjTakePendingOpen();", js());
        // The data is cleared, so a recreate doesn't open the item again.
        assertNull(activity.getIntent().getData());

        // A Watch Next card's intent reaches the running activity.
        controller.newIntent(WatchNext.openIntent(activity, "card-7", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(js().startsWith("window.__jjPendingOpen = { id: \"card-7\", play: false };"));
    }

    @Test
    public void w6_badLinksAreDropped() {
        // Each link is refused: an underscore or a dot in the id, another path, another scheme,
        // and an https link.
        for (String link : new String[] {"orchardtv://item/a_b", "orchardtv://item/a.b", "orchardtv://show/abc",
                "zenmera://item/abc", "https://orchardtv.example/item/abc"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertNull(link, js());
        }
    }

    @Test
    public void w7_gamepadOkOnATextBoxTapsAndOpensTheKeyboard() throws Exception {
        // setEditing true tells the activity that a text box has focus.
        bridge(web, "setEditing", true);
        // The press and the release are both consumed, and the tap is triggered on release.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, InputDevice.SOURCE_GAMEPAD));
        // The activity asks the page for the focused box's position.
        assertTrue(js().contains("getBoundingClientRect"));
        // The page answers with a JSON string holding a number array, and the activity then shows
        // the soft keyboard.
        answer("\"[100,30,960]\"");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Hides once no text box has focus.
        bridge(web, "setEditing", false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void w7_heldDpadRepeatsAreRateLimited() {
        int dpad = InputDevice.SOURCE_DPAD;
        // The first repeat passes on; the next ones within 120 ms are consumed.
        SystemClock.sleep(200);
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 1, dpad));
        SystemClock.sleep(50);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 2, dpad));
        SystemClock.sleep(50);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 3, dpad));
        SystemClock.sleep(50);
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 4, dpad));
        // A single press is never limited.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, dpad));
    }

    @Test
    public void w7_mediaKeysReachThePageOncePerPress() {
        // Each pair is a key code and the name the page receives for it.
        String[][] names = {{"85", "playpause"}, {"126", "play"}, {"127", "pause"}, {"86", "stop"},
                {"87", "next"}, {"88", "previous"}, {"90", "forward"}, {"89", "rewind"}};
        for (String[] n : names) {
            int code = Integer.parseInt(n[0]);
            assertTrue(key(KeyEvent.ACTION_DOWN, code, 0, InputDevice.SOURCE_KEYBOARD));
            assertEquals("window.jjTvMediaKey && window.jjTvMediaKey(\"" + n[1] + "\")", js());
        }
        shadowOf(web).getLastEvaluatedJavascriptCallback();
        // A held repeat and a key release send nothing more, so the last script must stay the same
        // string object.
        String last = js();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1, InputDevice.SOURCE_KEYBOARD));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0, InputDevice.SOURCE_KEYBOARD));
        assertSame(last, js());
    }

    @Test
    public void w7_w8_searchKeyStartsVoiceSearchAndSendsTheTopResult() {
        // Search acts on release and not on press.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 0, InputDevice.SOURCE_KEYBOARD));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH, 0, InputDevice.SOURCE_KEYBOARD));
        Intent voice = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());

        // A cancel and an empty list of results both send nothing to the page.
        shadowOf(activity).receiveResult(voice, Activity.RESULT_CANCELED, null);
        Intent empty = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>());
        shadowOf(activity).receiveResult(voice, Activity.RESULT_OK, empty);
        assertNull(js());

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("orchard \"lane\"", "orchard line")));
        shadowOf(activity).receiveResult(voice, Activity.RESULT_OK, heard);
        // Only the first result is sent, as a JSON string with its quotes escaped.
        assertEquals("window.jjVoiceResult && window.jjVoiceResult(\"orchard \\\"lane\\\"\")", js());
    }

    @Test
    public void w8_noRecognizerShowsAToast() throws Exception {
        // checkActivities makes starting an unhandled intent fail, as on a TV without a speech
        // recognizer.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, bridge(web, "voiceAvailable"));
        bridge(web, "voiceSearch");
        assertEquals("Voice search isn't available on this TV.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void w9_backAsksThePageThenHistoryThenExitsOnASecondPress() {
        // Back first asks the page, and the answer "handled" ends the press there.
        activity.onBackPressed();
        assertEquals("window.jjTvBack ? window.jjTvBack() : 'none'", js());
        answer("\"handled\"");
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // The answer "none" with web history available goes back once.
        answer("\"none\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Anything else skips web history and goes to the exit check.
        activity.onBackPressed();
        // Any other answer skips web history and goes to the exit check: the first press warns,
        // and a second press within the window finishes.
        answer("\"open\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void w9_aSecondPressAfterTwoAndAHalfSecondsOnlyWarnsAgain() throws Exception {
        activity.onBackPressed();
        answer("\"none\"");
        // The exit check reads the wall clock.
        Thread.sleep(2600);
        activity.onBackPressed();
        answer("\"none\"");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void w10_playVideoStartsThePlayerAndItsResultReachesThePage() throws Exception {
        // Args that aren't valid JSON return false and start nothing.
        assertEquals(false, bridge(web, "playVideo", "{not json"));
        String args = "{\"itemId\":\"orchard-movie\",\"title\":\"The Orchard\"}";
        assertEquals(true, bridge(web, "playVideo", args));
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(activity, PlayerActivity.class), player.getComponent());
        assertEquals(args, player.getStringExtra(PlayerActivity.EXTRA_ARGS));

        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, new Intent()
                .putExtra("itemId", "orchard-movie").putExtra("failed", true));
        // The result extras map to jjNativeVideoClosed(itemId, failed, idle), in that order.
        assertEquals("window.jjNativeVideoClosed && window.jjNativeVideoClosed(\"orchard-movie\", true, false)", js());

        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("idle", true)
                .putExtra("remotePlay", "{\"ItemIds\":[\"lane-song\"]}"));
        // A remotePlay object goes to jjRemotePlay instead of the close call.
        assertEquals("window.jjRemotePlay && window.jjRemotePlay({\"ItemIds\":[\"lane-song\"]})", js());

        // A remotePlay that isn't a JSON object is dropped.
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("remotePlay", "[1]"));
        // A remotePlay that isn't an object falls back to the close call, where missing extras
        // become "" and false.
        assertEquals("window.jjNativeVideoClosed && window.jjNativeVideoClosed(\"\", false, false)", js());
    }

    @Test
    @Config(shadows = VolumeShadow.class)
    public void w11_bridgeCalls() throws Exception {
        assertEquals("1.0", bridge(web, "version"));
        assertEquals("firetv", bridge(web, "platform"));
        assertEquals(false, bridge(web, "playerOpen"));
        assertEquals(false, bridge(web, "playerTakesPlay"));
        bridge(web, "remote", "{\"command\":\"Pause\"}");

        // keepScreenOn sets and clears the window flag.
        bridge(web, "keepScreenOn", true);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge(web, "keepScreenOn", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Once a recognizer is installed, voiceAvailable becomes true and voiceSearch starts it
        // for a result.
        handles(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, null);
        assertEquals(true, bridge(web, "voiceAvailable"));
        bridge(web, "voiceSearch");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Each direction word maps to one AudioManager adjustment, checked in this order.
        for (String dir : new String[] {"up", "down", "mute", "unmute", "toggle"}) bridge(web, "volume", dir);
        assertEquals(Arrays.asList(AudioManager.ADJUST_RAISE, AudioManager.ADJUST_LOWER, AudioManager.ADJUST_MUTE,
                AudioManager.ADJUST_UNMUTE, AudioManager.ADJUST_TOGGLE_MUTE), VolumeShadow.adjustments);

        bridge(web, "exitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void w11_openTrailerTakesOnlyYouTubeOverHttps() throws Exception {
        // With no app to view https links, no trailer opens.
        assertEquals(false, bridge(web, "openTrailer", "https://youtu.be/abc123"));
        handles(Intent.ACTION_VIEW, "https");
        assertEquals(true, bridge(web, "openTrailer", "https://youtu.be/abc123"));
        // Short links are rewritten to the watch URL on the www host; http input becomes https and
        // the case of the host is ignored.
        assertEquals("https://www.youtube.com/watch?v=abc123",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(true, bridge(web, "openTrailer", "http://M.YouTube.com/watch?v=x9"));
        assertEquals("https://www.youtube.com/watch?v=x9", shadowOf(activity).getNextStartedActivity().getDataString());
        // Other sites, lookalike hosts and null are refused and start nothing.
        for (String other : new String[] {"https://vimeo.com/1", "https://youtube.com.evil.example/watch?v=1",
                "https://notyoutube.com/watch?v=1", null}) {
            assertEquals(other, false, bridge(web, "openTrailer", other));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void w11_w13_setSessionStoresItAndThisBuildSyncsNothing() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            // The trailing slash is dropped so that the stored string matches exactly.
            String session = "{\"server\":\"" + server.url("/").toString().replaceAll("/$", "")
                    + "\",\"token\":\"t\",\"userId\":\"u\",\"deviceId\":\"d\"}";
            bridge(web, "setSession", session);
            assertEquals(session, activity.getSharedPreferences("jj", Context.MODE_PRIVATE).getString("session", ""));
            // A full pause and resume cycle gives any work on resume a chance to run, yet the
            // server must receive no request.
            controller.pause().stop().restart().start().resume();
            Thread.sleep(300);
            assertEquals(0, server.getRequestCount());
        }
    }
}
