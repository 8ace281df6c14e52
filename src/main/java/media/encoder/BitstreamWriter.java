/*
 * Supplies CodecBase with an AAC encoder built from fixed constants. This class holds no buffer
 * handling; that is left to the base class and the callback passed through the constructor.
 */
package media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

import media.codec.CodecBase;

/**
 * AAC-LC encoder for the mixed audio the outputs take: 16-bit mono PCM at 44100 Hz in, raw AAC
 * frames out through the callback (the codec config first, as the output format's csd-0).
 */
public class BitstreamWriter extends CodecBase
{
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    /**
     * 128000 bits per second for one channel; with AAC's 1024-sample frames at 44100 Hz, each
     * frame covers about 23.2 ms.
     */
    private static final int BITRATE = 128000;

    public BitstreamWriter(CodecCallback callback) throws IOException
    {
        super(callback);
        initCodec();
    }

    @Override
    protected MediaCodec createCodec() throws IOException
    {
        final MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        // The null surface and crypto arguments mean input comes through buffers rather than a
        // surface, and the encode flag makes the codec an encoder.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }
}
