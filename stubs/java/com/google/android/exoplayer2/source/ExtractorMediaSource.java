// Stand-in for ExoPlayer's old ExtractorMediaSource, which ExoPlayer 2.14.2 (the version served) no longer has.
// Its Factory hands on to ProgressiveMediaSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    public static final class Factory {
        private final ProgressiveMediaSource.Factory factory;

        public Factory(DataSource.Factory dataSourceFactory) {
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        /**
         * Builds a ProgressiveMediaSource from a MediaItem of the uri and returns that, unlike
         * ExoPlayer's ExtractorMediaSource.Factory, which returns an ExtractorMediaSource.
         */
        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return factory.createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
