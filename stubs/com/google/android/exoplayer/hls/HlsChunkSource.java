// Stand-in for ExoPlayer 1's HLS chunk source: loads a media playlist's MP4 segments one after
// another, each shifted to its start in the playlist.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStream;

public final class HlsChunkSource {
    private final DataSource dataSource;
    final HlsPlaylist playlist;
    private int nextSegment;
    private long nextSegmentStartUs;

    public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode, Object audioCapabilities) {
        this.dataSource = dataSource;
        this.playlist = playlist;
    }

    void loadNextSegment(SampleSource output) throws IOException {
        HlsPlaylist.Segment segment = playlist.segments.get(nextSegment++);
        byte[] data;
        try (InputStream in = dataSource.open(Uri.parse(segment.url))) {
            data = in.readAllBytes();
        }
        // Each segment must be MP4 here, while ExoPlayer 1's HLS loads MPEG-TS segments; the
        // constructor also ignores variants, bandwidth and adaptive mode.
        if (!new Mp4Extractor().read(data, nextSegmentStartUs, output)) {
            throw new IOException("Segment is not MP4: " + segment.url);
        }
        nextSegmentStartUs += segment.durationUs;
        output.bufferedUs = nextSegmentStartUs;
        output.loadedAll = nextSegment == playlist.segments.size();
    }
}
