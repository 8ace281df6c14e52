/*
 * Records the rendered preview and the app's audio into an MP4 file. start() wraps a MediaMuxer in
 * a MediaMuxerWriter, starts a BitstreamWriter, subscribes to preview frames and audio data, and
 * launches a writer thread that keeps draining encoder output. Before Android Q the muxer writes
 * to a path in the public Movies directory; from Q on it writes into a pending MediaStore row. The
 * first audio sample that is kept sets startTimestamp, and both audio and video samples are
 * stamped relative to it. Activity pause and resume shift that base, and destroy calls stop(),
 * which tears everything down in order and then publishes the file.
 */
package app.output;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Pair;

import com.bravaren.manycam.ActivityState;
import com.bravaren.manycam.R;
import com.bravaren.manycam.data.audio.AudioOutputProducer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import app.logging.LoggerFacade;
import app.session.AnalyticsEvents;
import app.di2.Injector;
import media.codec.CodecBase;
import io.reactivex.disposables.CompositeDisposable;
import preview.PreviewRenderer;
import threading.ThreadPool;
import app.render2.CapturedFrame;
import app.render2.StreamFeeder;
import media.encoder.BitstreamWriter;
import media.encoder.VideoEncoder;

public class Mp4Recorder extends BaseOutput {

    private static final String TAG = "Mp4Recorder";

    /**
     * -1 means not yet set. firstTimestamp is the first audio timestamp seen and opens the skip
     * window. startTimestamp is the first audio timestamp kept and is the zero point for every
     * queued audio and video sample.
     */
    private long firstTimestamp = -1, startTimestamp = -1;
    /**
     * System.nanoTime() at the last pause, read by resumeTimer().
     */
    private long pauseStart;

    private MediaMuxerWriter muxer;
    /**
     * Set only before Android Q; stop() hands it to the media scanner.
     */
    private String outputPath;
    /**
     * Set only on Android Q and later by createOutputDescriptor(); stop() marks this pending
     * MediaStore row complete.
     */
    private Uri outputUri;
    private ParcelFileDescriptor outputPfd;
    /**
     * Created lazily from the first preview frame, because its size and orientation come from that
     * frame; nulled in stop().
     */
    private StreamFeeder feeder;

    /**
     * Holds every subscription, including the state subscription made in the constructor.
     * Disposing it in stop() is final, because a disposed CompositeDisposable immediately disposes
     * anything added to it later.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Inject
    Context context;

    @Inject
    AudioOutputProducer audioProducer;

    @Inject
    PreviewRenderer videoProducer;

    private BitstreamWriter bitstreamWriter;
    private final Thread writerThread;
    private final SessionStats stats;

    /**
     * Listener on the stream feeder that onVideoFrame() fills: it counts sent frames, reports the
     * output size to analytics, and forwards the format and buffers to the muxer.
     */
    private final StreamFeeder.FrameListener feederListener = new StreamFeeder.FrameListener() {

        @Override
        public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            stats.countSentFrame();
            muxer.writeAudioSample(buffer, info);
        }

        @Override
        public void onFormat(MediaFormat format) {
            final int width = format.getInteger(MediaFormat.KEY_WIDTH);
            final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            AnalyticsEvents.reportVideoOutput(width, height);

            muxer.addVideoTrack(format);
        }

        @Override
        public void onError(String message) {
            reportError(message);
        }
    };

    /**
     * Callbacks given to the BitstreamWriter that writeAudioFrame() feeds; they pass its format
     * and output buffers on to the muxer.
     */
    private final CodecBase.CodecCallback codecCallback = new CodecBase.CodecCallback() {
        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            muxer.writeVideoSample(buffer, info);
        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            muxer.addAudioTrack(format);
        }

        @Override
        public void onEndOfStream() { }
    };

    /**
     * Injection runs first because the rest of the class reads injected fields. State changes are
     * observed on the ThreadPool scheduler, so onStateChanged() runs there rather than on the
     * caller's thread.
     */
    Mp4Recorder(OutputListener listener) {
        super(listener);
        Injector.injectMp4Recorder(this);

        writerThread = new WriterThread();
        stats = new SessionStats("MP4 Output Stats");

        disposables.add(encoderConfig.getGlobalState()
            .observeOn(ThreadPool.getScheduler())
            .subscribe(this::onStateChanged));
    }

    /**
     * Multiplies the pixel count by 60 and 0.095, then rounds down: to a multiple of 1000 above
     * MAX_MP4_BITRATE, to a multiple of 100 above MIN_MP4_BITRATE, and not at all below that. The
     * result is not limited to either bound. Examples: 1280x720 gives 5,253,120, which becomes
     * 5,253,100; 1920x1080 gives 11,819,520, which becomes 11,819,000; 320x240 gives 437,760,
     * which stays as it is.
     */
    private static int computeBitrate(int width, int height) {
        int MIN_MP4_BITRATE = 1500_000;
        int MAX_MP4_BITRATE = 10000_000;
        int rate = (int) (width * height * 60 * 0.095);

        if (rate > MAX_MP4_BITRATE) {
            rate = rate / 1000 * 1000;
        } else if (rate > MIN_MP4_BITRATE) {
            rate = rate / 100 * 100;
        }
        return rate;
    }

    /**
     * Either helper may throw, and start() catches and reports the exception.
     */
    private MediaMuxer createMuxer() throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            outputPath = createOutputPath();
            return new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        FileDescriptor fileDescriptor = createOutputDescriptor();
        return new MediaMuxer(fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Clears IS_PENDING on the row created by createOutputDescriptor(), so the finished video
     * becomes visible in the media store. The uri is null before Q, or when start() failed before
     * the row was created.
     */
    private void markFileComplete(Uri uri) {
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * SS is milliseconds padded to at least two digits, so the name changes every millisecond; for
     * example, 5 ms gives ...05 and 123 ms gives ...123.
     */
    private String createFileName() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.US);
        return "Framely_" + dateFormat.format(calendar.getTime()) + ".mp4";
    }

    /**
     * Paused and Resumed adjust the timestamp base so that paused time does not appear in the
     * recording. Destroyed stops the recording, and any other state is ignored.
     */
    private void onStateChanged(ActivityState state) {
        switch (state) {
            case Paused:
                pauseTimer();
                break;
            case Resumed:
                resumeTimer();
                break;
            case Destroyed:
                stop();
                break;
        }
    }

    private static void logScanResult(String path, Uri uri) {
        LoggerFacade.debug(TAG, "notified " + path + " uri: " + uri);
    }

    /**
     * Only Ready is acted on, so the output reports Running once the muxer is ready, not when
     * start() returns.
     */
    private void onMuxerState(MuxerState state) {
        if (state == MuxerState.Ready) {
            setState(OutputState.Running);
        }
    }

    private void onAudioData(Pair<byte[], Long> data) {
        writeAudioFrame(data.first, data.second);
    }

    /**
     * Failures throw a RuntimeException, which passes through createMuxer() to the catch in
     * start().
     */
    private String createOutputPath() {
        //noinspection deprecation
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("Failed to open directory");
        }
        if (!dir.canWrite()) {
            throw new RuntimeException("Cannot write into movie directory");
        }
        String dirPath = dir.getPath();
        // Ensures exactly one separator between the directory and the generated name.
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }
        File file = new File(dirPath + createFileName());
        return file.getPath();
    }

    /**
     * Makes the pre-Q file known to the media store; the path is null when start() failed before
     * it was created.
     */
    private void scanMediaFile(String path) {
        if (path == null) {
            return;
        }
        String[] paths = new String[] { path };
        MediaScannerConnection.scanFile(context, paths, null, Mp4Recorder::logScanResult);
    }

    private void pauseTimer() {
        pauseStart = System.nanoTime();
    }

    /**
     * Drops audio until 300,000,000 timestamp units have passed since the first sample. The first
     * sample kept then fixes startTimestamp, and each sample is queued relative to it, divided by
     * 1000. Example: with the first sample at 1,000,000,000, a sample at 1,200,000,000 is dropped;
     * one at 1,300,000,000 becomes startTimestamp and is queued at 0; one at 1,310,000,000 is
     * queued at 10,000.
     */
    private void writeAudioFrame(byte[] buffer, long timestamp) {
        try {
            if (firstTimestamp == -1) {
                firstTimestamp = timestamp;
            }
            if ((timestamp - firstTimestamp) < 300 * 1000_000) { // skip the first 300 ms
                return;
            }

            if (startTimestamp == -1) {
                startTimestamp = timestamp;
            }
            timestamp = timestamp - startTimestamp;
            bitstreamWriter.queueInput(buffer, buffer.length, timestamp/1000, 0);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            reportError(e.getLocalizedMessage());
        }
    }

    /**
     * The first frame builds and starts the feeder with its own size, the computed bitrate and its
     * orientation. Frames pass only after writeAudioFrame() has set startTimestamp, so video
     * begins with the first kept audio sample, and each passed frame is stamped relative to that
     * base.
     */
    private void onVideoFrame(CapturedFrame frame) {
        try {
            if (feeder == null) {
                int bitrate = computeBitrate(frame.getWidth(), frame.getHeight());
                feeder = new StreamFeeder(
                    "MP4 Output Stream Feeder",
                    new VideoEncoder.FeederConfig(frame.getWidth(), frame.getHeight(), bitrate),
                    frame.getOrientation());
                feeder.addListener(feederListener);
                feeder.start();
                stats.markStart();
            }
            if (startTimestamp == -1) {
                return;
            }

            stats.countReceivedFrame();

            long ptsUsec = frame.getTimestamp() - startTimestamp;
            feeder.queueFrame(frame, ptsUsec);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            reportError(e.getLocalizedMessage());
        }
    }

    private void resumeTimer() {
        // shift the start by the time spent paused
        if (startTimestamp != -1) {
            // Without this check, the -1 sentinel would be shifted and then treated as a real
            // start time by both sample paths.
            startTimestamp += (System.nanoTime() - pauseStart);
        }
    }

    /**
     * Lets Mp4RecorderAccessor replace the injected context.
     */
    void setContext2(Context context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return context.getString(R.string.mp4_output_name);
    }

    @Override
    public String getDescription() {
        return "MP4 Video Recording";
    }

    @Override
    public OutputType getSource() {
        return OutputType.Video;
    }

    /**
     * Runs only from the Initial state, so the writer thread is started at most once. The muxer is
     * created before the subscriptions because the frame and audio callbacks write to it.
     */
    @Override
    protected void start() {
        if (getState() != OutputState.Initial) {
            return;
        }
        setState(OutputState.Starting);

        try {
            muxer = new MediaMuxerWriter(createMuxer());
            bitstreamWriter = new BitstreamWriter(codecCallback);
            bitstreamWriter.start();

            disposables.add(muxer.getState().subscribe(this::onMuxerState));

            disposables.add(videoProducer.getOutput().subscribe(this::onVideoFrame));
            disposables.add(audioProducer.getAudioOutput().subscribe(this::onAudioData));

            // Started last, once bitstreamWriter exists, because its loop calls drainOutput() on
            // it.
            writerThread.start();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            reportError(e.getLocalizedMessage());
        }
    }

    /**
     * Order matters. Disposing stops new frames and audio; the writer thread is then interrupted
     * and joined so nothing drains at the same time. After that the feeder, the bitstream writer
     * and the muxer are stopped, the descriptor is closed, and only then is the file published. An
     * exception skips the remaining steps, but the state still ends at Stopped.
     */
    @Override
    protected void stop() {
        LoggerFacade.info(TAG, "Stopping MP4 output stream");
        setState(OutputState.Stopping);
        stats.markEnd();
        LoggerFacade.info(TAG, stats.toString());

        try {
            disposables.dispose();
            if (!writerThread.isInterrupted()) {
                writerThread.interrupt();
                // join() waits until the loop sees the interrupt and exits.
                writerThread.join();
            }
            if (feeder != null) {
                feeder.removeListener(feederListener);
                feeder.stop();
                feeder = null;
            }
            if (bitstreamWriter != null) {
                bitstreamWriter.stop();
                bitstreamWriter = null;
            }

            if (muxer != null) {
                muxer.stop();
                muxer = null;
            }
            if (outputPfd != null) {
                outputPfd.close();
                outputPfd = null;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                scanMediaFile(outputPath);
            } else {
                markFileComplete(outputUri);
            }
        }
        catch (Exception e) {
            LoggerFacade.error(TAG, "Failed to stop muxer", e);
        }
        setState(OutputState.Stopped);
    }

    /**
     * Inserts a video row with IS_PENDING set to 1 and opens it for writing, storing the row's URI
     * and descriptor in fields for stop(). A null result from insert or open throws.
     */
    public FileDescriptor createOutputDescriptor() throws FileNotFoundException {
        ContentValues values = new ContentValues();
        String name = createFileName();
        values.put(MediaStore.Video.Media.TITLE, name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        ContentResolver resolver = context.getContentResolver();
        outputUri = Objects.requireNonNull(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));

        // The raw descriptor is returned; the ParcelFileDescriptor is kept and closed in stop().
        outputPfd = Objects.requireNonNull(resolver.openFileDescriptor(outputUri, "w"));
        return outputPfd.getFileDescriptor();
    }

    /**
     * Loops roughly every millisecond: it clears the feeder's swap flag when the feeder is ready,
     * then drains encoder output into the codec callbacks.
     */
    private class WriterThread extends Thread {
        public WriterThread() {
            super("MP4 Writer");
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    if (feeder != null && feeder.isReady()) {
                        feeder.resetSwapped();
                    }
                    bitstreamWriter.drainOutput();

                    // A timed wait on the thread's own monitor acts as a 1 ms sleep that an
                    // interrupt can end early.
                    synchronized (writerThread) {
                        writerThread.wait(1);
                    }
                } catch (InterruptedException ignored) {
                    // Catching InterruptedException clears the interrupt flag, so it is set again
                    // here; otherwise the loop condition would never end the thread.
                    interrupt();
                } catch (Exception e) {
                    // Other errors are reported, and the loop keeps running.
                    LoggerFacade.error(TAG, e);
                    reportError(getAppResources().getString(R.string.err_failed_to_write_video));
                }
            }
        }
    }
}
