// Stand-in for Unity and its native plugin, which implement NativeVideo's native methods: a
// Robolectric shadow that records and prints each callback, and answers a DSP clock of its own.
package com.evvoto.nativevideo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(NativeVideo.class)
public class ShadowNativeVideo {
    /** Every callback so far, as "name(arguments)". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static final long START_NS = System.nanoTime();

    private static void record(String call) {
        calls.add(call);
        System.out.println("Unity <- " + call);
    }

    @Implementation
    public void bufferingEvent(int id, boolean isBuffering) {
        record("bufferingEvent(" + id + ", " + isBuffering + ")");
    }

    @Implementation
    public void videoRead(int id, int videoWidth, int videoHeight) {
        record("videoRead(" + id + ", " + videoWidth + ", " + videoHeight + ")");
    }

    @Implementation
    public void videoEnded(int id) {
        record("videoEnded(" + id + ")");
    }

    @Implementation
    public void textureIdChanged(int id, int videoWidth, int videoHeight, long glTextureId) {
        record("textureIdChanged(" + id + ", " + videoWidth + ", " + videoHeight + ", " + glTextureId + ")");
    }

    @Implementation
    public void frameReady(int id, int videoFrameIndex) {
        record("frameReady(" + id + ", " + videoFrameIndex + ")");
    }

    @Implementation
    public double getDspTime() {
        return (System.nanoTime() - START_NS) / 1e9;
    }

    @Implementation
    public void nativeError(int id, int errorCode, String msg) {
        record("nativeError(" + id + ", " + errorCode + ", " + msg + ")");
    }
}
