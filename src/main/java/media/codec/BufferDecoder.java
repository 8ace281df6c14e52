/*
 * Decodes a compressed stream into ByteBuffer output: the constructor stores the format, then
 * CodecBase's initCodec calls createCodec to build the codec.
 */
package media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.Objects;

/**
 * Decoder that delivers its output as ByteBuffers
 */
public class BufferDecoder extends CodecBase
{
    private final MediaFormat format;

    /**
     * @param format Format of the stream to decode
     */
    public BufferDecoder(MediaFormat format, CodecCallback callback) throws IOException
    {
        super(callback);
        // Must be assigned before initCodec, because createCodec reads it.
        this.format = format;
        initCodec();
    }

    @Override
    protected MediaCodec createCodec() throws IOException
    {
        final MediaCodec codec = MediaCodec.createDecoderByType(
                Objects.requireNonNull(format.getString(MediaFormat.KEY_MIME)));
        // A null surface makes decoded frames come back as ByteBuffers.
        codec.configure(format, null, null, 0);
        return codec;
    }
}
