// Stand-in for ExoPlayer 1's extractor sample source: reads the URI through its data source and
// lets its extractors find the video track.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorSampleSource extends SampleSource {
    private final Uri uri;
    private final DataSource dataSource;
    private final Extractor[] extractors;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize, Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.extractors = extractors;
    }

    @Override
    protected void loadNext() throws IOException {
        byte[] data;
        // Reads the whole stream into memory in one call, unlike ExoPlayer 1, which loads it in
        // allocator-sized chunks as playback needs them.
        try (InputStream in = dataSource.open(uri)) {
            data = in.readAllBytes();
        }
        for (Extractor extractor : extractors) {
            if (extractor.read(data, 0, this)) {
                durationUs = bufferedUs;
                loadedAll = true;
                return;
            }
        }
        throw new IOException("None of the available extractors could read the stream: " + uri);
    }
}
