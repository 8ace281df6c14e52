/*
 * Streams the app's video and audio to a remote server through RtmpStreamOutput. start connects
 * the sink, creates the audio encoder and subscribes to the video producer, the audio producer and
 * the sink state. Frames go to a lazily created StreamFeeder and PCM goes to the BitstreamWriter,
 * and both encoders hand their output to the listeners below, which write it into the sink. A
 * writer thread keeps draining the audio encoder while running. The audio timing sets startTime,
 * the zero point for both streams, and stop tears everything down in a fixed order.
 */
package app.output;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;

import com.bravaren.manycam.ActivityState;
import com.bravaren.manycam.R;
import com.bravaren.manycam.data.audio.AudioOutputProducer;

import java.nio.ByteBuffer;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.session.AnalyticsEvents;
import app.stream.StreamConfig;
import io.reactivex.disposables.CompositeDisposable;
import media.codec.CodecBase;
import media.encoder.BitstreamWriter;
import media.encoder.VideoEncoder;
import app.render2.CapturedFrame;
import app.render2.StreamFeeder;
import preview.PreviewRenderer;
import threading.ThreadPool;

public class RtmpOutput extends BaseOutput {
    private static final String TAG = "RtmpOutput";
    /**
     * Holds the app-state subscription made in the constructor as well as those made in start, so
     * disposing it in stop ends all of them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final RtmpStreamOutput sink;
    private final Thread writerThread;
    private final SessionStats stats;
    private final StreamConfig settings;
    @Inject PreviewRenderer videoProducer;
    @Inject AudioOutputProducer audioProducer;
    private StreamFeeder videoFeeder;
    private BitstreamWriter audioEncoder;
    /**
     * Both use -1 for "not yet set": firstAudioTime is the timestamp of the first audio sample,
     * and startTime is that of the first sample kept after the warm-up window in sendAudio.
     */
    private long firstAudioTime = -1;
    private long startTime = -1;
    /**
     * Receives output from the video feeder.
     */
    private final StreamFeeder.FrameListener feederListener = new StreamFeeder.FrameListener() {
        @Override
        public void onError(String message) {
            reportError(message);
        }

        @Override
        public void onBuffer(ByteBuffer output, MediaCodec.BufferInfo info) {
            // Write failures are reported through the output's error path instead of being thrown
            // back into the feeder.
            try {
                sink.writeVideoSample(output, info);
            } catch (Exception e) {
                reportError(e.getLocalizedMessage());
            }
        }

        @Override
        public void onFormat(MediaFormat format) {
            try {
                // Reports the encoded frame size and protocol to analytics before handing the
                // format to the sink; a failure in either step is reported as an output error.
                AnalyticsEvents.reportStreamVideo(format.getInteger(MediaFormat.KEY_WIDTH),
                                                  format.getInteger(MediaFormat.KEY_HEIGHT),
                                                  settings.protocol.toString());
                sink.setVideoFormat(format);
            } catch (Exception e) {
                reportError(e.getLocalizedMessage());
            }
        }
    };
    /**
     * Receives output from the audio encoder.
     */
    private final CodecBase.CodecCallback audioEncoderListener = new CodecBase.CodecCallback() {
        @Override
        public void onFormatChanged(MediaFormat format) {
            try {
                sink.setAudioFormat(format);
            } catch (Exception e) {
                reportError(e.getLocalizedMessage());
            }
        }

        @Override
        public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            try {
                sink.writeAudioSample(buffer, info);
            } catch (Exception e) {
                reportError(e.getLocalizedMessage());
            }
        }

        // Nothing is written to the sink when the audio encoder reaches the end of the stream.
        @Override
        public void onEndOfStream() {

        }
    };


    public RtmpOutput(OutputListener listener, StreamConfig configuration) {
        super(listener);
        Injector.injectRtmpOutput(this);
        settings = configuration;
        sink = new RtmpStreamOutput(context);
        writerThread = new WriterThread();
        stats = new SessionStats("RTMP Output Stats");
        // This subscription lasts until stop, so the output stops when the app state becomes
        // Destroyed, even before start.
        disposables.add(encoderConfig.getGlobalState()
                                            .observeOn(ThreadPool.getScheduler())
                                            .subscribe(this::onAppStateChanged));
    }

    /**
     * Picks a bitrate in bits per second from the smaller side, so portrait and landscape frames
     * of the same size match. For example, 1920x1080 gives 6,000,000; 854x480 gives 1.5 ×
     * 1,500,000 = 2,250,000; 640x360 gives 1.75 × 600,000 = 1,050,000; and 1280x720 falls to the
     * default of 4,000,000. Only exact matches count, so a smaller side of 1088 also gets the
     * default.
     */
    private static int bitrateFor(int width, int height) {
        final int minDim = Math.min(
            width,
            height
                                   );

        switch (minDim) {
            case 1080:
                return 6_000_000;
            case 480:
                return (int) (1.5f * 1500_000);
            case 360:
                return (int) (1.75f * 600_000);
            default:// any other resolution: 4 Mbit
                return 4_000_000;
        }
    }

    private void onAppStateChanged(ActivityState state) {
        if (state == ActivityState.Destroyed) {
            stop();
        }
    }

    /**
     * Only Ready is handled; other muxer states leave the output state unchanged.
     */
    private void onConnectionChanged(MuxerState muxerState) {
        if (muxerState == MuxerState.Ready) {
            setState(OutputState.Running);
        }
    }

    private void onAudioPair(Pair<byte[], Long> audio) {
        sendAudio(audio.first, audio.second);
    }

    private void onVideoFrame(CapturedFrame frame) {
        try {
            // The feeder is built from the first frame's width, height and orientation; later
            // frames of a different size are queued into the same feeder.
            if (videoFeeder == null) {
                final int bitrate = bitrateFor(frame.getWidth(), frame.getHeight());
                videoFeeder = new StreamFeeder("RTMP Output Video Feeder", new VideoEncoder.FeederConfig(
                    frame.getWidth(),
                    frame.getHeight(),
                    bitrate
                ),
                                              frame.getOrientation());
                videoFeeder.addListener(feederListener);
                videoFeeder.start();
                stats.markStart();
            }
            // frames are dropped until the first audio sample sets the start time
            if (startTime == -1) {
                return;
            }
            stats.countReceivedFrame();
            // Timestamps are offset by the same startTime that audio uses, so the first kept audio
            // sample and the video share a zero point.
            videoFeeder.queueFrame(frame, frame.getTimestamp() - startTime);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            reportError(e.getLocalizedMessage());
        }
    }

    /**
     * Drops audio for the first 300 ms after the first sample, then fixes startTime and feeds the
     * encoder timestamps in microseconds relative to it. Example: a first sample at 1,000,000,000
     * ns sets firstAudioTime. One at 1,200,000,000 ns is 200 ms in, so it is dropped. One at
     * 1,300,000,000 ns is exactly 300 ms in, so it is kept, sets startTime and gets 0 µs. One at
     * 1,320,000,000 ns then gets 20,000 µs.
     */
    public void sendAudio(byte[] pcm, long timestampNs) {
        try {
            if (firstAudioTime == -1) {
                firstAudioTime = timestampNs;
            }
            if (timestampNs - firstAudioTime < 300_000_000) {
                return;
            }
            if (startTime == -1) {
                startTime = timestampNs;
            }
            final long timestampUs = (timestampNs - startTime) / 1000L;
            audioEncoder.queueInput(pcm, pcm.length, timestampUs, 0L);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            reportError(e.getLocalizedMessage());
        }
    }

    @Override
    public OutputType getSource() {
        return OutputType.LiveStream;
    }

    @Override
    public boolean isLocal() {
        return true;
    }


    @Override
    public String getDescription() {
        return "RTMP Streaming";
    }

    @Override
    public String getName() {
        return context.getString(R.string.rtmp_output_name);
    }

    @Override
    protected void start() {
        setState(OutputState.Starting);
        // connect returns a negative code for each kind of failure below, and any other value
        // continues to encoder setup. Each failure reports an error and returns before any encoder
        // or subscription is created.
        final int result = sink.connect(settings);

        switch (result) {
            case -1:
                reportError(getAppResources().getString(R.string.err_failed_to_instantiate_rtmp));
                return;
            case -2:
                reportError(getAppResources().getString(R.string.err_failed_to_parse_url));
                return;
            case -3:
                reportError(getAppResources().getString(R.string.err_failed_to_connect_url));
                return;
            case -4:
                reportError(getAppResources().getString(R.string.err_failed_to_connect_stream));
                return;
        }

        try {
            audioEncoder = new BitstreamWriter(audioEncoderListener);
            audioEncoder.start();
            // The subscriptions are made only after audioEncoder exists, because onAudioPair calls
            // sendAudio, which uses it straight away.
            disposables.add(sink.getState()
                                                .subscribe(this::onConnectionChanged));
            disposables.add(videoProducer.getOutput().subscribe(this::onVideoFrame));
            disposables.add(audioProducer.getAudioOutput()
                                                     .subscribe(this::onAudioPair));
            writerThread.start();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            reportError(e.getLocalizedMessage());
        }
        setState(OutputState.Starting);
    }

    @Override
    protected void stop() {
        // Order matters here. Subscriptions are disposed first so no new frames or audio reach the
        // encoders. The writer thread is then interrupted and joined, so it stops draining before
        // the encoders are stopped. The sink is disconnected last.
        setState(OutputState.Stopping);

        stats.markEnd();
        LoggerFacade.info(TAG, stats.toString());

        disposables.dispose();

        try {
            if (!writerThread.isInterrupted()) {
                writerThread.interrupt();
                writerThread.join();
            }
        } catch (InterruptedException ignored) {
        }

        try {
            // videoFeeder stays null if no frame ever arrived; the resulting exception is caught
            // and logged like any other.
            videoFeeder.removeListener(feederListener);
            videoFeeder.stop();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
        }
        try {
            // audioEncoder is null if the connection failed before the encoder was created.
            audioEncoder.stop();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
        }
        sink.disconnect();
        setState(OutputState.Stopped);
    }

    /**
     * Polls on its own thread about once per millisecond: it resets the video feeder's swap flag
     * once the feeder is ready and drains the audio encoder.
     */
    private class WriterThread extends Thread {
        public WriterThread() {
            super("RTMP Output Writer");
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    if (videoFeeder != null && videoFeeder.isReady()) {
                        videoFeeder.resetSwapped();
                    }
                    audioEncoder.drain();
                    synchronized (writerThread) {
                        // The timed wait paces the loop at roughly one pass per millisecond, and
                        // it is where the interrupt from stop usually lands.
                        writerThread.wait(1);
                    }
                } catch (InterruptedException e) {
                    // wait clears the interrupt flag when it throws, so the flag is set again here
                    // to make the loop condition end the thread.
                    interrupt();
                } catch (Exception e) {
                    // Other errors are reported but do not end the loop.
                    LoggerFacade.error(TAG, e);
                    reportError(e.getLocalizedMessage());
                }
            }
        }
    }
}
