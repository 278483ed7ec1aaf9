package com.google.android.exoplayer2.video;

/** Told of each video frame, with its index, before it goes to the Surface. */
public interface VideoFrameIndexListener {
    void onVideoFrameAboutToBeRendered(long releaseTimeNs, long frameIndex);
}
