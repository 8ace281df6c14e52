/*
 * Wraps a SurfaceDecoder that is built lazily and renders decoded H.264 frames to a fixed Surface.
 * configure() must run before queueInput and drainOutput do any work, and both return false while
 * no decoder exists. stop() stops the decoder if it started and always clears the field, so a
 * later configure() can build a new one.
 */
package w4;

import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.logging.LoggerFacade;
import media.codec.CodecBase;
import media.codec.SurfaceDecoder;

/**
 * Decodes an IP camera's H.264 stream onto a Surface. The decoder is made by configure() from the
 * first access unit of the stream, whose SPS and PPS (Annex B, with start codes) become csd-0;
 * the decoder reports the real picture size through onFormatChanged. Until then queueInput and
 * drainOutput do nothing.
 */
public class H264Codec {
    private static final String TAG = "H264Codec";
    // Nominal size for the format; the stream's SPS decides the real one.
    private static final int NOMINAL_WIDTH = 1920;
    private static final int NOMINAL_HEIGHT = 1080;

    private final Surface surface;
    private final CodecBase.CodecCallback callback;
    private SurfaceDecoder decoder;

    public H264Codec(Surface surface, CodecBase.CodecCallback callback) {
        this.surface = surface;
        this.callback = callback;
    }

    public void configure(byte[] frame, int length) {
        final MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, NOMINAL_WIDTH, NOMINAL_HEIGHT);
        // The first access unit is copied into a fresh buffer and then flipped. Position 0 and
        // limit length then frame exactly the bytes the format reads as csd-0.
        final ByteBuffer csd = ByteBuffer.allocate(length);
        csd.put(frame, 0, length);
        csd.flip();
        format.setByteBuffer("csd-0", csd);
        try {
            final SurfaceDecoder created = new SurfaceDecoder(format, surface, callback);
            created.start();
            // The field is assigned only after start() succeeds, so a failed creation leaves
            // decoder null and the other methods keep returning false.
            decoder = created;
        } catch (IOException | RuntimeException e) {
            LoggerFacade.error(TAG, "Failed to create the H.264 decoder", e);
        }
    }

    public boolean queueInput(byte[] data, int size, long pts, long timeoutUs) {
        return decoder != null && decoder.queueInput(data, size, pts, timeoutUs);
    }

    public boolean drainOutput() {
        return decoder != null && decoder.isStarted() && decoder.drainOutput();
    }

    public void stop() {
        if (decoder != null && decoder.isStarted()) {
            decoder.stop();
        }
        decoder = null;
    }
}
