/*
 * Stand-in for the libass media3 binding, which no registry here serves. libass is a native
 * subtitle renderer and is not rebuilt: this builds the player from the renderers, data source and
 * extractors that it is given, without the ASS overlay (media3 still shows ASS/SSA as plain text).
 */
package io.github.peerless2012.ass.media.kt;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.ui.SubtitleView;

import io.github.peerless2012.ass.media.AssHandlerConfig;
import io.github.peerless2012.ass.media.type.AssRenderType;

public final class AssPlayerKt {
    private AssPlayerKt() {}

    public static ExoPlayer buildWithAssSupport(ExoPlayer.Builder builder, Context context,
            AssRenderType renderType, AssHandlerConfig config, SubtitleView subtitleView,
            DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            RenderersFactory renderersFactory) {
        // The context, render type, config and subtitle view are not used here, and the renderers
        // factory goes in unchanged, so no ASS handling is added to the player.
        return builder.setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory))
                .build();
    }
}
