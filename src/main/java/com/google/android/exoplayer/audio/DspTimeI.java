package com.google.android.exoplayer.audio;

/** The host's DSP clock, in seconds. */
public interface DspTimeI {
    double getTime();
}
