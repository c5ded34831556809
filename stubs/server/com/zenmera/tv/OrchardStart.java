/*
 * The start: runs the app under Robolectric, its host here, from MainActivity, with the stand-in
 * Jellyfin server (stub/JellyfinStub). It plays the host's and the page's part and no more: launches
 * MainActivity, calls the JJAndroid bridge's playVideo as the site does, launches the PlayerActivity
 * that MainActivity asked for, lets the title play to its end, hands the player's result back and
 * prints what happened. Run it with the README's start command; -Ditem=<id> picks the item.
 */
package com.zenmera.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenmera.tv.stub.JellyfinStub;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OrchardStart {

    @Test
    public void start() throws Exception {
        String itemId = System.getProperty("orchard.item", "orchard-movie");
        try (JellyfinStub jellyfin = new JellyfinStub()) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            WebView web = webView(main.get());
            say("MainActivity loaded " + shadowOf(web).getLastLoadedUrl());

            JSONObject item = jellyfin.item(itemId);
            JSONObject args = jellyfin.session("Alice", "orchard-start").put("itemId", itemId).put("startTicks", 0)
                    .put("title", item.optString("SeriesName", item.optString("Name")))
                    .put("subtitle", item.has("SeriesName") ? item.optString("Name") : "");
            say("page: JJAndroid.playVideo(" + args + ") -> " + bridge(web, "playVideo", args.toString()));

            Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
            View upNext = player.get().findViewById(R.id.up_next);
            // Plays to the end; an episode's up-next card is where a viewer presses Back.
            idleUntil(() -> player.get().isFinishing() || upNext.getVisibility() == View.VISIBLE, 120_000);
            if (!player.get().isFinishing()) {
                say("up next: " + ((android.widget.TextView) player.get().findViewById(R.id.up_next_title)).getText()
                        + "; viewer presses Back");
                player.get().onBackPressed();
            }
            idleUntil(() -> jellyfin.received().stream().anyMatch(r -> r.contains("/Sessions/Playing/Stopped")), 10_000);

            for (String r : jellyfin.received()) {
                if (r.contains("/PlaybackInfo")) {
                    say("server got POST PlaybackInfo for " + r.replaceAll(".*/Items/([^/]+)/.*", "$1"));
                } else if (r.startsWith("POST /Sessions/Playing")) {
                    JSONObject body = new JSONObject(r.substring(r.indexOf('{')));
                    say("server got " + r.substring(0, r.indexOf(' ', 5)) + "  PlayMethod=" + body.optString("PlayMethod")
                            + " PositionTicks=" + body.optLong("PositionTicks"));
                } else {
                    say("server got " + (r.length() > 140 ? r.substring(0, 140) + "…" : r));
                }
            }
            ShadowActivity shadow = shadowOf(player.get());
            // The result is handed back by hand here; on a device the system delivers it to
            // MainActivity when the player finishes.
            shadowOf(main.get()).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
            say("back to the page: " + shadowOf(web).getLastEvaluatedJavascript());
            player.destroy();
            main.destroy();
        }
    }

    static void say(String line) {
        System.out.println("[orchard] " + line);
    }

    /** The one WebView that MainActivity shows. */
    static WebView webView(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        return null;
    }

    /** Calls window.JJAndroid.<name>(args) as the page does. */
    static Object bridge(WebView web, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("JJAndroid");
        // Takes the first declared method with this name and argument count, with no check for
        // @JavascriptInterface, and runs it on the test thread; a page's call reaches only
        // annotated methods and runs on the WebView's background JavaBridge thread.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs the main looper in small steps of the app's clock, with short real sleeps, since the
     * player's playback and loading threads and the app's own I/O threads are real.
     */
    static boolean idleUntil(BooleanSupplier done, long realMs) throws InterruptedException {
        long end = System.currentTimeMillis() + realMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return true;
    }
}
