/*
 * Stand-in for androidx.tvprovider's WatchNextProgram, which no registry here serves: a builder
 * that fills the framework's Watch Next columns (android.media.tv.TvContract) for the setters
 * that WatchNext calls.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

/**
 * Keeps the columns a Builder set, copied at build() and again by toContentValues(), so later
 * setter calls or edits to the returned values leave a built program unchanged; unlike androidx's
 * class, it has no getters for reading columns back.
 */
public final class WatchNextProgram {
    private final ContentValues values;

    private WatchNextProgram(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(int type) {
            values.put(WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setWatchNextType(int type) {
            values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long millis) {
            values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, millis);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setIntentUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setEpisodeTitle(String title) {
            values.put(WatchNextPrograms.COLUMN_EPISODE_TITLE, title);
            return this;
        }

        public Builder setSeasonNumber(int number) {
            values.put(WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(number));
            return this;
        }

        public Builder setEpisodeNumber(int number) {
            values.put(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(number));
            return this;
        }

        public Builder setDurationMillis(int millis) {
            values.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, millis);
            return this;
        }

        public Builder setLastPlaybackPositionMillis(int millis) {
            values.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, millis);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
