// Stand-in for ExoPlayer 1's renderer base: a renderer reads a sample source and takes messages
// that the player delivers on its own thread.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer {
    public static class DecoderInitializationException extends Exception {
    }

    final SampleSource source;
    ExoPlayer player;

    protected MediaCodecTrackRenderer(SampleSource source) {
        this.source = source;
    }

    protected void handleMessage(int messageType, Object message) {
    }
}
