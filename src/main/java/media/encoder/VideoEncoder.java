/*
 * Builds a surface-input H.264 MediaCodec from a FeederConfig and keeps the input surface created
 * with it, owning both until release. The surface exists only once the codec is built, and
 * getInputSurface returns null again after release.
 */
package media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import app.logging.LoggerFacade;
import app.media.Size2;
import media.codec.CodecBase;

/**
 * H.264 encoder fed through an input surface: the stream feeders draw frames onto
 * {@link #getInputSurface()} and take the encoded access units from the callback when they drain.
 */
public class VideoEncoder extends CodecBase
{
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    /**
     * Key frame interval in seconds; at 30 frames per second this asks for a key frame about every
     * 30 frames.
     */
    private static final int I_FRAME_INTERVAL = 1;

    /**
     * Size and bitrate of the encoded track.
     */
    public static class FeederConfig
    {
        private final int width;
        private final int height;
        private final int bitrate;

        public FeederConfig(int width, int height, int bitrate)
        {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public int getBitrate()
        {
            return bitrate;
        }

        public Size2 getSize()
        {
            return new Size2(width, height);
        }
    }

    private final FeederConfig config;
    private Surface inputSurface;

    public VideoEncoder(FeederConfig config, CodecCallback callback) throws IOException
    {
        super(callback);
        // createCodec reads config, so it is assigned before initCodec.
        this.config = config;
        initCodec();
    }

    @Override
    protected MediaCodec createCodec() throws IOException
    {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.getWidth(), config.getHeight());
        // The surface color format is what lets frames arrive through an input surface instead of
        // byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        LoggerFacade.debugFormat(TAG, "Video encoder format: %s", format);
        final MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface can only be created between configure and start.
        inputSurface = codec.createInputSurface();
        return codec;
    }

    public Surface getInputSurface()
    {
        return inputSurface;
    }

    public boolean isRunning()
    {
        return isStarted();
    }

    /**
     * Stops the codec if it runs and frees it together with its input surface.
     */
    public void release()
    {
        // Stops only a started codec, then frees the codec before its surface; the field is
        // cleared so a repeat call skips the surface.
        if (isStarted())
        {
            stop();
        }
        codec.release();
        if (inputSurface != null)
        {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
