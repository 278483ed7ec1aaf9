// Stand-in for ExoPlayer 1's HLS playlist: a media playlist's segments.
package com.google.android.exoplayer.hls;

import java.util.ArrayList;
import java.util.List;

public final class HlsPlaylist {
    public static final class Segment {
        public final long durationUs;
        public final String url;

        Segment(long durationUs, String url) {
            this.durationUs = durationUs;
            this.url = url;
        }
    }

    public final List<Segment> segments = new ArrayList<>();
    public long durationUs;
}
