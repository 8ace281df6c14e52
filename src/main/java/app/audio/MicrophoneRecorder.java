package app.audio;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ShortBuffer;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.session.ContextHolder;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Records the microphone as 16-bit mono PCM at 44100 Hz on its own thread and hands every block
 * read to the listener. Recording needs the RECORD_AUDIO permission; requestMicrophone asks for it
 * through the attached activity.
 */
public class MicrophoneRecorder {
    private static final String TAG = "MicrophoneRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** 10 ms of samples per read, the rate the audio thread drains them. */
    private static final int READ_SAMPLES = SAMPLE_RATE / 100;

    public interface Listener {
        /** frame holds the samples from start to end; it is reused after the call returns. */
        void onAudioFrame(ShortBuffer frame, int start, int end);

        void onRecordFailed();
    }

    @Inject
    ContextHolder contextHolder;

    public final BehaviorSubject<Boolean> isRecordingSubject = BehaviorSubject.createDefault(false);

    private final Listener listener;
    private volatile boolean recording;
    private Thread thread;

    public MicrophoneRecorder(Listener listener) {
        this.listener = listener;
        Injector.registerBitmapCache(this);
    }

    /**
     * Buffer size in samples: the platform's minimum recording buffer, and never less than 100 ms.
     */
    public static int computeBufferSize() {
        int bytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        return Math.max(bytes / 2, SAMPLE_RATE / 10);
    }

    public boolean isAvailable() {
        return contextHolder.hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public void requestMicrophone() {
        contextHolder.requestRecordAudioPermission();
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void enable() {
        if (recording) {
            return;
        }
        if (!isAvailable()) {
            LoggerFacade.warn(TAG, "no RECORD_AUDIO permission");
            listener.onRecordFailed();
            return;
        }
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
                    computeBufferSize() * 2);
        } catch (RuntimeException e) {
            LoggerFacade.error(TAG, "cannot create AudioRecord", e);
            listener.onRecordFailed();
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            LoggerFacade.error(TAG, "AudioRecord not initialized");
            record.release();
            listener.onRecordFailed();
            return;
        }
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            LoggerFacade.error(TAG, "cannot start recording", e);
            record.release();
            listener.onRecordFailed();
            return;
        }
        recording = true;
        isRecordingSubject.onNext(true);
        thread = new Thread(() -> readLoop(record), "MicrophoneRecorder");
        thread.start();
    }

    public synchronized void disable() {
        if (!recording) {
            return;
        }
        recording = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        isRecordingSubject.onNext(false);
    }

    private void readLoop(AudioRecord record) {
        short[] samples = new short[READ_SAMPLES];
        ShortBuffer frame = ShortBuffer.wrap(samples);
        boolean failed = false;
        try {
            while (recording) {
                int read = record.read(samples, 0, samples.length);
                if (read < 0) {
                    LoggerFacade.error(TAG, "AudioRecord.read returned " + read);
                    failed = true;
                    break;
                }
                if (read == 0) {
                    continue;
                }
                frame.clear();
                frame.limit(read);
                listener.onAudioFrame(frame, 0, read);
            }
        } finally {
            try {
                record.stop();
            } catch (IllegalStateException ignored) {
            }
            record.release();
        }
        if (failed) {
            recording = false;
            isRecordingSubject.onNext(false);
            listener.onRecordFailed();
        }
    }
}
