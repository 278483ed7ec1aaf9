// Stand-in for ExoPlayer 1's extractor: finds the video track of a whole container.
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public interface Extractor {
    /**
     * Reads the video track's size, pixel ratio and frame times into output, the times shifted by
     * offsetUs; returns false when the data is not of this extractor's format.
     */
    boolean read(byte[] data, long offsetUs, SampleSource output) throws IOException;
}
