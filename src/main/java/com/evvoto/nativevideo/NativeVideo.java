/*
 * Plays one video per instance through ExoPlayer and copies each decoded frame into a GL texture
 * that native code reads, reporting events back through native methods. The host sets a URL with
 * loadVideoFromURL and then calls updateRenderThread on its GL thread. The first such call builds
 * the player on the UI thread, waits for it and for the renderers, and connects the video renderer
 * to a SurfaceTexture; later calls render frames into _textureId. Events for the host wait in
 * unityMainThreadQueue until the host calls updateMainThread. Instances can be grouped under a
 * master that renders its slaves and links audio and frame timing to them.
 */
package com.evvoto.nativevideo;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.DspTimeI;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.ObbDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer2.util.TimedValueQueue;
import com.google.android.exoplayer2.video.VideoFrameIndexListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own listener for frame availability, player state, renderer events, manifest
 * loading and frame indices, so every callback updates the same fields that render and the public
 * methods read, from the UI, player and GL threads.
 */
public class NativeVideo
        implements SurfaceTexture.OnFrameAvailableListener, ExoPlayer.Listener, DspTimeI, MediaCodecVideoTrackRenderer.EventListener, ManifestFetcher.ManifestCallback<HlsPlaylist>, VideoFrameIndexListener {
    //region fields
    private static final String EXP_PATH = "/Android/obb/";
    /**
     * The allocator holds 256 segments of 64 KiB, so each sample source gets a buffer budget of
     * 256 * 65536 = 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    private static final String TAG = "nativeVideo";
    private static final long MICROS_PER_MILLISECOND = 1000L;
    /**
     * Volatile because initializeExoplayer and beginCleanup assign it on the UI thread while
     * loadExoPlayer polls it from the calling thread.
     */
    private volatile ExoPlayer exoPlayer = null;
    private SyncFrameReleaseTimeHelper timeHelper = null;
    private MediaCodecVideoTrackRendererFrameIndex videoRenderer = null;
    private MediaCodecAudioTrackRenderer audioRenderer = null;
    private Handler eventHandler;

    /**
     * Static, so the refresh rate is read once for all saved-video loads; -1 means it has not been
     * read yet.
     */
    private static float displayRefreshRate = -1;

    /**
     * Null for a master; a slave is drawn by its master's updateRenderThread and not by its own.
     */
    private NativeVideo master = null;
    private LinkedList<NativeVideo> slaves = new LinkedList<>();

    /**
     * Shared by every instance; setupGles must create it before any render or cleanup uses it.
     */
    private static NativeVideoGL glHelper;

    /**
     * Raised by the ended state or by setRate on an ended player; render consumes it and queues a
     * single videoEnded.
     */
    private boolean callVideoEnded = false;
    /**
     * Reset by each new URL so the first READY state after a load queues videoRead exactly once.
     */
    private boolean callVideoLoadedWhenReady = true;
    private boolean isBuffering = false;
    private boolean isCleaningUp = false;

    /**
     * Set by onFrameAvailable on the SurfaceTexture callback thread and cleared by render.
     */
    private boolean newFrameAvailable;
    private SurfaceTexture glSurfaceTexture;
    private int glSurfaceTextureID;

    /**
     * While true, render recreates the output texture at the current _width and _height;
     * onVideoSizeChanged raises it.
     */
    private boolean updateTexture = true;
    private int _width = 0;
    private int _height = 0;
    /**
     * Duration in milliseconds, cached when the player reaches READY; zero until then.
     */
    private int _duration = 0;
    private float volume = 1;

    /**
     * Zero means no output texture exists yet, which makes render create one.
     */
    private int _textureId = 0;
    private int id = -1;
    /**
     * Framebuffer name, zero until render generates it; the two cached arrays keep the caller's GL
     * binding and viewport so render can restore them.
     */
    private int[] frameBufferAddress = new int[1];
    private int[] cachedViewport = new int[4];
    private int[] cachedFramebuffer = new int[1];

    /**
     * Static, so each new instance replaces the activity used by every instance for data sources,
     * display queries and UI-thread posts.
     */
    private static Activity currentActivity;

    private String videoUri = "";
    private boolean videoURLReady = false;
    private boolean exoPlayerLoaded = false;
    private boolean isSeekedPlayback = false;

    private ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pendingRateChange = null;

    private ConcurrentLinkedQueue<Runnable> unityMainThreadQueue = new ConcurrentLinkedQueue<>();

    /**
     * Volatile because the HLS manifest callback sets it on the main looper while loadExoPlayer
     * spins on it.
     */
    private volatile boolean videoLoaded = false;
    /**
     * Maps release times in nanoseconds to frame indices; the renderer fills it and render drains
     * it.
     */
    private final TimedValueQueue<Long> frameIndexQueue = new TimedValueQueue<>();

    //endregion

    public NativeVideo(int id, Activity activity) {
        this.id = id;
        currentActivity = activity;
    }

    //region static methods
    public static synchronized void setupGles(){
        // Synchronized on the class so concurrent calls create exactly one helper.
        if(glHelper == null)
        {
            glHelper = new NativeVideoGL();
        }
    }

    //endregion

    //region public methods
    public synchronized void loadVideoFromUTF16URL(byte[] inByteArray)
    {
        // The bytes must be UTF-16LE, two per code unit, low byte first; every Java platform
        // supports this charset, so the catch exists only for the checked exception.
        String encoding = "UTF-16LE";
        try {
            String decodedURL = new String(inByteArray, encoding);
            Log.d(TAG, "Decoded URL to " + decodedURL);
            loadVideoFromURL(decodedURL);
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "Could not parse URL: " + encoding +
                    " is not a valid string encoding");
        }
    }

    private void LoadVideo()
    {
        // The match ignores case and looks anywhere in the string, so ".M3U8" or an .m3u8 query
        // parameter also selects HLS; every other URI goes through the extractor path.
        if(videoUri.toLowerCase().contains(".m3u8"))
        {
            LoadHlsVideo();
        }
        else{
            LoadSavedVideo();
        }
    }
    /**
     * Builds both renderers synchronously, so videoLoaded is already true when this returns.
     */
    private void LoadSavedVideo(){
        videoLoaded = false;
        videoRenderer = null;
        audioRenderer = null;

        DataSource dataSource;
        // Any URI containing the OBB directory is read through ObbDataSource; others use
        // DefaultUriDataSource with the system http.agent as user agent.
        if(videoUri.contains(EXP_PATH)){
            dataSource = new ObbDataSource(currentActivity);
        }
        else{
            dataSource = new DefaultUriDataSource(currentActivity, System.getProperty("http.agent"));
        }

        if(displayRefreshRate == -1) {
            displayRefreshRate = currentActivity.getWindowManager().getDefaultDisplay().getRefreshRate();
            Log.d(TAG, "SCREEN REFRESH: " + displayRefreshRate);
        }

       timeHelper = new SyncFrameReleaseTimeHelper(displayRefreshRate, true);

        eventHandler = new Handler(Looper.getMainLooper());
        // Only the MP4 extractor is offered, so other container formats are not parsed by this
        // path.
        Extractor [] extractors = new Extractor[] {new Mp4Extractor() };

        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE, BUFFER_SEGMENT_COUNT);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(videoUri), dataSource, allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, extractors);

        videoRenderer = new MediaCodecVideoTrackRendererFrameIndex(sampleSource, null, true,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 100, timeHelper, eventHandler, this, 10);
        // Both renderers read from one sample source, which is why loadExoPlayer asks for two
        // renderers.
        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

        videoLoaded = true;
    }

    /**
     * Returns before any renderer exists; singleLoad later calls onSingleManifest or
     * onSingleManifestError on the main looper, and only they set videoLoaded.
     */
    private void LoadHlsVideo(){
        videoLoaded = false;
        videoRenderer = null;
        audioRenderer = null;

        HlsPlaylistParser manifestParser = new HlsPlaylistParser();
        DefaultUriDataSource manifestDataSource = new DefaultUriDataSource(currentActivity, System.getProperty("http.agent"));
        ManifestFetcher<HlsPlaylist> manifestFetcher = new ManifestFetcher<>(videoUri, manifestDataSource,
                manifestParser);
        manifestFetcher.singleLoad(currentActivity.getMainLooper(), this);
    }
    @Override
    public void onSingleManifest(HlsPlaylist manifest) {

        DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE, BUFFER_SEGMENT_COUNT));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Unlike the saved-video path, this reads the refresh rate again on every HLS load and
        // does not update the static cache.
        float refreshRate = currentActivity.getWindowManager().getDefaultDisplay().getRefreshRate();
        Log.d(TAG, "SCREEN REFRESH: " + refreshRate);
        timeHelper = new SyncFrameReleaseTimeHelper(refreshRate, true);

        eventHandler = new Handler(Looper.getMainLooper());

        // This data source reports to the same bandwidth meter that the chunk source receives.
        DefaultUriDataSource dataSource = new DefaultUriDataSource(currentActivity, bandwidthMeter,
                System.getProperty("http.agent"));

        HlsChunkSource chunkSource = new HlsChunkSource(dataSource, videoUri, manifest, bandwidthMeter, null,
                1, null);

        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

        videoRenderer = new MediaCodecVideoTrackRendererFrameIndex(sampleSource, null, true,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 100, timeHelper, eventHandler, this, 10);
        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

        videoLoaded = true;
    }
    @Override
    public void onSingleManifestError(IOException e) {
        videoLoaded = true;
    }

    /**
     * Blocks the calling thread until the player and renderers are ready; it runs from
     * updateRenderThread, which the host drives on its GL thread.
     */
    public void loadExoPlayer()
    {
        try{
            int RENDERER_COUNT = 2;
            // Kept so the wait loop can tell the new player from the one being replaced; on a
            // reload exoPlayer is already non-null and the loop would otherwise pass at once.
            ExoPlayer previousPlayer = exoPlayer;
            initializeExoplayer(RENDERER_COUNT);
            if(glSurfaceTexture != null)
            {
                glSurfaceTexture.release();
                glSurfaceTexture = null;
            }

            // Creating the external texture needs a current GL context, so this must run on the
            // host's GL thread.
            glSurfaceTextureID = NativeVideoGL.createExternalTexture();
            glSurfaceTexture = new SurfaceTexture(glSurfaceTextureID);
            glSurfaceTexture.setOnFrameAvailableListener(this);
            Surface surface = new Surface(glSurfaceTexture);

            LoadVideo();
            // The player is created on the UI thread and HLS loading completes asynchronously
            while(exoPlayer == null || exoPlayer == previousPlayer || !videoLoaded){
                // Waits until the UI-thread task has created the new player and the loader has set
                // videoLoaded. For HLS, videoLoaded is set by the manifest callback, which sets it
                // on success and on error.
                Thread.sleep(1);
            }

            // The listener is added before prepare so state changes from the start are seen; the
            // surface and frame index listener are then delivered as player messages to the video
            // renderer.
            exoPlayer.addListener(this);
            exoPlayer.prepare(videoRenderer, audioRenderer);

            exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRendererFrameIndex.MSG_SET_FRAME_INDEX_LISTENER, this);

            // Stops updateRenderThread from loading again until loadVideoFromURL clears this flag.
            exoPlayerLoaded = true;
        }
        catch(Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
            // A failed load is not tried again until a new URL is set.
            videoURLReady = false;
            reportError(NativeVideoError.FailedToOpen, "");
        }
    }

    /**
     * Only records the URL; the actual load happens on the next updateRenderThread call.
     */
    public synchronized void loadVideoFromURL(String url)
    {
        videoUri = url;
        videoURLReady = true;
        exoPlayerLoaded = false;
        callVideoLoadedWhenReady = true;
    }

    /**
     * The code value is what nativeError passes to native code.
     */
    public enum NativeVideoError
    {
        FailedToOpen(0),
        ConnectionLost(1),
        Unknown(2);

        public int code;
        NativeVideoError(int c)
        {
            code = c;
        }
    }

    /**
     * Posts the work and returns at once, so exoPlayer is still the old value here; loadExoPlayer
     * waits for the swap.
     */
    private void initializeExoplayer(final int numRenderers)
    {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two zeros set no minimum buffer and no minimum rebuffer duration before
                // playback starts. The player of an earlier load is stopped and released first.
                if (exoPlayer != null) {
                    exoPlayer.stop();
                    exoPlayer.release();
                }
                exoPlayer = ExoPlayer.Factory.newInstance(numRenderers, 0, 0);
            }
        });
    }

    /**
     * First of two cleanup steps: the player is released on the UI thread here, and endCleanup
     * must follow on the GL thread to free GL objects.
     */
    public synchronized void beginCleanup()
    {
        isCleaningUp = true;
        try {
            if(exoPlayer != null)
            {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exoPlayer.stop();
                        exoPlayer.release();
                        exoPlayer = null;
                    }
                });
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public synchronized boolean endCleanup()
    {
        // Returns false without freeing anything unless beginCleanup ran first.
        if(!isCleaningUp) return false;

        try {
            // GL objects can only be deleted with the GL context current, which is why this step
            // is separate from beginCleanup.
            if(frameBufferAddress[0] != 0)
            {
                GLES20.glDeleteFramebuffers(1, frameBufferAddress, 0);
                frameBufferAddress[0] = 0;
            }

            if(glSurfaceTexture != null)
            {
                glSurfaceTexture.setOnFrameAvailableListener(null);
                glSurfaceTexture.release();

                int[] textureIds = { glSurfaceTextureID };

                GLES20.glDeleteTextures(1, textureIds, 0);
                glSurfaceTexture = null;
            }

            if(_textureId != 0)
            {
                glHelper.DestroyTexture(_textureId);
            }

            // Each slave's unslave calls this instance's removeSlave, which removes it from the
            // list, so the loop shrinks the list by one each time and ends.
            if(master != null)
            {
                master.removeSlave(this);
                master = null;
            }
            while(!slaves.isEmpty()) slaves.getFirst().unslave();

            // Cancelling with interruption stops a delayed setRate that has not run yet.
            if(pendingRateChange != null) {
                pendingRateChange.cancel(true);
                pendingRateChange = null;
                worker.shutdownNow();
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return true;
    }

    /**
     * Meant for the host's main thread; each queued runnable calls a native method there, in the
     * order it was added.
     */
    public void updateMainThread(){
        Runnable r;
        while( (r = unityMainThreadQueue.poll()) != null)
            r.run();

        unityMainThreadQueue.clear();
    }
    /**
     * The order matters: loading returns early, so the first frame is rendered on the following
     * call, and videoRead is queued only after the player reports READY.
     */
    public void updateRenderThread() {
        if(!videoURLReady) return;
        else if(!exoPlayerLoaded)
        {
            loadExoPlayer();
            return;
        }
        else if(exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY && callVideoLoadedWhenReady)
        {
            callVideoLoadedWhenReady = false;
            unityMainThreadQueue.add(new Runnable() {
                @Override
                public void run() {
                    videoRead(id, _width, _height);
                }
            });
        }
        // Slaves are drawn here by their master, so their frames are copied in the same pass as
        // the master's.
        if(master == null) // If we're a master, do the render
        {
            render(); //Renders the master
            for( NativeVideo sl : slaves){ sl.render();} //Renders all the slaves
        }
    }
    public synchronized void render()
    {
        // Initial setup
        if (_textureId == 0 || updateTexture) {
            if (_textureId != 0) {
                glHelper.DestroyTexture(_textureId);
            }
            _textureId = glHelper.CreateTexture(_width, _height);
            textureIdChanged(id, _width, _height, _textureId);
            if (_textureId == 0) return;
            else updateTexture = false;
        }

        // Render the texture to the user if we have a new frame to render
        if(newFrameAvailable)
        {
            newFrameAvailable = false;

            // Latches the newest decoded frame into the external texture; it must run on the
            // thread owning the GL context.
            glSurfaceTexture.updateTexImage();

            try {
                // The caller's framebuffer and viewport are saved so they can be restored after
                // drawing into the private framebuffer.
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, cachedFramebuffer, 0);
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, cachedViewport, 0);

                // Set our settings
                GLES20.glViewport(0,0, _width, _height);

                // Copy the surface texture into the output texture
                if(frameBufferAddress[0] == 0)
                {
                    GLES20.glGenFramebuffers(1,frameBufferAddress, 0);
                }
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferAddress[0]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _textureId, 0);

                // Clears to opaque magenta before the quad is drawn over it.
                GLES20.glClearColor(1.0f, 0f, 1f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // drawQuad samples the external OES texture bound on unit 0.
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glSurfaceTextureID);

                glHelper.drawQuad();

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cachedFramebuffer[0]);
                GLES20.glViewport(cachedViewport[0], cachedViewport[1], cachedViewport[2], cachedViewport[3]);
            }
            catch(Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

            // The SurfaceTexture timestamp is in nanoseconds, the same unit as the release times
            // queued by onVideoFrameAboutToBeRendered.
            long timestampNs = glSurfaceTexture.getTimestamp();
            // Polling removes the matched entry and any older ones, so the queue does not grow
            // across frames. It gives null only when the queue is empty; such a frame is not reported.
            Long videoFrameIndex = frameIndexQueue.poll(timestampNs);

            if (videoFrameIndex != null) frameReady(id, videoFrameIndex.intValue());
        }

        // videoEnded reaches the host only through this check, so it is delivered only while
        // render is being called.
        if(callVideoEnded)
        {
            callVideoEnded = false;
            unityMainThreadQueue.add(new Runnable() {
                @Override
                public void run() {
                    videoEnded(id);
                }
            });
        }
    }

    /**
     * Called on the SurfaceTexture's callback thread; synchronized with render so the flag is not
     * lost between its check and clear.
     */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        newFrameAvailable = true;
    }
    @Override
    public void onVideoFrameAboutToBeRendered(long releaseTimeNs, long frameIndex) {
        // Called by the video renderer as each frame is released, before onFrameAvailable fires
        // for it.
        frameIndexQueue.add(releaseTimeNs, frameIndex);
    }

    /**
     * Replaces the output texture; render keeps using it unless a size change sets updateTexture.
     */
    public synchronized void setRenderTextureId(int id)
    {
        _textureId = id;
    }
    /**
     * Reports 1 only while playing and READY, so a paused or buffering player reads as 0.
     */
    public float getRate()
    {
        if(exoPlayer == null) return 0;
        return exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY ? 1f : 0f;
    }
    /**
     * Treats any rate at or above 1 as normal-speed play and anything below as pause; for example
     * 0.5 pauses and 2 plays at normal speed, and NaN compares above 1 and plays.
     */
    public synchronized void setRate(final float rate)
    {
        if(exoPlayer == null) return;
        if(Float.compare(rate, 1f) >= 0) {
            exoPlayer.setPlayWhenReady(true);
            // At the end, render queues videoEnded for the host's main thread.
            if(exoPlayer.getPlaybackState() == ExoPlayer.STATE_ENDED)
                callVideoEnded = true;
        }
        else{
            exoPlayer.setPlayWhenReady(false);
        }
    }
    /**
     * The delay is in seconds; for example 0.25 schedules setRate on the worker after 250 ms, and
     * a delay of zero or less applies the rate at once.
     */
    public synchronized void setRateSynchronized(final float rate, float delay, boolean reset)
    {
        Log.d(TAG, "setRateSynch");

        if (Float.compare(delay, 0f) <= 0) {
            setRate(rate);
        }
        else
        {
            Runnable rateChange = new Runnable() {
                @Override
                public void run() {
                    setRate(rate);
                }
            };
            // Cancel any rate change that is still pending
            if (pendingRateChange!=null) pendingRateChange.cancel(false);
            // Schedule sync event
            pendingRateChange = worker.schedule(rateChange, (long) (1000 * delay), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Converts milliseconds to seconds through float division; for example 1234 ms returns about
     * 1.234.
     */
    public synchronized double getCurrentTime()
    {
        if(exoPlayer == null) return 0;
        return exoPlayer.getCurrentPosition() / 1000f;
    }
    /**
     * Zero before the first READY state, since _duration is only set there.
     */
    public double getDuration()
    {
        return _duration / 1000.0;
    }
    public double getBufferDuration()
    {
        if(exoPlayer == null) return 0;
        long bufPos = exoPlayer.getBufferedPosition();
        // -1 is treated as an unknown buffer position and gives zero; otherwise the result is the
        // seconds buffered ahead, for example 8000 ms buffered at 5000 ms gives 3.0.
        if (bufPos == -1) return 0;
        else return (bufPos - exoPlayer.getCurrentPosition()) / 1000.0;
    }
    public synchronized void seekTo(double sec, double tolerance)
    {
        if(exoPlayer == null) return;
        // Marks seeks to a positive time so that the next buffering state steps the renderer's
        // frame counter back by one.
        if(sec > 0)
            isSeekedPlayback = true;
        // Seconds become whole milliseconds by truncation; for example 2.5 seeks to 2500 ms.
        exoPlayer.seekTo((int)(1000* sec));
    }
    public float getVolume()
    {
        return volume;
    }
    public void setVolume(float v)
    {
        if(exoPlayer != null)
        {
            // The value is stored even with no player, so getVolume returns the last value passed
            // in.
            exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, v);
        }
        volume = v;
    }

    /**
     * Moves a slave from its current master to this one; adding a slave that already belongs here
     * does nothing.
     */
    public synchronized void addSlave(NativeVideo in)
    {
        try {
            if (in.master != null) {
                if (in.master == this) return;
                in.master.removeSlave(in);
            }

            in.master = this;
            // A slave not loaded yet is still rendered by this master, but its audio and frame
            // timing are linked only when it is added after its load.
            if (in.exoPlayer != null) in.exoPlayer.sendMessage(in.audioRenderer, 2, audioRenderer);
            // The slave's frame release timing is linked to this master's time helper.
            if (in.timeHelper != null) in.timeHelper.master = this.timeHelper;
            slaves.add(in);
        }
        catch(Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
    /**
     * Removing a slave that is not in the list still clears its master and links.
     */
    public synchronized void removeSlave(NativeVideo in)
    {
        slaves.remove(in);

        // Undoes each link made in addSlave; a slave whose cleanup has begun has no player left.
        if (in.exoPlayer != null) in.exoPlayer.sendMessage(in.audioRenderer, 2, null);
        if (in.timeHelper != null) in.timeHelper.master = null;
        in.master = null;
    }
    /**
     * Does nothing for an instance that is not a slave.
     */
    public synchronized void unslave()
    {
        if(master == null) return;
        master.removeSlave(this);
    }

    /**
     * Converts seconds to microseconds, so 1.5 becomes 1,500,000, and needs a loaded player.
     */
    public void setDspStartTime(double time)
    {
        exoPlayer.sendMessage(audioRenderer, 4, (long)(time*1e6));
    }
    /**
     * Satisfies DspTimeI by asking native code for the time.
     */
    @Override
    public double getTime()
    {
        return getDspTime();
    }
    /**
     * The error reaches native code only on the next updateMainThread call.
     */
    public void reportError(final NativeVideoError error, final String msg)
    {
        unityMainThreadQueue.add(new Runnable() {
            @Override
            public void run() {
                nativeError(id, error.code, msg);
            }
        });
    }

    //endregion

    //region ExoPlayer Interfaces
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Runs on the main looper; the synchronized block keeps these flags consistent with render
        // and setRate.
        Log.d(TAG, "onPlayerStateChanged: " + playWhenReady + " : " +playbackState);
        synchronized (this) {
            if (playbackState == ExoPlayer.STATE_ENDED) {
                // An end reached while paused queues nothing here; a later setRate on the ended
                // player raises the flag instead.
                if (playWhenReady) {
                    // Setup for a new run
                    isSeekedPlayback = false;
                    callVideoEnded = true;
                }
            } else if (playbackState == ExoPlayer.STATE_READY) {
                _duration = (int) exoPlayer.getDuration();
            }

            //Setup the buffering loop
            if (playbackState == ExoPlayer.STATE_BUFFERING) {
                // Sync the renderer position with the player before rendering resumes
                videoRenderer.setPosition(exoPlayer.getCurrentPosition() * MICROS_PER_MILLISECOND);
                // Only playback after a positive seek steps the frame counter back.
                if (isSeekedPlayback)
                    videoRenderer.frameCounter.decrementIndex();
                isBuffering = true;
                unityMainThreadQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        bufferingEvent(id, true);
                    }
                });
            } else if (isBuffering) {
                isBuffering = false;
                unityMainThreadQueue.add(new Runnable() {
                    @Override
                    public void run() { bufferingEvent(id, false); }
                });
            }
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) { }
    @Override
    public void onCryptoError(MediaCodec.CryptoException e) { }
    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) { }
    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs,
                                     long initializationDurationMs) { }
    @Override
    public void onPlayWhenReadyCommitted() {}
    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.d(TAG, "Dropped " + count + " frames over " + elapsed + "ms");
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height, float pixelWidthHeightRatio) {
        // Shrinks one dimension to apply the pixel aspect ratio: 1920x1080 with ratio 2 becomes
        // 1920x540, and with ratio 0.5 becomes 960x1080.
        if(pixelWidthHeightRatio > 1) {
            _width = width;
            _height = (int) (height / pixelWidthHeightRatio);
        }
        else if(pixelWidthHeightRatio < 1){
            _width = (int) (width * pixelWidthHeightRatio);
            _height = height;
        }
        else{
            _width = width;
            _height = height;
        }

        // The next render rebuilds the output texture at the new size and reports the new id.
        updateTexture = true;
    }

    @Override
    public void onPlayerError(final ExoPlaybackException e) {
        String etext = e.getLocalizedMessage();
        Log.d(TAG, etext);
        // The error kind is chosen by searching the message text: a missing file fails to open, an
        // HTTP source error counts as lost connection only while buffering, and anything else is
        // unknown.
        if (etext.contains("FileNotFoundException")) {
            reportError(NativeVideoError.FailedToOpen, e.getLocalizedMessage());
        } else if (etext.contains("HttpDataSource")) {
            if (isBuffering) {
                reportError(NativeVideoError.ConnectionLost, e.getLocalizedMessage());
            } else {
                reportError(NativeVideoError.FailedToOpen, e.getLocalizedMessage());
            }
        } else {
            reportError(NativeVideoError.Unknown, e.getLocalizedMessage());
        }
    }

    //endregion

    //region native methods
    public native void bufferingEvent(int id, boolean isBuffering);
    /**
     * Implemented in native code; each event call carries the instance id.
     */
    public native void videoRead(int id, int videoWidth, int videoHeight);
    public native void videoEnded(int id);
    public native void textureIdChanged(int id, int videoWidth, int videoHeight, long glTextureId);
    public native void frameReady(int id, int videoFrameIndex);
    public native double getDspTime();
    public native void nativeError(int id, int errorCode, String msg);
    //endregion
}
