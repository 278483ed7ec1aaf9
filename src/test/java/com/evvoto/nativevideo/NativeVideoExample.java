package com.evvoto.nativevideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does Unity's part for NativeVideo on Robolectric, with the Unity stand-in printing each callback:
 * mvn -q test -Dtest=NativeVideoExample -Dvideo=PATH_OR_URL [-Dslave=PATH_OR_URL]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeVideo.class)
public class NativeVideoExample {
    private static final ExecutorService renderThread = Executors.newSingleThreadExecutor();

    /** Runs a call on the host's render thread while the main thread runs the main looper. */
    static void onRenderThread(Runnable call) throws Exception {
        Future<?> done = renderThread.submit(call);
        while (!done.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        done.get();
    }

    /** One frame of the host: each video's render-thread update, then the main thread's. */
    static void frame(NativeVideo... videos) throws Exception {
        for (NativeVideo video : videos) onRenderThread(video::updateRenderThread);
        shadowOf(Looper.getMainLooper()).idle();
        for (NativeVideo video : videos) video.updateMainThread();
        Thread.sleep(5);
    }

    static long count(String prefix) {
        return ShadowNativeVideo.calls.stream().filter(call -> call.startsWith(prefix)).count();
    }

    /** Runs frames until a callback that starts with the prefix arrives, for 10 seconds at most. */
    static boolean runUntil(String prefix, NativeVideo... videos) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (count(prefix) == 0 && System.currentTimeMillis() < end) frame(videos);
        return count(prefix) > 0;
    }

    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        onRenderThread(NativeVideo::setupGles);
        List<NativeVideo> videos = new ArrayList<>();
        for (String url : new String[] {System.getProperty("video"), System.getProperty("slave")}) {
            if (url == null) continue;
            NativeVideo video = new NativeVideo(videos.size() + 1, activity);
            video.loadVideoFromURL(url);
            videos.add(video);
        }
        NativeVideo[] all = videos.toArray(new NativeVideo[0]);
        boolean playing = false;
        long end = System.currentTimeMillis() + 30_000;
        while (count("videoEnded(1)") + count("nativeError") == 0 && System.currentTimeMillis() < end) {
            if (!playing && count("videoRead") == all.length) {
                for (int i = 1; i < all.length; i++) all[0].addSlave(all[i]);
                for (NativeVideo video : all) video.setRate(1);
                playing = true;
            }
            frame(all);
        }
        for (NativeVideo video : all) video.beginCleanup();
        for (NativeVideo video : all) onRenderThread(video::endCleanup);
    }
}
