// Stand-in for ExoPlayer 1's HLS sample source: plays the segments of its chunk source as one
// video, loading the next segment when playback reaches the end of the loaded ones.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public final class HlsSampleSource extends SampleSource {
    private final HlsChunkSource chunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, DefaultLoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
        durationUs = chunkSource.playlist.durationUs;
    }

    @Override
    protected void loadNext() throws IOException {
        chunkSource.loadNextSegment(this);
    }
}
