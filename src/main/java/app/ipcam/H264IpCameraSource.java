/*
 * Feeds an H.264 camera stream into an H264Codec that decodes onto a Surface, and turns the
 * camera's audio packets into 16-bit PCM played through a ring buffer. Video packets arrive in
 * onVideoFrame under the lock: the first one configures the decoder, and later ones are queued
 * with a presentation time measured from it. A feed thread drains decoder output about every 10 ms
 * until stop. Audio packets are decoded in onAudioFrame and queued with timestamps; render moves
 * them into the ring buffer, dropping stale ones, and getAudioTrack reads fixed-size blocks from
 * it. The shared startTime is set by the first video packet and gates all audio.
 */
package app.ipcam;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import sources.IpCameraSource;
import transform.RectTransform;
import render.geometry.GeometryUtils;
import audio.MuLawDecoder;
import app.logging.LoggerFacade;
import ipcamera.IpCameraStore;
import app.media.ShortRingBuffer;
import app.render2.CapturedFrame;
import media.codec.CodecBase;
import w4.H264Codec;
import app.audio.AudioFrame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class H264IpCameraSource implements CameraSource {
    private final CameraHost host;
    private final H264Codec decoder;

    private int width;
    private int height;

    /**
     * Volatile because start and stop flip it while packet callbacks read it; when false, both
     * onVideoFrame and onAudioFrame return at once.
     */
    private volatile boolean streaming = false;
    /**
     * Held by onVideoFrame and by the decoder stop in stop(), so a packet is never configured or
     * queued while the decoder is being stopped.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Set once a thumbnail attempt has been made; nothing here clears it, so render acquires a
     * host frame only until the first attempt.
     */
    private boolean hasFrame = false;

    private FeedThread feedThread;

    /**
     * -1 means no video packet has arrived yet; otherwise the wall-clock milliseconds of the first
     * packet, which all video and audio times are measured from.
     */
    private long startTime = -1;
    /**
     * Scratch space for decoded PCM, grown to twice the largest audio packet seen and never
     * shrunk.
     */
    private byte[] pcmBuffer = new byte[0];
    private final MuLawDecoder converter;

    private final ShortRingBuffer ringBuffer;
    /**
     * Sample count of each block that getAudioTrack fills and that flushAudio skips.
     */
    private final int minBufferSize;
    private final AudioFrame audioTrack;
    /**
     * Concurrent queue because onAudioFrame adds frames while render drains them, and these may
     * run on different threads.
     */
    private final Queue<Frame> frameQueue;
    private final IpCameraSource source;

    protected H264IpCameraSource(
            final Surface surface,
            final CameraHost host,
            final IpCameraSource source)
    {
        this.host = host;
        // codecCallback is assigned by a field initializer, and those run before the constructor
        // body, so it is non-null here even though it is declared further down.
        this.decoder = new H264Codec(surface, codecCallback);
        converter = new MuLawDecoder();

        ringBuffer = new ShortRingBuffer(40000);
        minBufferSize = AudioFrame.toSampleCount(8000, 1);
        audioTrack = new AudioFrame(new short[minBufferSize], 8000, 1);
        frameQueue = new ConcurrentLinkedQueue<>();
        this.source = source;
    }

    private final CodecBase.CodecCallback codecCallback = new CodecBase.CodecCallback() {
        @Override
        public void onFormatChanged(final MediaFormat format) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);

            LoggerFacade.infoFormat(
                    "H264IpCameraDataHandler",
                    "Setting ip camera H264 output format: %dx%d",
                    width, height);
            host.onSizeChanged(width, height);
        }

        @Override
        public void onOutputBuffer(final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
        }

        @Override
        public void onEndOfStream() {
            LoggerFacade.debug(
                    "H264IpCameraDataHandler",
                    "onEndOfStream");
        }
    };

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void start() {
        // Only one feed thread is created; calling start again while it runs just sets streaming.
        if(feedThread == null) {
            feedThread = new FeedThread();
            feedThread.start();
        }

        streaming = true;
    }

    @Override
    public void stop() {
        // Clearing streaming first makes new packets return early; the feed thread is then stopped
        // so drainOutput no longer runs, and only then is the decoder stopped under the lock.
        streaming = false;
        try {
            if(feedThread != null) {
                feedThread.interrupt();
                feedThread.join();
            }
        } catch(final InterruptedException e) {
        }
        // Cleared so a later start creates a fresh thread.
        feedThread = null;

        lock.lock();
        try {
            decoder.stop();
        } finally {
            lock.unlock();
        }
    }

    private class FeedThread extends Thread {
        public FeedThread() {
            super("IpCamera Feed");
        }

        @Override
        public void run() {
            // An interrupt during the wait throws and breaks the loop; one that lands during
            // drainOutput is caught by the isInterrupted check.
            while(!isInterrupted()) {
                try {
                    decoder.drainOutput();
                    // the lock object only serves as a monitor for a short wait here
                    synchronized(lock) {
                        lock.wait(10L);
                    }
                } catch(final InterruptedException e) {
                    break;
                }

            }
        }
    }

    private boolean isStartTimeUnset() {
        return startTime == -1;
    }

    private boolean hasNoStartTime() {
        return startTime == -1;
    }

    /**
     * The thumbnail is the captured frame flipped and scaled to the camera's preview width; a null
     * bitmap skips the update, but hasFrame is still set, so there is no retry.
     */
    private void renderFrame(final CapturedFrame frame) {
        final IpCameraStore.IpCamera camera = source.getIpCameraDescriptor();

        final Bitmap bmp = GeometryUtils.captureThumbnail(frame.getFrame(), RectTransform.FLIPPED, camera.getPreviewWidth());

        if(bmp != null) {
            camera.updateThumbnail(bmp);
        }

        hasFrame = true;
    }

    @Override
    public void render(final long _epochNanos) {
        // Converts nanoseconds to milliseconds for the stale-frame test.
        drainAudio(_epochNanos / 1000000L);

        if(!hasFrame) {
            final CapturedFrame frame = host.acquireFrame();
            if(frame != null) {
                renderFrame(frame);
            }
        }
    }

    @Override
    public void onVideoFrame(final byte[] _frame, final int _length, final long _epochMicros) throws IOException {
        lock.lock();
        try {
            if(!streaming) {
                return;
            }

            // Times come from arrival wall clock, not from the packet's own timestamp; a packet
            // arriving 40 ms after the first gets presentationTimeUs 40000.
            final long epochMillis = System.currentTimeMillis();
            if(isStartTimeUnset()) {
                startTime = epochMillis;
                // The first packet is handed to configure rather than queued as input.
                decoder.configure(_frame, _length);
            } else {
                final long presentationTimeUs = (epochMillis - startTime) * 1000L;
                decoder.queueInput(_frame, _length, presentationTimeUs, -1);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public AudioFrame getAudioTrack() {
        // No audio is offered before the first video packet has set startTime.
        if(hasNoStartTime()) {
            return null;
        }

        // The same AudioFrame and sample array are returned on every call, so each read overwrites
        // what the previous caller received; silence fills any shortfall.
        ringBuffer.readOrSilence(audioTrack.getSamples());

        return audioTrack;
    }

    @Override
    public void flushAudio() {
        ringBuffer.skip(minBufferSize);
    }

    @Override
    public void onAudioFrame(
            final byte[] _frame,
            final int _length,
            final long _epochNanos)
    {
        // Audio before the first video packet is dropped, since its timestamp is measured from
        // startTime.
        if(!streaming || startTime == -1) {
            return;
        }

        final long epochMillis = System.currentTimeMillis();
        // The decoder writes two PCM bytes for each input byte.
        final int pcmLength = _length * 2;
        if(pcmBuffer.length < pcmLength) {
            pcmBuffer = new byte[pcmLength];
        }

        converter.decode(_frame, pcmBuffer, _length, 0);

        // The data is copied out because pcmBuffer is reused by the next packet.
        final Frame bufferedFrame = new Frame(pcmLength, epochMillis - startTime);
        System.arraycopy(pcmBuffer, 0, bufferedFrame.data, 0, pcmLength);


        frameQueue.add(bufferedFrame);
    }

    /**
     * Keeps a frame only if it ends after the given time. When frames were dropped just before it,
     * its already-played part is cut off. Example: 160 samples, timestamp 100, duration 20, time
     * 110 gives skip = round(160*10/20) = 80, so only the second half is written.
     */
    private void drainAudio(final long epochMilis) {
        boolean droppedStale = false;
        while(!frameQueue.isEmpty()) {
            final Frame frame = frameQueue.remove();

            if(frame.timestampMs + frame.durationMs > epochMilis) {
                final ByteBuffer b = ByteBuffer.wrap(frame.data);
                final ShortBuffer shortBuffer = b.order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer();

                // after stale frames were dropped, the next frame is trimmed
                if(droppedStale) {
                    final int initialPos = shortBuffer.remaining();
                    final int skip = Math.round((float)(initialPos * (epochMilis - frame.timestampMs)) / frame.durationMs);
                    shortBuffer.position(skip);
                }

                ringBuffer.writeBuffer(shortBuffer);
                // Reset so that only the first kept frame after a run of drops is trimmed.
                droppedStale = false;
            } else {
                droppedStale = true;
            }
        }
    }

    private static class Frame {
        public final byte[] data;
        public final long timestampMs;
        public final long durationMs;

        public Frame(final int length, final long timestampMs) {
            data = new byte[length];
            this.timestampMs = timestampMs;
            // Duration follows from byte length: 320 bytes give round(320/16000*1000) = 20 ms.
            durationMs = Math.round(length / 16000.0f * 1000.0f);
        }
    }
}
