/*
 * Exercises NativeVideo end to end on Robolectric, with GL setup and updates run on a separate
 * render thread through NativeVideoExample's helpers. Host callbacks are read back as strings from
 * ShadowNativeVideo.calls. Tests open local clips, playlists, OBB entries and a local HTTP server,
 * then pump frames until an expected callback string appears; counts of those strings carry most
 * assertions. The last two tests check FrameCounter and SyncFrameReleaseTimeHelper directly,
 * without a player.
 */
package com.evvoto.nativevideo;

import static com.evvoto.nativevideo.NativeVideoExample.count;
import static com.evvoto.nativevideo.NativeVideoExample.frame;
import static com.evvoto.nativevideo.NativeVideoExample.onRenderThread;
import static com.evvoto.nativevideo.NativeVideoExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeVideo.class)
public class NativeVideoTest {
    /**
     * The assertions expect CLIP at 64x48 lasting one second, and WIDE at 64x24.
     */
    private static final String CLIP = new File("src/test/resources/clip.mp4").getAbsolutePath();
    private static final String WIDE = new File("src/test/resources/wide.mp4").getAbsolutePath();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private final List<NativeVideo> videos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // calls is static and shared, so it is cleared before each test to keep counts per test.
        ShadowNativeVideo.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        onRenderThread(NativeVideo::setupGles);
    }

    @After
    public void tearDown() {
        for (NativeVideo video : videos) video.beginCleanup();
    }

    private NativeVideo open(int id, String url) {
        NativeVideo video = new NativeVideo(id, activity);
        videos.add(video);
        video.loadVideoFromURL(url);
        return video;
    }

    private NativeVideo ready(int id, String url) throws Exception {
        NativeVideo video = open(id, url);
        // The trailing comma keeps id 1 from matching a callback for an id such as 10.
        assertTrue(runUntil("videoRead(" + id + ",", video));
        return video;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("AudioTrackRenderer").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void hostStartsAVideoWithItsIdAndGlHelper() throws Exception {
        NativeVideo video = open(7, CLIP);
        // The prefix stops before the texture id, and the next line requires that none carried 0,
        // which CreateTexture returns on failure.
        assertTrue(runUntil("textureIdChanged(7, 64, 48, ", video));
        assertEquals(0, count("textureIdChanged(7, 64, 48, 0)"));
    }

    @Test
    public void opensAUtf16UrlAndThenANewUrl() throws Exception {
        NativeVideo video = new NativeVideo(2, activity);
        videos.add(video);
        // The URL arrives as UTF-16LE bytes, which getBytes produces without a byte order mark.
        video.loadVideoFromUTF16URL(CLIP.getBytes(StandardCharsets.UTF_16LE));
        assertTrue(runUntil("videoRead(2, 64, 48)", video));
        video.setRate(1);
        assertTrue(runUntil("videoEnded(2)", video));
        // Loading a new URL on the same object after the end must report the new size, 64x24.
        video.loadVideoFromURL(WIDE);
        assertTrue(runUntil("videoRead(2, 64, 24)", video));
        video.setRate(1);
        assertTrue(runUntil("textureIdChanged(2, 64, 24, ", video));
    }

    @Test
    public void m3u8UrlsTakeTheHlsPathAndObbPathsTheExpansionFile() throws Exception {
        // The upper-case extension requires the playlist check to ignore case. Two one-second
        // entries give a two-second duration.
        File playlist = write("list.M3U8", "#EXTM3U\n#EXTINF:1.0,\n" + CLIP + "\n#EXTINF:1.0,\n" + CLIP + "\n");
        NativeVideo hls = ready(3, playlist.getPath());
        assertEquals(2.0, hls.getDuration(), 0.001);

        File obb = new File(folder.newFolder("Android", "obb", "com.example"), "main.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/clip.mp4"));
            zip.write(Files.readAllBytes(new File(CLIP).toPath()));
        }
        ready(4, "jar:file://" + obb.getPath() + "!/assets/clip.mp4");
        open(5, "jar:file://" + obb.getPath() + "!/assets/none.mp4");
        // videos.get(2) is video 5, the third opened. Its missing entry must surface once, as
        // error code 0 with the FileNotFoundException thrown for it.
        assertTrue(runUntil("nativeError(5, 0, ", videos.get(2)));
        assertEquals(1, count("nativeError(5, 0, java.io.FileNotFoundException"));
    }

    @Test
    public void readyReachesTheHostThroughUpdateMainThread() throws Exception {
        NativeVideo video = open(1, CLIP);
        // Render-thread updates alone must leave videoRead unsent even after the duration is
        // known; only updateMainThread delivers it.
        onRenderThread(video::updateRenderThread);
        while (video.getDuration() == 0) onRenderThread(video::updateRenderThread);
        onRenderThread(video::updateRenderThread);
        assertEquals(0, count("videoRead"));
        video.updateMainThread();
        assertEquals(1, count("videoRead(1, 64, 48)"));
        assertEquals(1.0, video.getDuration(), 0.001);
    }

    @Test
    public void rendersEachNewFrameWithItsIndex() throws Exception {
        NativeVideo video = ready(1, CLIP);
        video.setRate(1);
        // Reaching index 5 means indices 0 to 4 came first, each expected exactly once.
        assertTrue(runUntil("frameReady(1, 5)", video));
        for (int i = 0; i < 5; i++) assertEquals(1, count("frameReady(1, " + i + ")"));

        long textures = count("textureIdChanged(1, 64, 48, ");
        // Setting texture id 0 must make the next frame announce a texture again, one more
        // textureIdChanged.
        video.setRenderTextureId(0);
        frame(video);
        assertEquals(textures + 1, count("textureIdChanged(1, 64, 48, "));
    }

    @Test
    public void controlsDriveThePlayer() throws Exception {
        NativeVideo video = ready(1, CLIP);
        assertEquals(0, video.getRate(), 0);
        video.setRate(1);
        assertEquals(1, video.getRate(), 0);
        // The test expects a rate of 0.5 to read back as 0.
        video.setRate(0.5f);
        assertEquals(0, video.getRate(), 0);
        video.seekTo(0.5, 0);
        while (video.getCurrentTime() != 0.5) frame(video);
        assertEquals(0.5, video.getBufferDuration(), 0.001);
        video.setVolume(0.25f);
        // The volume must reach the audio renderer as message 1, seen through its log; it arrives
        // later, so the test polls.
        assertEquals(0.25f, video.getVolume(), 0);
        while (!logged("message 1: 0.25")) Thread.sleep(5);
    }

    @Test
    public void rateSynchronizedAppliesAfterTheDelayUnlessALaterCallCancelsIt() throws Exception {
        NativeVideo video = ready(1, CLIP);
        video.setRate(1);
        // A change with a 0.1 s delay leaves the current rate until the delay passes.
        video.setRateSynchronized(0, 0.1f, false);
        assertEquals(1, video.getRate(), 0);
        // This later call replaces the pending one, so the pending 0 never applies and the rate is
        // still 1 after 200 ms.
        video.setRateSynchronized(1, 0.05f, false);
        Thread.sleep(200);
        assertEquals(1, video.getRate(), 0);
        // Nothing cancels this one, so it applies within the 200 ms.
        video.setRateSynchronized(0, 0.05f, false);
        Thread.sleep(200);
        assertEquals(0, video.getRate(), 0);
    }

    @Test
    public void reportsBufferingAndTheEnd() throws Exception {
        NativeVideo video = ready(1, CLIP);
        video.setRate(1);
        assertTrue(runUntil("videoEnded(1)", video));
        // Exactly one buffering start and end pair, then the end, in that order.
        assertEquals(List.of("bufferingEvent(1, true)", "bufferingEvent(1, false)", "videoEnded(1)"),
                ShadowNativeVideo.calls.stream().filter(call -> call.startsWith("buffering") || call.startsWith("videoEnded")).toList());
    }

    @Test
    public void failuresReachTheHostAsErrors() throws Exception {
        // A missing file, a file that is not media, and a malformed playlist.
        NativeVideo[] failing = {open(1, "/no/such/video.mp4"), open(2, write("text.mp4", "not a video").getPath()),
                open(3, write("bad.m3u8", "not a playlist").getPath())};
        for (int id = 1; id <= 3; id++) assertTrue(runUntil("nativeError(" + id, failing));
        assertEquals(1, count("nativeError(1, 0, java.io.FileNotFoundException"));
        // Undecodable content is expected to report code 2, while a missing file reports code 0
        // with FileNotFoundException.
        assertEquals(1, count("nativeError(2, 2, "));
        // Extra frames make sure the playlist error, code 0 with an empty message, is reported
        // only once.
        for (int i = 0; i < 5; i++) frame(failing);
        assertEquals(1, count("nativeError(3, 0, )"));
    }

    @Test
    public void httpFailuresFailToOpenOrLoseTheConnectionWhileBuffering() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] clip = Files.readAllBytes(new File(CLIP).toPath());
        // Only clip.mp4 and the playlist are served, so the stream opens and then loses gone.mp4
        // while buffering.
        byte[] playlist = "#EXTM3U\n#EXTINF:1.0,\nclip.mp4\n#EXTINF:1.0,\ngone.mp4\n".getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("clip.mp4") ? clip
                    : exchange.getRequestURI().getPath().endsWith("list.m3u8") ? playlist : null;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            NativeVideo missing = open(1, base + "missing.mp4");
            NativeVideo stream = ready(2, base + "list.m3u8");
            stream.setRate(1);
            assertTrue(runUntil("nativeError(2", missing, stream));
            assertTrue(runUntil("nativeError(1", missing, stream));
            // A failed open reports code 0 with an HttpDataSource exception; a stream failing
            // during playback reports code 1.
            assertEquals(1, count("nativeError(1, 0, com.google.android.exoplayer.upstream.HttpDataSource"));
            assertEquals(1, count("nativeError(2, 1, "));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void slaveFollowsItsMastersClockAndIsRenderedByIt() throws Exception {
        NativeVideo master = ready(1, CLIP);
        NativeVideo slave = ready(2, CLIP);
        master.addSlave(slave);
        master.seekTo(0.5, 0);
        master.setRate(1);
        slave.setRate(1);
        // Only the master is pumped, yet the slave's frames are expected, so the master renders
        // its slaves.
        assertTrue(runUntil("frameReady(2, 3)", master));
        assertTrue(slave.getCurrentTime() >= 0.5);
        // After the master's seek, the slave must stay within 50 ms of the master's position.
        assertEquals(master.getCurrentTime(), slave.getCurrentTime(), 0.05);
        NativeVideo unloaded = open(3, WIDE);
        // A slave added before it has loaded must still get its own texture once the load
        // finishes.
        master.addSlave(unloaded);
        assertTrue(runUntil("textureIdChanged(3, 64, 24, ", master, unloaded));
    }

    @Test
    public void dspStartTimeGoesToTheAudioRendererInMicroseconds() throws Exception {
        NativeVideo video = ready(1, CLIP);
        // 1.5 s must reach the audio renderer as message 4 in microseconds, 1500000, polled from
        // the log.
        video.setDspStartTime(1.5);
        while (!logged("message 4: 1500000")) Thread.sleep(5);
        double time = video.getTime();
        // The clock must be positive and must not go backwards between two reads.
        assertTrue(time > 0 && video.getTime() >= time);
    }

    @Test
    public void nonSquarePixelsShrinkOneSideAndRemakeTheTexture() throws Exception {
        NativeVideo video = ready(1, WIDE);
        assertEquals(1, count("videoRead(1, 64, 24)"));
        assertTrue(runUntil("textureIdChanged(1, 64, 24, ", video));
        // A 1920x1080 size with a pixel ratio of 0.5 halves the width to 960 and keeps the height.
        // The next render remakes the texture at that size.
        video.onVideoSizeChanged(1920, 1080, 0.5f);
        onRenderThread(video::render);
        assertEquals(1, count("textureIdChanged(1, 960, 1080, "));
    }

    @Test
    public void cleanupReleasesThePlayerAndDetachesMasterAndSlaves() throws Exception {
        NativeVideo master = ready(1, CLIP);
        NativeVideo slave = ready(2, CLIP);
        // endCleanup before beginCleanup is expected to return false.
        assertFalse(master.endCleanup());
        master.addSlave(slave);
        master.beginCleanup();
        slave.beginCleanup();
        onRenderThread(() -> {
            assertTrue(master.endCleanup());
            assertTrue(slave.endCleanup());
        });
        // After cleanup the master reports time 0, and unslave on a detached slave must not throw.
        assertEquals(0, master.getCurrentTime(), 0);
        slave.unslave();
    }

    @Test
    public void frameCounterNumbersFramesAndMapsPositionsToIndices() {
        MediaCodecVideoTrackRendererFrameIndex.FrameCounter counter = new MediaCodecVideoTrackRendererFrameIndex.FrameCounter();
        assertEquals(0, counter.next(0));
        assertEquals(1, counter.next(40_000));
        counter.setPosition(400_000);
        counter.decrementIndex();
        // The duration is 40000, so 400000 maps to 10, the decrement makes 9, and next returns 9
        // before advancing.
        assertEquals(9, counter.next(360_000));
    }

    @Test
    public void slaveFramesReleaseWithTheMastersOnTheVsyncPeriod() {
        SyncFrameReleaseTimeHelper master = new SyncFrameReleaseTimeHelper(50, true);
        SyncFrameReleaseTimeHelper slave = new SyncFrameReleaseTimeHelper(50, true);
        // At 50 Hz the vsync period is 20 ms, so 29 ms rounds to 20 ms. The slave drops its own 55
        // ms for the master's 20 ms at the same media time, and 40 ms of media later gives 60 ms.
        // Once detached, 95 ms rounds to 100 ms.
        assertEquals(20_000_000, master.adjustReleaseTime(0, 29_000_000));
        slave.master = master;
        assertEquals(20_000_000, slave.adjustReleaseTime(0, 55_000_000));
        assertEquals(60_000_000, slave.adjustReleaseTime(40_000, 1));
        slave.master = null;
        assertEquals(100_000_000, slave.adjustReleaseTime(80_000, 95_000_000));
    }
}
