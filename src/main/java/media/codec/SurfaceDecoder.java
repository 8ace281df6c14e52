package media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.util.Objects;

/**
 * Decoder that renders its output frames directly to the provided Surface
 * without ByteBuffer copying.
 */
public class SurfaceDecoder extends CodecBase
{
    private final MediaFormat format;
    private final Surface surface;


    /**
     * @param format Format of the stream to decode
     * @param surface Output surface
     * @param callback Codec event callback
     * @throws IOException If codec creation fails
     */
    public SurfaceDecoder(MediaFormat format, Surface surface,
                          CodecCallback callback) throws IOException
    {
        super(callback);
        this.format = format;
        this.surface = surface;
        initCodec();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected MediaCodec createCodec() throws IOException
    {
        final MediaCodec codec = MediaCodec.createDecoderByType(
                Objects.requireNonNull(format.getString(MediaFormat.KEY_MIME))
        );

        // Passing the surface makes output buffers carry no readable data, which is why the
        // callback later gets null.
        codec.configure(format, surface, null, 0);
        return codec;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean drainOutput()
    {
        boolean allFinished = true;
        final int index = codec.dequeueOutputBuffer(bufferInfo, 0);

        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            final MediaFormat newFormat = codec.getOutputFormat();
            callback.onFormatChanged(newFormat);
        }
        else if (index >= 0)
        {
            boolean render = false;
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
                endOfStream = true;
                callback.onEndOfStream();
            }
            else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
            {
                // codec-specific data - skip it
                bufferInfo.size = 0;
                allFinished = false;
            }
            else if (bufferInfo.size > 0)
            {
                render = true;
                // Unlike the ByteBuffer path, a rendered frame returns false, so drain() stops
                // after each frame.
                allFinished = false;
            }
            else
            {
                allFinished = false;
            }

            // Buffers with data are rendered to the surface at their presentation time (in ns),
            // all others are released without rendering.
            if (render)
            {
                // Called before release so the callback sees bufferInfo for the frame while it is
                // still held.
                callback.onOutputBuffer(null, bufferInfo);
                // The timed release overload takes nanoseconds; for example 33,000 µs becomes
                // 33,000,000 ns.
                codec.releaseOutputBuffer(index, bufferInfo.presentationTimeUs * 1000);
            }
            else
            {
                codec.releaseOutputBuffer(index, false);
            }
        }
        else
        {
            allFinished = false;
        }
        return allFinished;
    }
}
