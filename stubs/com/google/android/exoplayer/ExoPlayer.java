// Stand-in for ExoPlayer 1's player, written for NativeVideo: no decoder and no audio output.
// It loads the video renderer's source on a thread of its own and hands each frame to the video
// renderer when its time comes, in real time.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        /**
         * The renderer count and buffer durations are ignored here, while ExoPlayer 1 sizes its
         * renderer arrays by the count and uses the durations to decide when buffering ends.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer();
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private final Handler eventHandler = new Handler(Looper.myLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Task> tasks = new LinkedBlockingQueue<>();
    private MediaCodecVideoTrackRenderer video;
    private MediaCodecAudioTrackRenderer audio;
    private volatile int state = STATE_IDLE;
    // What getPlaybackState gives: the state once the listeners have been told of it, on their thread.
    private volatile int reportedState = STATE_IDLE;
    private volatile boolean playWhenReady;
    private volatile boolean released;
    private volatile long positionUs;
    private int nextFrame;

    private ExoPlayer() {
        new Thread(this::run, "ExoPlayer").start();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaCodecTrackRenderer... renderers) {
        for (MediaCodecTrackRenderer renderer : renderers) {
            renderer.player = this;
            if (renderer instanceof MediaCodecVideoTrackRenderer) video = (MediaCodecVideoTrackRenderer) renderer;
            else audio = (MediaCodecAudioTrackRenderer) renderer;
        }
        tasks.add(() -> {
            setState(STATE_PREPARING);
            video.source.loadNext();
            video.reportVideoSize();
            setState(STATE_BUFFERING);
            setState(STATE_READY);
        });
    }

    public void sendMessage(MediaCodecTrackRenderer renderer, int messageType, Object message) {
        tasks.add(() -> renderer.handleMessage(messageType, message));
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        eventHandler.post(() -> {
            for (Listener listener : listeners) listener.onPlayWhenReadyCommitted();
        });
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return reportedState;
    }

    public long getCurrentPosition() {
        return positionUs / 1000;
    }

    public long getDuration() {
        return video == null || video.source.durationUs < 0 ? -1 : video.source.durationUs / 1000;
    }

    public long getBufferedPosition() {
        return video == null || video.source.bufferedUs < 0 ? -1 : video.source.bufferedUs / 1000;
    }

    public void seekTo(long positionMs) {
        tasks.add(() -> {
            positionUs = Math.max(0, positionMs * 1000);
            setState(STATE_BUFFERING);
            SampleSource source = video.source;
            while (!source.loadedAll && source.bufferedUs <= positionUs) source.loadNext();
            for (nextFrame = 0; nextFrame < source.frameTimesUs.size()
                    && source.frameTimesUs.get(nextFrame) < positionUs; nextFrame++) { }
            setState(STATE_READY);
        });
    }

    /**
     * This stub clears playWhenReady and sets the state at once on the caller's thread, leaving
     * queued tasks to run; ExoPlayer 1 keeps playWhenReady and stops its renderers on the playback
     * thread.
     */
    public void stop() {
        playWhenReady = false;
        setState(STATE_IDLE);
    }

    /**
     * Returns at once after setting the flag, so the playback thread may still be running a task;
     * ExoPlayer 1 waits until its playback thread has released the renderers.
     */
    public void release() {
        released = true;
    }

    private void setState(int newState) {
        state = newState;
        boolean play = playWhenReady;
        eventHandler.post(() -> {
            for (Listener listener : listeners) listener.onPlayerStateChanged(play, newState);
            reportedState = newState;
        });
    }

    private void run() {
        long lastNs = System.nanoTime();
        while (!released) {
            try {
                Task task = tasks.poll(2, TimeUnit.MILLISECONDS);
                if (task != null) task.run();
                if (task == null && state == STATE_READY && playWhenReady) {
                    long elapsedUs = (System.nanoTime() - lastNs) / 1000;
                    lastNs += elapsedUs * 1000;
                    play(elapsedUs);
                } else {
                    lastNs = System.nanoTime();
                }
            } catch (Exception e) {
                state = STATE_IDLE;
                eventHandler.post(() -> {
                    reportedState = STATE_IDLE;
                    for (Listener listener : listeners) listener.onPlayerError(new ExoPlaybackException(e));
                });
            }
        }
    }

    /** Moves the clock on, or to the master's clock, and renders the frames that are due. */
    private void play(long elapsedUs) {
        MediaCodecAudioTrackRenderer master = audio == null ? null : audio.master;
        long position = master != null && master.player != null ? master.player.positionUs : positionUs + elapsedUs;
        SampleSource source = video.source;
        List<Long> frames = source.frameTimesUs;
        for (; nextFrame < frames.size() && frames.get(nextFrame) <= position; nextFrame++) {
            video.renderFrame(frames.get(nextFrame), System.nanoTime() + (frames.get(nextFrame) - position) * 1000);
        }
        if (nextFrame == frames.size() && position >= source.bufferedUs) {
            positionUs = source.bufferedUs;
            if (source.loadedAll) {
                setState(STATE_ENDED);
                return;
            }
            setState(STATE_BUFFERING);
            tasks.add(() -> {
                source.loadNext();
                setState(STATE_READY);
            });
            return;
        }
        positionUs = position;
    }
}
