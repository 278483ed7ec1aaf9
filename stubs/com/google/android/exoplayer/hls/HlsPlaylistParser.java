// Stand-in for ExoPlayer 1's HLS playlist parser: reads a media playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Reads a media playlist's segments, keeping only #EXTINF durations and URIs and skipping other
 * tags; unlike ExoPlayer 1's parser, it has no master playlists, so variant URIs become segments.
 */
public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {
    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().equals("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header");
        }
        HlsPlaylist playlist = new HlsPlaylist();
        long segmentDurationUs = 0;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                segmentDurationUs = (long) (Double.parseDouble(line.substring(8).split(",")[0]) * 1e6);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                playlist.segments.add(new HlsPlaylist.Segment(segmentDurationUs,
                        URI.create(connectionUrl).resolve(line).toString()));
                playlist.durationUs += segmentDurationUs;
            }
        }
        return playlist;
    }
}
