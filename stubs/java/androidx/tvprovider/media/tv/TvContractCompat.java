/*
 * Stand-in for androidx.tvprovider's TvContractCompat, which no registry here serves: only the
 * members that WatchNext calls, handed on to the framework's android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Takes its URIs, column names and constants from the framework's TvContract instead of defining
 * its own, as androidx does.
 */
public final class TvContractCompat {
    private TvContractCompat() {}

    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    public interface PreviewProgramColumns {
        int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
    }

    public static final class WatchNextPrograms {
        private WatchNextPrograms() {}

        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
        public static final String COLUMN_INTERNAL_PROVIDER_ID =
                TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID;
        public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
        public static final int WATCH_NEXT_TYPE_NEXT = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT;
    }
}
