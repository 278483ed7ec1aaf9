/*
 * Adjusts each frame's release time for ExoPlayer's video renderer. With a master set, the time is
 * the master's last release plus the presentation-time gap, so frames of one media time leave
 * together. With primary-display vsync on, the result is rounded to the nearest vsync. Each call
 * stores its own last pair, which slaves read.
 */
package com.evvoto.nativevideo;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

/**
 * Puts frame release times on the display's vsync period. A slave's helper follows its master's:
 * frames of equal presentation time are released together.
 */
public class SyncFrameReleaseTimeHelper implements MediaCodecVideoTrackRenderer.FrameReleaseTimeHelper {
    public volatile SyncFrameReleaseTimeHelper master;
    private final long vsyncPeriodNs;
    private final boolean usePrimaryDisplayVsync;
    private long lastPresentationTimeUs;
    private long lastReleaseTimeNs;

    public SyncFrameReleaseTimeHelper(float displayRefreshRate, boolean usePrimaryDisplayVsync) {
        this.vsyncPeriodNs = (long) (1e9 / displayRefreshRate);
        this.usePrimaryDisplayVsync = usePrimaryDisplayVsync;
    }

    @Override
    public synchronized long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) {
        long releaseTimeNs = unadjustedReleaseTimeNs;
        SyncFrameReleaseTimeHelper master = this.master;
        if (master != null) {
            synchronized (master) {
                // A master that has not released a frame yet still holds 0, so the unadjusted time
                // is kept.
                if (master.lastReleaseTimeNs != 0) {
                    releaseTimeNs = master.lastReleaseTimeNs
                            + (framePresentationTimeUs - master.lastPresentationTimeUs) * 1000;
                }
            }
        }
        if (usePrimaryDisplayVsync) {
            // Rounds to the nearest period: at 50 Hz, (29000000 + 10000000) / 20000000 is 1,
            // giving 20000000.
            releaseTimeNs = (releaseTimeNs + vsyncPeriodNs / 2) / vsyncPeriodNs * vsyncPeriodNs;
        }
        lastPresentationTimeUs = framePresentationTimeUs;
        lastReleaseTimeNs = releaseTimeNs;
        return releaseTimeNs;
    }
}
