/*
 * Plays a movie file as a surface source with synchronized audio. openSource reads the rotation,
 * picks the first video and first audio track and starts a decoder for each, and startThreads
 * launches extractor, video and audio threads. The extractor thread feeds both decoders with
 * timestamps from a LoopTimer and rewinds at end of file, so playback loops. Decoded video goes to
 * the surface, and the draw and skip callbacks wake the video thread. Decoded audio is queued as
 * chunks and written into a ring buffer at the clock's pace, and pollFrame reads it from there.
 * While active is true the clock is paused and the audio thread blocks.
 */
package app.source;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.activity.start.PlaybackAction;
import com.bravaren.manycam.ui.activity.start.SourceState;

import audiosource.AudioSource2;

import audiosource.AudioSourceObserver;

import sources.MovieSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;

import app.session.AnalyticsEvents;

import app.logging.LoggerFacade;

import app.audio.AudioFrame;

import app.media.Pool;
import app.media.ShortRingBuffer;
import app.media.Size2;

import app.di2.Injector;

import app.render.DefaultRenderer;
import app.render.OemRenderer;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import media.codec.BufferDecoder;
import media.codec.CodecBase;
import media.codec.SurfaceDecoder;

public final class VideoSource2  extends SurfaceSource implements AudioSource2  {

    private static final String TAG = "i0";

    //region Fields ###########################################################

    @Inject
    AudioSourceObserver listener;
    /**
     * Created in the audio format callback before currentFrame, and pollFrame and dropFrame test
     * only currentFrame before using it.
     */
    private ShortRingBuffer audioSink;

    private AudioFrame currentFrame;
    private int width, height, rotation = 0;

    private Thread extractorThread, videoThread, audioThread;
    private final MediaExtractor extractor = new MediaExtractor();

    private SurfaceDecoder videoDecoder;
    private BufferDecoder audioDecoder;

    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    /**
     * Shared playback clock: extraction stamps samples with it, frame skipping and delays compare
     * against it, and audio chunks are released by it.
     */
    private final LoopTimer syncClock = new LoopTimer();

    private Disposable subscription;

    /**
     * Set when the video decoder outputs a frame and cleared once that frame is drawn or skipped,
     * so the video thread stops draining while one frame is pending.
     */
    private volatile boolean frameReady = false;
    private volatile boolean playing = false;
    private volatile boolean stopping = false;

    private final Queue<AudioChunk> audioQueue = new ConcurrentLinkedQueue<>();

    private final Object videoLock = new Object();
    private final Object audioLock = new Object();

    //endregion

    private final Pool<AudioChunk> audioChunkPool =
            new Pool<>(VideoSource2::newAudioChunk, Integer.MAX_VALUE);

    public VideoSource2(final MovieSource path,
                        final SourceListener host) {
        super(path, host);

        Injector.inject(this);
    }

    //region Implementation #####################################################

    @Override
    protected int getHeight() {
        return height;
    }

    @Override
    protected int getWidth() {
        return width;
    }

    @Override
    public void onResume() {
        // The playing flag is read by onFrameSkipped to decide whether to force a start after
        // repeated stalls.
        playing = true;

        listener.onSourceResumed(this);

        if (getSettings().isAutoPlay()) {
            requestDeactivate();
        }
    }

    @Override
    protected OemRenderer createRenderer() {
        return new DefaultRenderer();
    }

    @Override
    public void onPause() {
        playing = false;

        listener.onSourcePaused(this);

        if (getSettings().isAutoPlay()) {
            requestStart();
        }
    }

    @Override
    public void dropFrame() {
        // Only while playing: skips as many buffered samples as one frame holds, keeping the ring
        // buffer from filling when nobody polls it.
        if (!isStarted() || currentFrame == null || isActive2()) return;

        this.audioSink.skip(currentFrame.getSamples().length);
    }

    @Override
    public AudioFrame pollFrame() {
        if (!isStarted() || currentFrame == null) {
            return null;
        }

        // The same AudioFrame instance is returned each time, and each call overwrites its
        // samples.
        this.audioSink.readOrSilence(currentFrame.getSamples());

        return currentFrame;
    }

    private int stallCount = 0;

    @Override
    protected long getFrameDelay(long nanoTime) {
        // Negative remaining time means the frame is late; it is clamped so the frame is shown
        // without delay.
        return Math.max(0, syncClock.getRemainingTime(nanoTime));
    }

    @Override
    protected void onFrameUpdated(long nanoTime) {
        syncClock.updateLoop(nanoTime);
    }

    @Override
    protected void onFrameDrawn(long nanoTime) {
        stallCount = 0;

        synchronized (audioLock) {
            audioLock.notify();
        }

        synchronized (videoLock) {
            frameReady = false;
            videoLock.notify();
        }

    }

    @Override
    protected void onFrameSkipped() {
        // The count is reset by each drawn frame. On the sixth consecutive skip, while not playing
        // and started, a start is requested.
        if (++stallCount > 5 && !playing && isStarted()) {
            requestStart();
        }

        synchronized (videoLock) {
            frameReady = false;
            videoLock.notify();
        }
    }

    @Override
    protected boolean shouldSkipFrame(long nanoTime) {
        syncClock.start(nanoTime);

        // Example: a remaining time of -25 ms is below the -20 ms limit, so the frame is skipped.
        // Every frame is skipped once stopSource has set stopping.
        return stopping || syncClock.getRemainingTime(nanoTime) < -20e6;
    }

    @Override
    protected void onStart() {
        // Set here as well as by runStart so the flag is already true while the rest of this hook
        // runs.
        active = true;

        listener.onSourceAdded(this);
        // Starting pauses the clock and shows Play, so in this class the active state is the
        // paused state of the movie.
        syncClock.pause();
        setPlayPauseButtonState(PlaybackAction.Play, true);
    }

    @Override
    protected void openSource() throws IOException {
        LoggerFacade.info(TAG, "Starting movie source");

        long duration = 0;

        MovieSource path = (MovieSource) getContext();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(requireContext(), path.getUri());

        // parseInt throws on a missing value, and runOpen then reports the exception through fail.
        String rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        int rotation = Integer.parseInt(rotationString);

        this.rotation = rotation;

        this.extractor.setDataSource(requireContext(), path.getUri(), Collections.emptyMap());

        for (int i = 0; i < this.extractor.getTrackCount(); i++) {

            final MediaFormat format = this.extractor.getTrackFormat(i);

            LoggerFacade.infoFormat(TAG, "Path: %s, track %d : %s", path.getUri(), i, format);

            // Only the first video and first audio track are used. The clock length is the longer
            // of their durations, which MediaFormat gives in microseconds.
            if (isVideoFormat(format) && this.videoTrackIndex == -1) {
                this.videoTrackIndex = i;

                duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));

            } else if (VideoSource2.isAudioFormat(format) && this.audioTrackIndex == -1){
                this.audioTrackIndex = i;

                duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
            }
        }

        this.syncClock.setFrameInterval(duration);
        // The first loop signal is skipped. Later ones mean the movie wrapped, and onClockTick
        // then pauses it unless looping is enabled.
        subscription = syncClock.getOnNewLoop()
                .skip(1)
                .observeOn(Schedulers.io())
                .subscribe(this::onClockTick);

        if (this.videoTrackIndex == -1) {
            throw new IllegalArgumentException("Unsupported file format: " +
                    "failed to find a video track in the provided file");
        }

        final MediaFormat vformat = this.extractor.getTrackFormat(this.videoTrackIndex);
        this.videoDecoder = new SurfaceDecoder(vformat, getSurface(), this.videoCallback);
        this.videoDecoder.start();

        this.extractor.selectTrack(this.videoTrackIndex);

        if (this.audioTrackIndex != -1) {
            final MediaFormat aformat = this.extractor.getTrackFormat(this.audioTrackIndex);

            // If the audio decoder cannot be created, audio is disabled and the movie plays video
            // only; the audio track is then never selected in the extractor.
            try {
                this.audioDecoder = new BufferDecoder(aformat, this.audioCallback);
                this.audioDecoder.start();
                this.extractor.selectTrack(this.audioTrackIndex);

            } catch (Throwable th) {
                this.audioDecoder = null;
                this.audioTrackIndex = -1;
            }
        }

        // The start request is queued behind the current open step, so without autoplay the movie
        // opens paused with Play shown.
        if (!getSettings().isAutoPlay()) {
            requestStart();
        }
    }

    @Override
    protected void onDeactivate() {
        active = false;

        listener.onSourceReleased(this);
        syncClock.resume();

        setPlayPauseButtonState(PlaybackAction.Hide, true);
        // The audio thread may be blocked in an untimed wait; waking it lets it see the cleared
        // flag.
        wakeThreads();
    }

    @Override
    protected void startThreads() {
        extractorThread = new Thread(this::extractorLoop, "Movie extractor looper");
        extractorThread.start();

        videoThread = new Thread(this::videoLoop, "Movie video looper");
        videoThread.start();

        listener.onSourceSelected(this);

        audioThread = new Thread(this::audioLoop, "Movie audio looper");
        audioThread.start();

        setSourceRelatedState(SourceState.SelectMovie);
    }

    @Override
    protected void stopSource() {
        LoggerFacade.info(TAG, "Stopping movie source");

        this.syncClock.stop();
        // Stopping the clock and setting stopping first makes every further frame skip while the
        // threads wind down.
        this.stopping = true;

        listener.onSourceCleared(this);

        setSourceRelatedState(SourceState.None);

        if (subscription != null) {
            subscription.dispose();
        }

        this.active = false;

        // Notifying first releases threads parked on the locks; interrupt and join then make sure
        // none is left running.
        wakeThreads();

        if (extractorThread != null) {
            extractorThread.interrupt();
            try { extractorThread.join(); } catch (InterruptedException ignored) {}
            extractorThread = null;
        }

        if (videoThread != null) {
            videoThread.interrupt();
            try { videoThread.join(); } catch (InterruptedException ignored) {}
            videoThread = null;
        }

        if (audioThread != null) {
            audioThread.interrupt();
            try { audioThread.join(); } catch (InterruptedException ignored) {}
            audioThread = null;
        }

        this.audioQueue.clear();
        this.currentFrame = null;

        // The extractor and decoders are released only after all three threads have joined, so no
        // loop touches them afterwards.
        this.extractor.release();

        if (this.videoDecoder != null) {
            this.videoDecoder.stop();
            this.videoDecoder = null;
        }

        if (this.audioDecoder != null) {
            this.audioDecoder.stop();
            this.audioDecoder = null;
        }

        getMainHandler().post(this::onStopped);

        LoggerFacade.debug(TAG, "Movie source has been stopped");
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void toggle() {
        // Toggles between the paused state (active) and playback.
        if (isActive2()) {
            requestDeactivate();
        } else {
            requestStart();
        }
    }

    @Override
    public boolean onTouch(float x, float y) {
        // Always consumes the touch; while playing it shows the Pause button.
        if (!isActive2()) {
            setPlayPauseButtonState(PlaybackAction.Pause, false);
        }

        return true;
    }

    @Override
    public String getName() {
        return "Video Source";
    }

    //endregion

    //region Private implementation #############################################

    private final CodecBase.CodecCallback videoCallback = new CodecBase.CodecCallback() {
        @Override
        public void onEndOfStream() {

        }

        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Only marks a frame as pending; the video thread then waits instead of draining more
            // output.
            frameReady = true;
        }

        @Override
        public void onFormatChanged(MediaFormat format)  {

            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);

            AnalyticsEvents.reportSourceSize(Math.max(width, height));

            float scale = computeScale(Math.max(width, height));

            int scaledWidth = Math.round(width * scale);
            int scaledHeight = Math.round(height * scale);

            LoggerFacade.infoFormat(TAG, "Video format: in: %dx%d, scaled: %dx%d, rotation: %d",
                    width, height,
                    scaledWidth, scaledHeight, rotation);

            // Example: a 3840x2160 stream, with an output of 1280x720 and a 1080x1920 canvas,
            // scales by 0.5 to 1920x1080. At rotation 90 the reported width and height become 1080
            // and 1920.
            boolean switchDimensions = VideoSource2.this.rotation == 90
                    || VideoSource2.this.rotation == 270;

            VideoSource2.this.width = switchDimensions ? scaledHeight : scaledWidth;
            VideoSource2.this.height = switchDimensions ? scaledWidth : scaledHeight;

            configureSize(scaledWidth, scaledHeight, rotation);
        }
    };

    private float computeScale(int maxEdge) {
        final int canvasSize = Math.max(getRenderer().getWidth(), getRenderer().getHeight());
        final Size2 outputResolution = getSettings().getOutputResolution();
        // The limit is the larger of the output resolution's long edge and the canvas's long edge;
        // smaller videos are never scaled up.
        final int stopSize = Math.max(Math.max(outputResolution.getHeight(), outputResolution.getWidth()), canvasSize);

        if (maxEdge <= stopSize) {
            return 1.0f;
        }

        return (float) stopSize / maxEdge;
    }

    private final CodecBase.CodecCallback audioCallback = new CodecBase.CodecCallback() {
        private int streamLength;

        @Override
        public void onEndOfStream() {
            LoggerFacade.debug(TAG, "onEndOfStream");
        }

        @Override
        public void onOutputBuffer(final ByteBuffer buffer, MediaCodec.BufferInfo info) {
            final short[] buff;
            final ShortBuffer shortBuffer = buffer.asShortBuffer();
            final int capacity =  shortBuffer.remaining();
            final AudioChunk chunk;

            try {
                chunk = audioChunkPool.obtain(capacity);
                // A pooled chunk whose array has the wrong length gets a fresh array, and fill
                // makes the chunk keep it.
                buff = chunk.samples.length != capacity ? new short[capacity] : chunk.samples;

                shortBuffer.get(buff);

                // Duration in nanoseconds is shorts divided by sample rate times channels.
                // Example: 4096 shorts of 44.1 kHz stereo is 4096 / 88200 seconds, about 46.4 ms.
                // Negative presentation times are clamped to zero.
                chunk.fill(
                        buff,
                        Math.max(info.presentationTimeUs, 0),
                        (long) ((((float) buff.length) / streamLength) * 1e9f)
                );

            } catch (OutOfMemoryError err) {
                LoggerFacade.error(TAG, err);
                // failWith shows the error and stops the source; the chunk is not queued.
                failWith(R.string.err_no_enough_memory);
                return;
            }

            audioQueue.add(chunk);

            synchronized (audioLock) {
                audioLock.notify();
            }
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            final int frequency = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            final int ch = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // Shorts per second across all channels, used to turn chunk lengths into durations.
            streamLength = frequency * ch;

            // Sized for 44.1 kHz regardless of the stream's own sample rate
            int bufferSize = (int) ((44100 * ch * 2) * 2f);
            audioSink = new ShortRingBuffer(bufferSize);
            currentFrame =
                    new AudioFrame(new short[AudioFrame.toSampleCount(frequency, ch)],
                            frequency, ch);
        }
    };

    /**
     * Builds a chunk whose sample array has the size given as the first argument.
     */
    private static AudioChunk newAudioChunk(final Object[] capacity) {
        final int size = (Integer) capacity[0];
        return new AudioChunk(size);
    }

    private static class AudioChunk {
        long duration, timestamp;
        short[] samples;

        private AudioChunk(int capacity) {
            this.samples = new short[capacity];
        }

        public void fill(final short[] data, final long timestamp, final long duration) {
            this.timestamp = timestamp;
            this.samples = data;
            this.duration = duration;
        }
    }

    private void onClockTick(Object o) {
        if (!getSettings().isLoopMovie()) {
            // Reached on each loop after the first. Without looping, requestStart pauses the movie
            // at the wrap point.
            requestStart();
        }
    }

    private void wakeThreads() {
        synchronized (videoLock) {
            videoLock.notify();
        }

        synchronized (audioLock) {
            audioLock.notify();
        }
    }

    private void videoLoop() {
        try {
            // The loop reads the field that stopSource clears after joining. An interrupt is
            // restored before leaving, and any other exception stops the source through fail.
            while (videoThread != null && !videoThread.isInterrupted()) {
                try {
                    this.videoStep();
                } catch (InterruptedException e) {
                    videoThread.interrupt();
                    break;
                }
            }
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);

            this.fail(requireContext().getString(R.string.err_failed_to_play_video,
                    e.getLocalizedMessage()));
        }
    }

    private void audioLoop() {
        try {
            while (audioThread != null && !audioThread.isInterrupted()) {
                try {
                    this.audioStep();
                } catch (InterruptedException e) {
                    audioThread.interrupt();
                    break;
                }
            }
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);

            this.fail(requireContext().getString(R.string.err_failed_to_play_video,
                    e.getLocalizedMessage()));
        }
    }

    private void audioStep() throws InterruptedException {

        // While paused, this blocks until notified by a drawn frame, a new audio buffer or
        // wakeThreads.
        if (isActive2())
            synchronized (audioLock) {
                audioLock.wait();
            }

        if(audioDecoder != null) {
            this.audioDecoder.drainOutput();
        }

        AudioChunk chunk = audioQueue.peek();

        // With no chunk ready, or before the clock has started, it waits 1 ms on the queue so the
        // loop does not spin.
        if(chunk == null || !syncClock.hasStarted()) {
            synchronized (audioQueue) {
                audioQueue.wait(1l);
            }
            return;
        }

        // Chunk timestamps are microseconds, so they are multiplied by 1000 to give the clock's
        // nanoseconds.
        long AvSyncPrintout = syncClock.getRemainingTime(1000 * chunk.timestamp);

        // Example with a 46 ms chunk: -40 ms means too late, so it is dropped; 10 ms means due, so
        // it is written; 60 ms means early, so it stays queued for a later step.
        if(AvSyncPrintout < -30e6) {
            audioChunkPool.recycle(chunk);
            audioQueue.poll();

        } else if(AvSyncPrintout < chunk.duration) {
            this.audioSink.write(chunk.samples);
            audioChunkPool.recycle(chunk);
            audioQueue.poll();

        }
    }

    private void videoStep() throws InterruptedException {
        // When a frame is pending, or the source is paused and ready, the thread sleeps up to 2 ms
        // on the video lock; otherwise it drains decoder output.
        boolean wait = isActive2() && isReady();
        boolean wake = frameReady || wait;

        if (!wake) {
            if (videoDecoder != null) {
                this.videoDecoder.drainOutput();
            }

            return;
        }

        synchronized (videoLock) {
            videoLock.wait(2);
        }
    }

    private void extractorLoop() {
        try {
            // Any exception in extraction stops the source through fail.
            while (extractorThread != null && !extractorThread.isInterrupted()) {
                extractStep();
            }
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);

            this.fail(requireContext().getString(R.string.err_failed_to_play_video,
                    e.getLocalizedMessage()));
        }
    }

    private void extractStep() {
        final int bufferIndex = this.extractor.getSampleTrackIndex();

        // The extractor returns -1 at end of file, so it seeks back to the start and playback
        // loops.
        if (bufferIndex == -1) {
            this.extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            return;
        }

        // Audio samples are stamped with computeTimestamp and video samples with advance, both
        // relative to the shared clock.
        if (bufferIndex == this.audioTrackIndex && this.audioDecoder != null) {
            long ts = this.syncClock.computeTimestamp(this.extractor.getSampleTime());

            this.audioDecoder.feedFromExtractor(this.extractor, ts, -1);

        } else if (bufferIndex == this.videoTrackIndex) {
            long ts = this.syncClock.advance(this.extractor.getSampleTime());

            this.videoDecoder.feedFromExtractor(this.extractor, ts, -1);
        }

        this.extractor.advance();
    }

    public static boolean isAudioFormat(final MediaFormat format) {
        // requireNonNull throws if a track carries no MIME type.
        return Objects.requireNonNull(format.getString(MediaFormat.KEY_MIME))
                .startsWith("audio/");
    }

    public static boolean isVideoFormat(final MediaFormat format) {
        return Objects.requireNonNull(format.getString(MediaFormat.KEY_MIME))
                .startsWith("video/");
    }

    //endregion
}
