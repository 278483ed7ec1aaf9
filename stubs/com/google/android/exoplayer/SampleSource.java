// Stand-in for ExoPlayer 1's sample source: the video track of a stream, loaded part by part on
// the player's thread. Times are in microseconds; -1 is unknown.
package com.google.android.exoplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SampleSource {
    public int width;
    public int height;
    public float pixelRatio = 1;
    public long durationUs = -1;
    public long bufferedUs = -1;
    public boolean loadedAll;
    public final List<Long> frameTimesUs = new ArrayList<>();

    /** Loads the next part of the stream; the first call finds the track. */
    protected abstract void loadNext() throws IOException;
}
