package com.zenmera.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A thin native wrapper. The UI is the web site loaded into one full-screen
 * WebView; this activity passes remote keys, voice search, the native player
 * and update checks between the system and the page.
 */
public class MainActivity extends Activity {

    /**
     * Its host must pass isSite, or pages loaded from here count as off-site and playVideo refuses
     * the native player.
     */
    static final String HOME = "https://orchardtv.example/";
    private static final String SITE_HOST = "orchardtv.example";
    private static final int REQUEST_PLAYER = 1;
    private static final int REQUEST_VOICE = 2;

    private FrameLayout root;
    private WebView web;

    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    private long lastBackAt;
    private long lastRepeatAt;
    // When this activity last started another activity itself; decides whether a
    // later stop is a real leave or just a hop out to the player and back.
    private long ownLaunchAt;
    // Written by the bridge (off the main thread), read on key presses.
    private volatile boolean editing;
    /**
     * Starts true for the first load and is reset at each page start; the bridge thread reads it.
     */
    private volatile boolean onSite = true;

    // Re-checks for a release every six hours while the app stays open.
    private static final long UPDATE_CHECK_EVERY_MS = 6L * 60L * 60L * 1000L;
    private final android.os.Handler updateTimer =
        new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each run schedules the next, so a single post keeps the check repeating. onResume clears any
     * pending run before posting, so only one chain exists.
     */
    private final Runnable periodicUpdateCheck = new Runnable() {
        @Override public void run() {
            Updater.check(MainActivity.this, false, null);
            updateTimer.postDelayed(this, UPDATE_CHECK_EVERY_MS);
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#080D1A"));

        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#080D1A"));
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Remote inspection of the page, its storage and the bridge only in a debuggable build.
        WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start playback without a touch gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Pins text size at 100% so the system font scale can't reflow the TV layout.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // The site can spot the app from this suffix; since isFireTv always returns true,
        // " FireTV" is always appended.
        s.setUserAgentString(s.getUserAgentString() + " OrchardTV/1.0"
            + (Platform.isFireTv(this) ? " FireTV" : ""));

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the navigation, so off-site and non-https links do
                // nothing and are not opened anywhere else.
                return !isSite(r.getUrl());
            }
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
                // Tracks whether the current page is the site; playVideo reads it to refuse the
                // native player elsewhere.
                onSite = isSite(Uri.parse(url));
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a failed main page swaps in the offline screen; failed images or scripts
                // leave the page as it is.
                if (r.isForMainFrame()) showOffline();
            }
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // The page crashed; rebuild the activity with a fresh WebView.
                root.removeView(web);
                web.destroy();
                // Nulled so onSaveInstanceState and onDestroy skip the destroyed view.
                web = null;
                recreate();
                // True reports the crash as handled here; false would let the system kill the app.
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback cb) {
                // Only one custom view at a time: a second request is dismissed at once and the
                // current one is kept.
                if (fullscreenView != null) { cb.onCustomViewHidden(); return; }
                fullscreenView = view;
                fullscreenCallback = cb;
                root.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Hidden while the custom view covers the screen; onHideCustomView shows it again.
                web.setVisibility(View.GONE);
            }
            @Override public void onHideCustomView() {
                if (fullscreenView == null) return;
                root.removeView(fullscreenView);
                fullscreenView = null;
                web.setVisibility(View.VISIBLE);
                // The WebView is told only after the view is removed and the page is visible
                // again.
                if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
                fullscreenCallback = null;
            }
            @Override public void onPermissionRequest(PermissionRequest r) {
                r.deny(); // the page is given no camera or microphone
            }

            // A blank 1×1 bitmap replaces the default poster shown before a video starts.
            @Override public android.graphics.Bitmap getDefaultVideoPoster() {
                return android.graphics.Bitmap.createBitmap(
                    1, 1, android.graphics.Bitmap.Config.ARGB_8888);
            }
        });

        // The name must match window.JJAndroid as the page calls it.
        web.addJavascriptInterface(new Bridge(), "JJAndroid");

        // After a recreate, the saved history is restored instead of reloading home; after a
        // renderer crash none was saved, so home loads again.
        if (state == null || web.restoreState(state) == null) {
            web.loadUrl(HOME);
        }

        // Runs after the load has started, so the delayed script in handleOpenIntent lands in a
        // page that is already loading.
        handleOpenIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so the data cleared in handleOpenIntent stays cleared after a
        // later recreate.
        setIntent(intent);
        handleOpenIntent(intent);
    }

    /**
     * Opens an item from a deep link (such as a Watch Next card) in the page
     * that is already loaded. The link is consumed so the same item is not
     * opened again later.
     */
    private void handleOpenIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) return;
        if (!"orchardtv".equals(uri.getScheme()) || !"item".equals(uri.getHost())) return;
        String id = uri.getLastPathSegment();
        // Only letters, digits and hyphens pass; anything else drops the link.
        if (id == null || !id.matches("[A-Za-z0-9-]+")) return;

        // Only play=1 turns play on; play goes into the script as true or false.
        boolean play = "1".equals(uri.getQueryParameter("play"));
        String js = "window.__jjPendingOpen = { id: " + JSONObject.quote(id) + ", play: " + play + " };"
            + " if (window.jjOpenItem && window.jjTakePendingOpen) window.jjTakePendingOpen();";
        // On a cold open the page may still be loading; it can take the pending open itself later.
        web.postDelayed(() -> web.evaluateJavascript(js, null), 300);

        intent.setData(null);
    }

    private void startVoiceSearch() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Search Orchard TV");
        try {
            startActivityForResult(i, REQUEST_VOICE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Voice search isn't available on this TV.", Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isSite(Uri u) {
        String host = u == null ? null : u.getHost();
        return host != null && "https".equals(u.getScheme())
            && (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST));
    }

    private void showOffline() {
        String html = "<html><body style=\"background:#080D1A;color:#EDF1F9;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0;text-align:center\">"
            + "<div><h1 style=\"font-size:34px\">Can't reach Orchard TV</h1>"
            + "<p style=\"font-size:20px;color:#C7D0EC\">Check the internet connection, then press OK to try again.</p>"
            + "<button autofocus onclick=\"location.href='" + HOME + "'\" "
            + "style=\"font-size:22px;padding:14px 34px;border-radius:30px;border:0;background:#FF9E3D;color:#2B1400;font-weight:bold\">Try again</button>"
            + "</div></body></html>";
        // The HOME base URL gives the page the site's origin, and the Try again button goes back
        // to HOME.
        web.loadDataWithBaseURL(HOME, html, "text/html", "utf-8", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_VOICE) {
            java.util.ArrayList<String> r = data == null ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the top result is used; a cancel or an empty list sends nothing to the page.
            if (resultCode == RESULT_OK && r != null && !r.isEmpty()) {
                web.evaluateJavascript("window.jjVoiceResult && window.jjVoiceResult("
                    + JSONObject.quote(r.get(0)) + ")", null);
            }
            return;
        }

        // Any other code, such as -1 from a plain startActivity, stops here.
        if (requestCode != REQUEST_PLAYER) return;
        // Whatever happened in the player changed what is watched.
        WatchNext.sync(this);

        // Missing extras reach the page as an empty id and false flags.
        String itemId = data == null ? "" : data.getStringExtra("itemId");
        boolean failed = data != null && data.getBooleanExtra("failed", false);
        boolean idle = data != null && data.getBooleanExtra("idle", false);
        String js = "window.jjNativeVideoClosed && window.jjNativeVideoClosed("
            + JSONObject.quote(itemId != null ? itemId : "") + ", " + failed + ", " + idle + ")";
        web.evaluateJavascript(js, null);

        // A remote Play that arrived while the player was open is handed to the page now.
        String remotePlay = data == null ? null : data.getStringExtra("remotePlay");
        if (remotePlay != null) {
            // A remotePlay that doesn't parse as a JSON object is dropped.
            try {
                // Re-serialized so only the parsed JSON object reaches the page.
                JSONObject remoteArgs = new JSONObject(remotePlay);
                web.evaluateJavascript("window.jjRemotePlay && window.jjRemotePlay(" + remoteArgs + ")",
                    null);
            } catch (Exception ignored) { }
        }
    }

    /** Taps the focused text box natively so the page focuses it, then shows the keyboard. */
    private void openKeyboard() {
        web.requestFocus();
        // The tap point is 40 CSS px into the box, or its centre if the box is narrower than 80
        // px, at half its height. innerWidth comes back for scaling.
        String js = "(function(){var e=document.activeElement;if(!e||!e.getBoundingClientRect)return'';var r=e.getBoundingClientRect();"
            + "return JSON.stringify([r.left+Math.min(r.width/2,40),r.top+r.height/2,window.innerWidth]);})()";
        web.evaluateJavascript(js, result -> {
            try {
                // evaluateJavascript hands back JSON, so the string result arrives quoted.
                // nextValue unwraps it to the array text, and an empty return skips the tap.
                String raw = result == null ? "" : new org.json.JSONTokener(result).nextValue().toString();
                if (!raw.isEmpty()) {
                    JSONArray a = new JSONArray(raw);
                    // Converts CSS px to view px. For example, a 1920 px view showing a 960 px
                    // viewport gives scale 2, so (100, 30) becomes (200, 60). Math.max avoids
                    // dividing by zero.
                    float scale = web.getWidth() / (float) Math.max(1, a.getDouble(2));
                    float x = (float) a.getDouble(0) * scale;
                    float y = (float) a.getDouble(1) * scale;
                    long t = SystemClock.uptimeMillis();
                    MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
                    // The release follows 50 ms later at the same point, forming a tap.
                    MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
                    down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                    web.dispatchTouchEvent(down);
                    web.dispatchTouchEvent(up);
                    down.recycle();
                    up.recycle();
                }
            } catch (Exception ignored) { }
            // Runs even when the tap failed or was skipped.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (fullscreenView != null) {
            // Back first leaves fullscreen video, just as when the page ends it.
            web.getWebChromeClient().onHideCustomView();
            return;
        }
        // Let the page close its open panels first; fall back to web history,
        // and only exit the app from the top with a confirming second press.
        web.evaluateJavascript("window.jjTvBack ? window.jjTvBack() : 'none'", v -> {
            // The result is JSON, so quotes are stripped. Any value besides "handled" and "none"
            // skips web history and goes straight to the exit check.
            String r = v == null ? "" : v.replace("\"", "");
            if ("handled".equals(r)) return;
            if ("none".equals(r) && web.canGoBack()) { web.goBack(); return; }
            long now = System.currentTimeMillis();
            // Two presses within 2.5 s exit; the first only shows the hint.
            if (now - lastBackAt < 2500) finish();
            else {
                lastBackAt = now;
                Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Remote and gamepad keys:
     *  - gamepad D-pad, OK, Enter and A keys are re-sent as D-pad keyboard keys,
     *    with A turned into OK;
     *  - OK on a focused text box opens the keyboard via a native tap;
     *  - D-pad repeats are rate-limited so focus movement can't outrun the page;
     *  - Search starts voice search;
     *  - media keys are forwarded to the page.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The gamepad bits must all be set. The copy carries D-pad and keyboard source bits
        // instead, so the nested call skips this branch and runs the checks below.
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                && (isDpad(event.getKeyCode()) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A)) {
            int code = event.getKeyCode();
            // A becomes OK, so it also opens the keyboard on a text box.
            if (code == KeyEvent.KEYCODE_BUTTON_A) code = KeyEvent.KEYCODE_DPAD_CENTER;
            KeyEvent dpad = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                code, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                event.getFlags(), InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD);
            return dispatchKeyEvent(dpad);
        }

        int code = event.getKeyCode();
        // Every key down counts as activity for the player, including gamepad keys through the
        // nested call.
        if (event.getAction() == KeyEvent.ACTION_DOWN) PlayerActivity.noteInput();

        // OK on a text box (fired on release) opens the system keyboard.
        if (editing && code == KeyEvent.KEYCODE_DPAD_CENTER && fullscreenView == null) {
            if (event.getAction() == KeyEvent.ACTION_UP) openKeyboard();
            return true;
        }
        // Only held keys are limited. For example, repeats every 50 ms pass at 0, 150 and 300 ms,
        // about one in three. Dropped repeats are consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0 && isDpad(code)) {
            long now = SystemClock.uptimeMillis();
            if (now - lastRepeatAt < 120) return true;
            lastRepeatAt = now;
        }
        // Search / the Voice Assistant button.
        if (code == KeyEvent.KEYCODE_SEARCH) {
            if (event.getAction() == KeyEvent.ACTION_UP) startVoiceSearch();
            return true;
        }
        String media = mediaKey(code);
        if (media != null) {
            // One call per press; repeats and the release are consumed silently.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                web.evaluateJavascript("window.jjTvMediaKey && window.jjTvMediaKey("
                    + JSONObject.quote(media) + ")", null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isDpad(int code) {
        return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
            || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    private static String mediaKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "playpause";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "pause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "previous";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "forward";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "rewind";
            default: return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The WebView is already gone when its renderer crashed and the activity is recreated.
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        web.resumeTimers();
        // Checks for an update and offers it once the check is done.
        Updater.check(this, false, () -> Updater.offer(this));
        // Refreshes the Watch Next row.
        WatchNext.sync(this);
        // Re-check every six hours while this is open.
        updateTimer.removeCallbacks(periodicUpdateCheck);
        // Every resume restarts the six-hour wait.
        updateTimer.postDelayed(periodicUpdateCheck, UPDATE_CHECK_EVERY_MS);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Both the player and voice search pass through here, so a stop right after either doesn't
        // trigger an install.
        ownLaunchAt = SystemClock.uptimeMillis();
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pushed on every leave.
        WatchNext.sync(this);
        // Leaving the foreground is when a quiet install is welcome. A stop within
        // five seconds of one of our own launches (such as the player) doesn't
        // count, so the player never loses its session to an install.
        if (!isChangingConfigurations() && SystemClock.uptimeMillis() - ownLaunchAt > 5000) {
            Updater.installIfQuiet(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The six-hour chain would otherwise keep this destroyed activity and run checks with it.
        updateTimer.removeCallbacks(periodicUpdateCheck);
        if (web != null) {
            // The view is detached before destroy, as after a renderer crash.
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    /** Exposed to the page as window.JJAndroid. Runs off the main thread. */
    private final class Bridge {

        @JavascriptInterface public String version() { return "1.0"; }

        /** Plays a video; returns false to tell the page to play in-browser. */
        @JavascriptInterface public boolean playVideo(String json) {
            // Pages off the site always get false and play in-browser.
            if (!onSite) return false;
            // The JSON is only checked to parse; the original string goes to the player unchanged.
            try { new JSONObject(json); } catch (Exception e) { return false; }
            // The launch needs the main thread; the bridge returns true before it happens.
            runOnUiThread(() -> {
                Intent i = new Intent(MainActivity.this, PlayerActivity.class).putExtra("args", json);
                startActivityForResult(i, REQUEST_PLAYER);
            });
            return true;
        }

        /** Passes a message on to a running player. */
        @JavascriptInterface public void remote(String json) { PlayerActivity.remote(json); }

        @JavascriptInterface public boolean playerOpen() { return PlayerActivity.isOpen(); }
        @JavascriptInterface public boolean playerTakesPlay() { return PlayerActivity.takesRemotePlay(); }

        @JavascriptInterface public void keepScreenOn(boolean on) {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @JavascriptInterface public void exitApp() { runOnUiThread(MainActivity.this::finish); }

        /** True if a speech recognizer is installed. */
        @JavascriptInterface public boolean voiceAvailable() {
            return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .resolveActivity(getPackageManager()) != null;
        }

        /** Tells the activity whether a text box has focus; hides the keyboard once none has. */
        @JavascriptInterface public void setEditing(boolean on) {
            editing = on;
            if (!on) {
                // Hiding needs the main thread; showing is left to openKeyboard.
                runOnUiThread(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                });
            }
        }

        /** Runs the system voice search and hands the phrase back to the page. */
        @JavascriptInterface public void voiceSearch() {
            runOnUiThread(MainActivity.this::startVoiceSearch);
        }

        /** Adjusts the media stream volume. */
        @JavascriptInterface public void volume(String dir) {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            // Any other value, null included, toggles mute.
            int direction = "up".equals(dir) ? android.media.AudioManager.ADJUST_RAISE
                : "down".equals(dir) ? android.media.AudioManager.ADJUST_LOWER
                : "mute".equals(dir) ? android.media.AudioManager.ADJUST_MUTE
                : "unmute".equals(dir) ? android.media.AudioManager.ADJUST_UNMUTE
                : android.media.AudioManager.ADJUST_TOGGLE_MUTE;
            // FLAG_SHOW_UI brings up the system volume panel.
            am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC, direction,
                android.media.AudioManager.FLAG_SHOW_UI);
        }

        @JavascriptInterface public String platform() {
            return Platform.isFireTv(MainActivity.this) ? "firetv" : "androidtv";
        }

        /** Checks for an update on request, then reports or offers it. */
        @JavascriptInterface public void checkForUpdate() {
            runOnUiThread(() -> {
                Toast.makeText(MainActivity.this, "Checking for an update…", Toast.LENGTH_SHORT).show();
                Updater.check(MainActivity.this, true, () -> {
                    // When the download can install on its own, the user is only told it installs
                    // on the next leave; otherwise the normal offer shows.
                    if (Updater.canInstallSilently(MainActivity.this)
                            && Updater.allowedToInstall(MainActivity.this)) {
                        Toast.makeText(MainActivity.this,
                            "Orchard TV " + Updater.readyName(MainActivity.this)
                                + " is downloaded; it installs when you next leave the app.",
                            Toast.LENGTH_LONG).show();
                    } else {
                        Updater.offer(MainActivity.this);
                    }
                });
            });
        }

        /** Opens a YouTube trailer in whatever app handles it; declines other links. */
        @JavascriptInterface public boolean openTrailer(String url) {
            Uri u = Uri.parse(url == null ? "" : url);
            // Lowercased so hosts in any case match.
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
            // Only youtu.be, youtube.com and its subdomains pass. The scheme isn't checked here
            // because it is forced to https below.
            if (!h.equals("youtu.be") && !h.equals("youtube.com") && !h.endsWith(".youtube.com")) return false;
            Uri target = h.equals("youtu.be")
                ? Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(u.getLastPathSegment()))
                : u.buildUpon().scheme("https").authority("www.youtube.com").build();
            Intent i = new Intent(Intent.ACTION_VIEW, target);
            // False when no app handles the link, so the page can fall back.
            if (i.resolveActivity(getPackageManager()) == null) return false;
            runOnUiThread(() -> {
                try { startActivity(i); } catch (Exception ignored) { }
            });
            return true;
        }

        /** Saves the signed-in session and syncs the Watch Next row now. */
        @JavascriptInterface public void setSession(String json) {
            WatchNext.saveSession(MainActivity.this, json);
            WatchNext.sync(MainActivity.this);
        }
    }
}
