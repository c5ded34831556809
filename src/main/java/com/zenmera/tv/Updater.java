/*
 * Runs a self-update cycle with all state in one private SharedPreferences file and a few static
 * per-process flags. check() fetches a JSON manifest at most every six hours unless forced,
 * downloads the APK for this build's entry into the cache under a temporary name, verifies its
 * SHA-256 and records it as ready. offer() and installIfQuiet() then decide, based on install
 * permission, the recorded installer and whether playback is active, between asking for
 * permission, showing a one-time dialog or installing without a prompt. install() streams the file
 * into a PackageInstaller session whose result goes to UpdateReceiver. Network work and installs
 * share one background thread, and results come back through the main-thread handler.
 */
package com.zenmera.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Eigene Update-Logik. Ablauf: version.json abfragen (höherer versionCode, URL pro Variante),
 * das APK in den Cache laden, per SHA-256 prüfen und dann entweder still über PackageInstaller
 * installieren oder den Nutzer einmal pro App-Start fragen.
 */
final class Updater {
    static final String MANIFEST_URL = "https://updates.example/tv/version.json";
    private static final String PREFS = "jj_updater";
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the minimum gap between automatic checks.
     */
    private static final long CHECK_EVERY_MS = 6 * 60 * 60 * 1000L;
    /**
     * One static worker for the whole process, so a check and an install never run at the same
     * time.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written on the worker thread and read on the caller's thread, hence volatile.
     */
    private static volatile boolean checking;
    /**
     * Static, so these two flags reset only when the process restarts.
     */
    private static boolean askedPermissionThisRun;
    private static boolean promptedThisRun;

    private Updater() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Selects which manifest entry holds this build's APK url and checksum.
     */
    private static String flavorKey() {
        return "firetv";
    }

    /** Liegt schon ein frisch geladenes, höheres APK auf der Platte? */
    static File ready(Context c) {
        SharedPreferences p = prefs(c);
        int code = p.getInt("readyCode", 0);
        String path = p.getString("readyFile", "");
        // Returns null unless a recorded APK still exists and is newer; if the cache file was
        // deleted, the stale prefs alone count as nothing ready.
        File f = path.isEmpty() ? null : new File(path);
        // 24: versionCode dieser App
        return (code > 24 && f != null && f.exists()) ? f : null;
    }

    static String readyName(Context c) {
        // Empty when no update has been recorded.
        return prefs(c).getString("readyName", "");
    }

    /**
     * Prüfen und herunterladen, alles im Hintergrund. {@code onReady} läuft, sobald ein Update bereitliegt.
     * {@code manual=true}: sofort prüfen, auch wenn die letzte Prüfung kürzer zurückliegt, und Ergebnis oder Fehler melden.
     */
    static void check(Activity activity, boolean manual, Runnable onReady) {
        Context app = activity.getApplicationContext();
        long now = System.currentTimeMillis();
        // Example: an automatic call made three hours after lastCheck skips the network; a manual
        // call always proceeds unless a check is already running.
        if (checking || (!manual && now - prefs(app).getLong("lastCheck", 0) < CHECK_EVERY_MS)) {
            // Even when skipping, an update downloaded earlier is still reported.
            if (ready(app) != null && onReady != null) main.post(onReady);
            return;
        }
        checking = true;
        io.execute(() -> {
            String message = "";
            try {
                // Stored before the request, so a failed automatic check also waits the full
                // interval before the next one.
                prefs(app).edit().putLong("lastCheck", System.currentTimeMillis()).apply();
                // The changing timestamp makes each request URL unique, so no cached copy of the
                // manifest is returned.
                JSONObject manifest = new JSONObject(get(MANIFEST_URL + "?t=" + System.currentTimeMillis()));
                int code = manifest.optInt("versionCode");
                String name = manifest.optString("versionName");
                JSONObject flavor = manifest.optJSONObject(flavorKey());
                if (code > 24 && flavor != null) {
                    // A download is skipped only when the same versionCode is already ready on
                    // disk.
                    if (ready(app) == null || prefs(app).getInt("readyCode", 0) != code) {
                        File dir = new File(app.getCacheDir(), "updates");
                        if (!dir.isDirectory()) dir.mkdirs();
                        File[] stale = dir.listFiles();
                        // Removes older APKs and leftover .part files before the new download.
                        if (stale != null) for (File s : stale) s.delete();
                        // Writing to .part and renaming only after verification means ready()
                        // never points at a partial or unverified file.
                        File part = new File(dir, "ZenmeRa-" + code + ".part");
                        File apk = new File(dir, "ZenmeRa-" + code + ".apk");
                        // A relative url in the manifest is resolved against the fixed base; an
                        // absolute one replaces it.
                        String sha = download(new URL(new URL("https://updates.example/"), flavor.optString("url")).toString(), part);
                        String expected = flavor.optString("sha256");
                        // A manifest without a checksum is rejected like a mismatch; comparison
                        // ignores case because download() returns lowercase hex.
                        if (expected.isEmpty() || !expected.equalsIgnoreCase(sha)) {
                            part.delete();
                            throw new Exception("The download didn't match; it will try again later.");
                        }
                        if (!part.renameTo(apk)) throw new Exception("Couldn't save the update.");
                        prefs(app).edit()
                                .putInt("readyCode", code)
                                .putString("readyName", name)
                                .putString("readyFile", apk.getAbsolutePath())
                                .apply();
                    }
                } else {
                    // No newer version or no entry for this build: any previously downloaded APK
                    // is deleted and forgotten.
                    clearReady(app);
                    message = "John's Jelly 1.0 is the newest.";
                }
            } catch (Exception e) {
                // Automatic checks fail silently; message stays empty.
                if (manual) message = "Couldn't check for an update: " + e.getMessage();
            } finally {
                // Cleared in finally so one failed check does not block every later one.
                checking = false;
            }
            String finalMessage = message;
            // The toast and onReady run on the main thread; onReady runs only if an APK is ready
            // after this attempt.
            main.post(() -> {
                if (manual && !finalMessage.isEmpty()) {
                    Toast.makeText(app, finalMessage, Toast.LENGTH_LONG).show();
                }
                if (ready(app) != null && onReady != null) onReady.run();
            });
        });
    }

    private static void clearReady(Context c) {
        String path = prefs(c).getString("readyFile", "");
        if (!path.isEmpty()) new File(path).delete();
        prefs(c).edit().remove("readyCode").remove("readyName").remove("readyFile").apply();
    }

    /** Still installieren geht nur ab Android 12 und wenn diese App selbst als Installationsquelle eingetragen ist. */
    static boolean canInstallSilently(Context c) {
        // SDK 31 is the level that getInstallSourceInfo and setRequireUserAction need.
        if (Build.VERSION.SDK_INT < 31) return false;
        try {
            String installer = c.getPackageManager().getInstallSourceInfo(c.getPackageName()).getInstallingPackageName();
            // True only when the app itself is recorded as its installing package, the condition
            // for updating without a prompt.
            return c.getPackageName().equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    /** Darf diese App Pakete installieren? */
    static boolean allowedToInstall(Context c) {
        // Below API 26 there is no per-app permission to request, so installing is treated as
        // allowed.
        return Build.VERSION.SDK_INT < 26 || c.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Unbemerkt installieren, aber nur, wenn der Player nicht offen ist und keine Musik läuft.
     */
    static void installIfQuiet(Context c) {
        File apk = ready(c);
        if (apk == null || !canInstallSilently(c) || !allowedToInstall(c)) return;
        // Installing replaces the running app, so it waits while the player is open or audio
        // plays.
        if (PlayerActivity.isOpen()) return;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.isMusicActive()) return;
        install(c, apk);
    }

    /**
     * Fehlt die Berechtigung, einmal danach fragen; kann nicht still installiert werden, GENAU EINMAL
     * pro App-Start den Installationsdialog zeigen.
     */
    static void offer(Activity activity) {
        // A dialog on a finishing activity cannot be shown, and playback must not be interrupted.
        if (activity.isFinishing() || PlayerActivity.isOpen()) return;
        File apk = ready(activity);
        if (apk == null) return;
        // Permission comes first; without it neither a silent nor a prompted install can proceed.
        if (!allowedToInstall(activity)) {
            askPermission(activity);
            return;
        }
        // Silent-capable devices are left to installIfQuiet(); everyone else sees the dialog at
        // most once per process.
        if (canInstallSilently(activity) || promptedThisRun) return;
        promptedThisRun = true;
        new AlertDialog.Builder(activity)
                .setTitle("Update ready")
                .setMessage("John's Jelly " + readyName(activity) + " is ready to install. The app closes while it installs; open it again afterwards.")
                .setPositiveButton("Install now", (d, w) -> install(activity, apk))
                .setNegativeButton("Later", null)
                .show();
    }

    private static void askPermission(Activity activity) {
        if (askedPermissionThisRun) return;
        askedPermissionThisRun = true;
        new AlertDialog.Builder(activity)
                .setTitle("Let John's Jelly update itself")
                .setMessage("John's Jelly " + readyName(activity) + " is downloaded. To install updates by itself (instead of Downloader), allow \"Install unknown apps\" for John's Jelly. This is asked once.")
                .setPositiveButton("Open settings", (d, w) -> {
                    try {
                        // Opens the per-app "install unknown apps" screen for this package; if
                        // that fails, the toast gives manual directions.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception e) {
                        Toast.makeText(activity, "Settings → My Fire TV → Developer options → Install unknown apps → John's Jelly → On", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    private static void install(Context context, File apk) {
        // Runs on the shared worker so file copying stays off the main thread and never overlaps a
        // download.
        io.execute(() -> {
            try {
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Limits the session to this app's own package name.
                params.setAppPackageName(context.getPackageName());
                if (Build.VERSION.SDK_INT >= 31) {
                    // Asks to skip the confirmation; when the system still needs it,
                    // UpdateReceiver gets STATUS_PENDING_USER_ACTION and opens the dialog.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                        // fsync ensures the copied bytes are on disk before commit.
                        session.fsync(out);
                    }
                    // FLAG_MUTABLE lets the installer add the status extras that UpdateReceiver
                    // reads.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                    // The session id as request code gives each session its own PendingIntent.
                    PendingIntent status = PendingIntent.getBroadcast(context, id,
                            new Intent(context, UpdateReceiver.class), flags);
                    session.commit(status.getIntentSender());
                }
            } catch (Exception e) {
                main.post(() -> Toast.makeText(context,
                        "Couldn't install the update: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Lädt die URL als String. */
    private static String get(String url) throws Exception {
        // Reads the whole body into memory, then rejects any status other than 200 with a message
        // such as "HTTP 404"; text is decoded as UTF-8.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int read;
            while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
            if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
            return buffer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** Lädt nach {@code target}, liefert die SHA-256-Prüfsumme (hex). */
    private static String download(String url, File target) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setUseCaches(false);
        // The hash is updated with exactly the bytes written, so the returned value describes the
        // file on disk.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(target)) {
            // A non-200 answer throws before anything is written; the empty target is left for
            // check() to clear on the next run.
            if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
            byte[] chunk = new byte[65536];
            int read;
            while ((read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
                digest.update(chunk, 0, read);
            }
        } finally {
            conn.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
