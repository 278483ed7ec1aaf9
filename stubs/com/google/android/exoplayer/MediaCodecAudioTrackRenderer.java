// Stand-in for ExoPlayer 1's audio renderer: it plays no sound. It keeps the volume, the master
// audio renderer and the DSP start time that its messages give; while a master is set, the player
// follows the master's player's clock.
package com.google.android.exoplayer;

import android.util.Log;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;
    private static final String TAG = "AudioTrackRenderer";
    float volume = 1;
    volatile MediaCodecAudioTrackRenderer master;
    long dspStartTimeUs;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_VOLUME) volume = (Float) message;
        else if (messageType == 2) master = (MediaCodecAudioTrackRenderer) message;
        else if (messageType == 4) dspStartTimeUs = (Long) message;
        Log.d(TAG, "message " + messageType + ": " + message);
    }
}
