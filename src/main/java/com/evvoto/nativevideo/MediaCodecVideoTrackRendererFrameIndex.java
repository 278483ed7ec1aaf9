/*
 * Extends the ExoPlayer video renderer so each output buffer it renders gets a running frame
 * index, which goes to a VideoFrameIndexListener set through message 99 just before the superclass
 * renders the buffer. FrameCounter holds the index and the last gap between presentation times,
 * and setPosition uses that gap to turn a playback position into an index.
 */
package com.evvoto.nativevideo;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer2.video.VideoFrameIndexListener;

/** A video renderer that numbers its frames and tells a VideoFrameIndexListener (message 99) of each. */
public class MediaCodecVideoTrackRendererFrameIndex extends MediaCodecVideoTrackRenderer {
    public static final int MSG_SET_FRAME_INDEX_LISTENER = 99;

    /** Gives each frame the next index; positions map to indices by the frame duration seen so far. */
    public static class FrameCounter {
        private long index;
        private long lastPresentationTimeUs = -1;
        private long frameDurationUs;

        /**
         * Returns the current index and then advances it. The frame duration changes only when a
         * previous time exists and the new time is later, so the first frame and any backward jump
         * keep the old duration: next(0) gives 0, and next(40000) gives 1 and sets the duration to
         * 40000.
         */
        synchronized long next(long presentationTimeUs) {
            if (lastPresentationTimeUs >= 0 && presentationTimeUs > lastPresentationTimeUs) {
                frameDurationUs = presentationTimeUs - lastPresentationTimeUs;
            }
            lastPresentationTimeUs = presentationTimeUs;
            return index++;
        }

        synchronized void setPosition(long positionUs) {
            // With no duration known yet, the index resets to 0; otherwise 400000 us at 40000 us a
            // frame gives 10.
            index = frameDurationUs == 0 ? 0 : positionUs / frameDurationUs;
        }

        public synchronized void decrementIndex() {
            index--;
        }
    }

    public final FrameCounter frameCounter = new FrameCounter();
    private VideoFrameIndexListener frameIndexListener;

    public MediaCodecVideoTrackRendererFrameIndex(SampleSource source, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
            FrameReleaseTimeHelper frameReleaseTimeHelper, Handler eventHandler,
            EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, videoScalingMode, allowedJoiningTimeMs,
                frameReleaseTimeHelper, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }

    public void setPosition(long positionUs) {
        frameCounter.setPosition(positionUs);
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        // Any other message type goes to the superclass unchanged.
        if (messageType == MSG_SET_FRAME_INDEX_LISTENER) frameIndexListener = (VideoFrameIndexListener) message;
        else super.handleMessage(messageType, message);
    }

    @Override
    protected void renderOutputBuffer(long presentationTimeUs, long releaseTimeNs) {
        // The index is taken before super renders, so the listener hears of the frame with the
        // release time it is about to get.
        long index = frameCounter.next(presentationTimeUs);
        if (frameIndexListener != null) frameIndexListener.onVideoFrameAboutToBeRendered(releaseTimeNs, index);
        super.renderOutputBuffer(presentationTimeUs, releaseTimeNs);
    }
}
