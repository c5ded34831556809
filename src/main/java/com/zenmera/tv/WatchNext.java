/*
 * Publishes the user's resume and next-up video items from a media server into the Android TV
 * Watch Next row, using a session JSON kept in shared preferences. saveSession stores that
 * session, and sync later runs syncNow on one background thread. syncNow first records the ids of
 * rows this app inserted earlier, then inserts fresh rows, then deletes the recorded ones, so old
 * and new rows briefly coexist instead of the row going empty. An empty session, or one without
 * token or user id, only clears the app's rows. Each row's intent opens MainActivity through a
 * custom item URI.
 */
package com.zenmera.tv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms;
import androidx.tvprovider.media.tv.WatchNextProgram;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WatchNext {
    /**
     * Preferences file holding the session JSON that saveSession writes and syncNow reads.
     */
    private static final String PREFS = "jj";
    private static final String KEY_SESSION = "session";
    /**
     * ownRows uses this prefix to tell this app's Watch Next rows from other apps' rows, so every
     * inserted row must carry it.
     */
    private static final String PROVIDER_PREFIX = "jj-";
    /**
     * With a single thread, queued syncs run one at a time in submission order, so their insert
     * and delete steps never interleave.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private WatchNext() {
    }

    static void saveSession(Context context, String sessionJson) {
        // A null session is stored as the empty string, which syncNow treats as signed out and
        // answers by clearing the rows; apply writes asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SESSION, sessionJson == null ? "" : sessionJson).apply();
    }

    static void sync(Context context) {
        // Returns early when Platform.isFireTv is true, leaving any existing rows untouched.
        if (Platform.isFireTv(context)) return;
        // The application context is used so the queued task does not keep an Activity alive.
        Context appContext = context.getApplicationContext();
        IO.execute(() -> {
            // Every failure, such as a network or JSON error, is swallowed; if it happens before
            // the final delete, the previous rows stay in place.
            try {
                syncNow(appContext);
            } catch (Throwable ignored) {
            }
        });
    }

    private static void syncNow(Context context) throws Exception {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SESSION, "");
        ContentResolver resolver = context.getContentResolver();
        // Taken before inserting, so the new rows, which share the prefix, are not in this set and
        // survive the delete at the end.
        Set<Long> previous = ownRows(resolver);
        if (raw == null || raw.isEmpty()) {
            delete(resolver, previous);
            return;
        }
        Jellyfin client = Jellyfin.from(new JSONObject(raw));
        if (client.token.isEmpty() || client.userId.isEmpty()) {
            delete(resolver, previous);
            return;
        }
        JSONArray continueItems = Jellyfin.array(client.getJson(
                "/Users/" + client.userId + "/Items/Resume?Limit=12&MediaTypes=Video"
                        + "&Fields=Overview,ProductionYear&EnableImageTypes=Primary,Backdrop,Thumb"), "Items");
        JSONArray nextUp = Jellyfin.array(client.getJson(
                "/Shows/NextUp?UserId=" + client.userId + "&Limit=12&Fields=Overview"
                        + "&EnableImageTypes=Primary,Backdrop,Thumb"), "Items");
        // Deduplicates by item id across both lists; resume items go first, so an item in both
        // lists is published once as CONTINUE. Items without an Id all map to "", so only the
        // first of them is inserted.
        Set<String> published = new HashSet<>();
        for (int i = 0; i < continueItems.length(); i++) {
            JSONObject item = continueItems.optJSONObject(i);
            if (item != null && published.add(item.optString("Id"))) {
                insert(context, resolver, client, item, WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
            }
        }
        for (int i = 0; i < nextUp.length(); i++) {
            JSONObject item = nextUp.optJSONObject(i);
            if (item != null && published.add(item.optString("Id"))) {
                insert(context, resolver, client, item, WatchNextPrograms.WATCH_NEXT_TYPE_NEXT);
            }
        }
        delete(resolver, previous);
    }

    private static Set<Long> ownRows(ContentResolver resolver) {
        Set<Long> result = new HashSet<>();
        // If the query fails, the set stays empty or partial, and fewer old rows are deleted.
        try (Cursor cursor = resolver.query(WatchNextPrograms.CONTENT_URI,
                new String[] {BaseColumns._ID, WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID}, null, null, null)) {
            // Column 0 is _ID and column 1 the provider id, following the projection order.
            while (cursor != null && cursor.moveToNext()) {
                String providerId = cursor.getString(1);
                if (providerId != null && providerId.startsWith(PROVIDER_PREFIX)) {
                    result.add(cursor.getLong(0));
                }
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    private static void delete(ContentResolver resolver, Set<Long> rows) {
        for (long row : rows) {
            try {
                resolver.delete(TvContractCompat.buildWatchNextProgramUri(row), null, null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns whether the provider gave back a row URI; any exception yields false. syncNow does
     * not check the result.
     */
    private static boolean insert(Context context, ContentResolver resolver, Jellyfin client, JSONObject item, int type) {
        try {
            String id = item.optString("Id");
            boolean episode = "Episode".equals(item.optString("Type"));
            // For episodes the title is the series name, falling back to the item Name, and the
            // item Name becomes the episode title.
            WatchNextProgram.Builder builder = new WatchNextProgram.Builder()
                    .setType(episode ? TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE
                            : TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                    .setWatchNextType(type)
                    .setLastEngagementTimeUtcMillis(lastPlayed(item))
                    .setTitle(episode ? item.optString("SeriesName", item.optString("Name")) : item.optString("Name"))
                    .setDescription(item.optString("Overview"))
                    .setPosterArtUri(Uri.parse(image(client, item)))
                    .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                    .setInternalProviderId(PROVIDER_PREFIX + id)
                    .setIntentUri(Uri.parse(openIntent(context, id, true).toUri(Intent.URI_INTENT_SCHEME)));
            if (episode) {
                builder.setEpisodeTitle(item.optString("Name"));
                if (item.has("ParentIndexNumber")) {
                    builder.setSeasonNumber(item.optInt("ParentIndexNumber"));
                }
                if (item.has("IndexNumber")) {
                    builder.setEpisodeNumber(item.optInt("IndexNumber"));
                }
            }
            // Jellyfin ticks are 100 ns units; divide by 10000 for milliseconds.
            long durationMs = item.optLong("RunTimeTicks") / 10000L;
            // For example, 54,000,000,000 ticks / 10000 = 5,400,000 ms, which is 90 minutes. The
            // value is clamped to Integer.MAX_VALUE because the builder takes an int.
            if (durationMs > 0) {
                builder.setDurationMillis((int) Math.min(Integer.MAX_VALUE, durationMs));
            }
            JSONObject data = item.optJSONObject("UserData");
            // Missing UserData or position gives 0, and then no playback position is set.
            long positionMs = data == null ? 0 : data.optLong("PlaybackPositionTicks") / 10000L;
            if (positionMs > 0) {
                builder.setLastPlaybackPositionMillis((int) Math.min(Integer.MAX_VALUE, positionMs));
            }
            return resolver.insert(WatchNextPrograms.CONTENT_URI, builder.build().toContentValues()) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Takes the first match in order: the item's Thumb, its first backdrop, an episode's Primary
     * image, else an untagged backdrop of the owner chosen below.
     */
    private static String image(Jellyfin client, JSONObject item) {
        JSONObject tags = item.optJSONObject("ImageTags");
        String id = item.optString("Id");
        if (tags != null && tags.has("Thumb")) {
            return client.url("/Items/" + id + "/Images/Thumb?maxWidth=640&tag=" + tags.optString("Thumb"));
        }
        JSONArray backdrops = item.optJSONArray("BackdropImageTags");
        if (backdrops != null && backdrops.length() > 0) {
            return client.url("/Items/" + id + "/Images/Backdrop?maxWidth=640&tag=" + backdrops.optString(0));
        }
        if ("Episode".equals(item.optString("Type")) && tags != null && tags.has("Primary")) {
            return client.url("/Items/" + id + "/Images/Primary?maxWidth=640&tag=" + tags.optString("Primary"));
        }
        // The owner is ParentBackdropItemId, falling back to SeriesId and then to the item's own
        // id when those keys are absent.
        String backdropOwner = item.optString("ParentBackdropItemId", item.optString("SeriesId", id));
        return client.url("/Items/" + backdropOwner + "/Images/Backdrop?maxWidth=640");
    }

    /**
     * Cuts the value to 19 characters, dropping any fractional seconds or zone suffix, and parses
     * the rest as UTC. A missing or unparsable value gives the current time, so the item counts as
     * most recently engaged.
     */
    private static long lastPlayed(JSONObject item) {
        JSONObject data = item.optJSONObject("UserData");
        String value = data == null ? "" : data.optString("LastPlayedDate");
        if (!value.isEmpty()) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsed = format.parse(value.length() > 19 ? value.substring(0, 19) : value);
                if (parsed != null) return parsed.getTime();
            } catch (Exception ignored) {
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * The item id is URL-encoded into the URI, and "?play=1" is added when play is true. The
     * explicit class targets MainActivity, and NEW_TASK lets the intent start from a non-Activity
     * context.
     */
    static Intent openIntent(Context context, String itemId, boolean play) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("orchardtv://item/" + Uri.encode(itemId) + (play ? "?play=1" : "")))
                .setClass(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
