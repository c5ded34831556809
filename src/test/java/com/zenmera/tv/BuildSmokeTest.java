package com.zenmera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void mainActivityLoadsHomeAndRegistersTheBridge() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout root = (FrameLayout) a.findViewById(android.R.id.content);
        WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
        assertEquals(MainActivity.HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("JJAndroid"));
    }

    @Test
    public void playerFindsEveryViewItLooksUp() {
        Intent i = new Intent().putExtra("args", "{\"server\":\"http://127.0.0.1:9\",\"itemId\":\"x\"}");
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        int[] ids = {R.id.player_view, R.id.skip_button, R.id.seek_badge, R.id.still_watching,
                R.id.still_title, R.id.still_countdown, R.id.still_continue, R.id.still_stop, R.id.up_next,
                R.id.up_next_image, R.id.up_next_label, R.id.up_next_title, R.id.up_next_play,
                R.id.up_next_cancel, R.id.side_panel, R.id.side_title, R.id.side_items, R.id.side_scroll,
                R.id.jj_title, R.id.jj_subtitle, R.id.jj_clock, R.id.jj_ends, R.id.jj_remaining,
                R.id.jj_preview, R.id.jj_prev, R.id.jj_next, R.id.jj_back, R.id.jj_fwd, R.id.jj_episodes,
                R.id.jj_subs, R.id.jj_audio, R.id.jj_settings, R.id.jj_info,
                androidx.media3.ui.R.id.exo_progress, androidx.media3.ui.R.id.exo_play_pause};
        for (int id : ids) assertNotNull(c.get().getResources().getResourceEntryName(id), c.get().findViewById(id));
        c.destroy();
    }
}
