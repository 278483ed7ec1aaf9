// Stand-in for ExoPlayer 1's video renderer: no decoder. It reports the track's size and draws a
// plain fill on the Surface for each frame, at the release time that its helper gives.
package com.google.android.exoplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onDroppedFrames(int count, long elapsed);
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
        void onDrawnToSurface(Surface surface);
        void onDecoderInitializationError(DecoderInitializationException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);
    }

    public interface FrameReleaseTimeHelper {
        long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs);
    }

    private final FrameReleaseTimeHelper frameReleaseTimeHelper;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private Surface surface;

    public MediaCodecVideoTrackRenderer(SampleSource source, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
            FrameReleaseTimeHelper frameReleaseTimeHelper, Handler eventHandler,
            EventListener eventListener, int maxDroppedFrameCountToNotify) {
        // DRM, scaling mode, joining time and the dropped-frame count are ignored, and of the
        // listener's methods only onVideoSizeChanged is ever called here.
        super(source);
        this.frameReleaseTimeHelper = frameReleaseTimeHelper;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) surface = (Surface) message;
    }

    void reportVideoSize() {
        int width = source.width, height = source.height;
        float ratio = source.pixelRatio;
        eventHandler.post(() -> eventListener.onVideoSizeChanged(width, height, ratio));
    }

    void renderFrame(long presentationTimeUs, long unadjustedReleaseTimeNs) {
        renderOutputBuffer(presentationTimeUs, frameReleaseTimeHelper == null ? unadjustedReleaseTimeNs
                : frameReleaseTimeHelper.adjustReleaseTime(presentationTimeUs, unadjustedReleaseTimeNs));
    }

    /** Draws one frame on the Surface. */
    protected void renderOutputBuffer(long presentationTimeUs, long releaseTimeNs) {
        // Draws a gray fill at once and ignores releaseTimeNs, unlike ExoPlayer 1, which hands a
        // decoded buffer to the codec to show at that time.
        if (surface == null) return;
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.GRAY);
        surface.unlockCanvasAndPost(canvas);
    }
}
