/*
 * Robolectric tests for the app's self-updater: each test publishes releases on an UpdateServer
 * kept in a temporary folder, launches MainActivity and checks what Updater makes ready, which
 * dialogs or toasts appear and whether a PackageInstaller session opens. Checks finish off the
 * main thread, so every step that can start one is followed by settle(), which polls Updater's
 * static checking flag and then drains the main looper. Updater's per-run flags are static fields,
 * so setUp clears them before each test. sixHoursPass moves both the stored last-check time and
 * the looper clock, because the two clocks are separate.
 */
package com.zenmera.tv;

import static com.zenmera.tv.OrchardStart.bridge;
import static com.zenmera.tv.OrchardStart.idleUntil;
import static com.zenmera.tv.OrchardStart.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.zenmera.tv.stub.JellyfinStub;
import com.zenmera.tv.stub.UpdateServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Holds the update server's files; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's PackageManager, through which tests set whether the app may request
     * installs and which package installed it.
     */
    private final ShadowPackageManager device = shadowOf(app.getPackageManager());
    private UpdateServer updates;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        UpdateServer.trust();
        updates = new UpdateServer(folder.getRoot());
        // A new run of the app: the run's flags start cleared.
        for (String flag : new String[] {"checking", "askedPermissionThisRun", "promptedThisRun"}) {
            Field f = Updater.class.getDeclaredField(flag);
            f.setAccessible(true);
            // The null receiver works because these fields are static, so a flag set by one test
            // could otherwise carry into the next test run in the same class loader.
            f.setBoolean(null, false);
        }
    }

    @After
    public void tearDown() throws Exception {
        updates.close();
    }

    private MainActivity launch() throws Exception {
        // setup() takes the activity through create, start and resume; settle() then waits out the
        // check that the launch starts, so callers see its dialog or ready file.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Waits for a running check to finish and hand its result to the main thread. */
    private void settle() throws Exception {
        Field checking = Updater.class.getDeclaredField("checking");
        checking.setAccessible(true);
        // Polls for up to 15 s of real time while the check's own threads run; if the flag is
        // still set then, the test fails here instead of asserting on a half-done check.
        assertTrue(idleUntil(() -> {
            try {
                return !checking.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 15_000));
        // The result is posted to the main thread just after the flag clears.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void silentInstalls() {
        // Records this app's own package as every install source of itself; the tests that call
        // this expect an install with no dialog.
        device.setInstallSourceInfo(app.getPackageName(), app.getPackageName(), app.getPackageName());
    }

    private int sessions() {
        // Counts all PackageInstaller sessions; the tests read 1 as an install having started and
        // 0 as none.
        return app.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    private void checkFromThePage(MainActivity activity) throws Exception {
        // The toast is asserted before settle(), so it must come from the bridge call itself, not
        // from the finished check.
        bridge(webView(activity), "checkForUpdate");
        assertEquals("Checking for an update…", ShadowToast.getTextOfLatestToast());
        settle();
    }

    /** Six hours pass on the wall clock too, and a check that runs then settles. */
    private void sixHoursPass() throws Exception {
        // The wall clock does not move with the looper, so the stored last check is set 21,600,001
        // ms (six hours and 1 ms) in the past to make a check due by either clock.
        app.getSharedPreferences("jj_updater", Context.MODE_PRIVATE).edit()
                .putLong("lastCheck", System.currentTimeMillis() - 6L * 60 * 60 * 1000 - 1).apply();
        // Advancing the looper six hours runs whatever check the activity scheduled for that
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6));
        settle();
    }

    @Test
    public void w12_checksOnResumeAndEverySixHours() throws Exception {
        // With install permission granted, launching downloads release 25 without asking first.
        device.setCanRequestPackageInstalls(true);
        updates.release(25, "2.0", "firetv", "first".getBytes());
        launch();
        assertEquals("2.0", Updater.readyName(app));
        // The ready file's name ends in the release's versionCode.
        assertTrue(Updater.ready(app).getName().endsWith("-25.apk"));

        updates.release(26, "2.1", "firetv", "second".getBytes());
        sixHoursPass();
        assertEquals("2.1", Updater.readyName(app));

        // Once the activity is destroyed its six-hour checks stop.
        controller.pause().stop().destroy();
        // Release 27 is published only after destroy, so a ready name still at 2.1 shows that no
        // check ran.
        updates.release(27, "2.2", "firetv", "third".getBytes());
        sixHoursPass();
        assertEquals("2.1", Updater.readyName(app));
    }

    @Test
    public void w12_offersTheUpdateOncePerRun() throws Exception {
        device.setCanRequestPackageInstalls(true);
        updates.release(25, "2.0", "firetv", "apk".getBytes());
        launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update ready", shadowOf(offer).getTitle());
        // Pausing and resuming starts a second check against the same release; the shown-dialog
        // count staying at 1 shows the offer is not repeated within the run.
        controller.pause().resume();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The session appears asynchronously, so the test polls for up to 5 s of real time.
        assertTrue(idleUntil(() -> sessions() == 1, 5000));
    }

    @Test
    public void w12_asksForTheInstallPermissionOnce() throws Exception {
        // Without install permission the first dialog asks for it instead of offering the update.
        device.setCanRequestPackageInstalls(false);
        updates.release(25, "2.0", "firetv", "apk".getBytes());
        MainActivity activity = launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Let John's Jelly update itself", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets any work the click posted run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Resuming after the settings screen starts a new check; the single shown dialog proves
        // the permission is not asked for twice in a run.
        controller.pause().resume();
        settle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void w12_installsQuietlyOnLeavingButNotRightAfterOwnLaunch() throws Exception {
        device.setCanRequestPackageInstalls(true);
        silentInstalls();
        updates.release(25, "2.0", "firetv", "apk".getBytes());
        MainActivity activity = launch();
        // Silent installs get no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The player was launched a moment ago: not a leave.
        bridge(webView(activity), "playVideo", "{\"itemId\":\"orchard-movie\"}");
        // Stopping just after the player launch must not count as leaving: even after 300 ms of
        // real time no session exists.
        controller.pause().stop();
        Thread.sleep(300);
        assertEquals(0, sessions());

        // Coming back and letting 6 s of looper time pass moves the launch far enough into the
        // past that the next stop counts as leaving.
        controller.restart().start().resume();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        controller.pause().stop();
        assertTrue(idleUntil(() -> sessions() == 1, 5000));
    }

    @Test
    public void w12_noQuietInstallWhileThePlayerIsOpen() throws Exception {
        device.setCanRequestPackageInstalls(true);
        silentInstalls();
        updates.release(25, "2.0", "firetv", "apk".getBytes());
        launch();
        // The player needs a reachable server, so a JellyfinStub session supplies its args; the
        // server closes only after the player is destroyed inside the block.
        try (JellyfinStub jellyfin = new JellyfinStub()) {
            Intent args = new Intent().putExtra("args",
                    jellyfin.session("Alice", "tv-1").put("itemId", "orchard-movie").toString());
            ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, args).setup();
            assertTrue(PlayerActivity.isOpen());
            // Even 6 s later, stopping MainActivity while PlayerActivity reports itself open
            // starts no install session.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            controller.pause().stop();
            Thread.sleep(300);
            assertEquals(0, sessions());
            player.destroy();
        }
    }

    @Test
    public void w12_manualCheckFromThePageWithItsToasts() throws Exception {
        device.setCanRequestPackageInstalls(true);
        silentInstalls();
        MainActivity activity = launch();
        // No manifest has been set on the update server yet, so the check fails and the toast
        // carries the reason.
        checkFromThePage(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't check for an update: "));

        // A manifest with versionCode 24 is not newer than the installed app, so the toast names
        // the current version.
        updates.manifest(new JSONObject().put("versionCode", 24).put("versionName", "1.0"));
        checkFromThePage(activity);
        assertEquals("John's Jelly 1.0 is the newest.", ShadowToast.getTextOfLatestToast());

        updates.release(25, "2.0", "firetv", "apk".getBytes());
        checkFromThePage(activity);
        assertEquals("Orchard TV 2.0 is downloaded; it installs when you next leave the app.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongOrMissingHashLeavesNothingReady() throws Exception {
        MainActivity activity = launch();
        JSONObject manifest = updates.release(25, "2.0", "firetv", "apk".getBytes());
        // The firetv entry's sha256 is overwritten, so the downloaded bytes don't match it.
        manifest.getJSONObject("firetv").put("sha256", "0".repeat(64));
        updates.manifest(manifest);
        checkFromThePage(activity);
        assertEquals("Couldn't check for an update: The download didn't match; it will try again later.",
                ShadowToast.getTextOfLatestToast());
        assertNull(Updater.ready(activity));

        // With the digest removed, nothing becomes ready either, and the cache's updates folder
        // ends up empty, so no unchecked download is kept.
        manifest.getJSONObject("firetv").remove("sha256");
        updates.manifest(manifest);
        checkFromThePage(activity);
        assertNull(Updater.ready(activity));
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
    }

    @Test
    public void aManifestWithoutAHigherCodeOrThisVariantClearsWhatWasReady() throws Exception {
        MainActivity activity = launch();
        // The first manifest offers code 24, which the manual-check test shows is not newer; the
        // second offers code 30 but only an androidtv entry, while every release here is for
        // firetv.
        for (JSONObject older : new JSONObject[] {
                new JSONObject().put("versionCode", 24).put("firetv", new JSONObject().put("url", "x.apk")),
                new JSONObject().put("versionCode", 30).put("androidtv", new JSONObject().put("url", "x.apk"))}) {
            // Release 25 is published again on each pass so that there is something ready to
            // clear.
            updates.release(25, "2.0", "firetv", "apk".getBytes());
            checkFromThePage(activity);
            File ready = Updater.ready(activity);
            assertNotNull(ready);

            updates.manifest(older);
            checkFromThePage(activity);
            assertNull(Updater.ready(activity));
            // The cleared update's file is deleted from disk, not only forgotten.
            assertFalse(ready.exists());
        }
    }

    @Test
    public void updateReceiverHandlesTheInstallersStatus() {
        UpdateReceiver receiver = new UpdateReceiver();
        // A pending-user-action status carries the installer's confirm intent, which the receiver
        // starts; starting an activity from the Application rather than an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, which is checked below.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Success and a user abort are both silent, so no toast follows either.
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_ABORTED));
        assertNull(ShadowToast.getTextOfLatestToast());

        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_CONFLICT).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"));
        assertEquals("The update didn't install: conflict", ShadowToast.getTextOfLatestToast());
        // An intent with no status at all still gives the failure toast, with only the fixed text.
        receiver.onReceive(app, new Intent());
        assertEquals("The update didn't install.", ShadowToast.getTextOfLatestToast());
    }
}
