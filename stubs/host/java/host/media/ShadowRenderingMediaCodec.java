/*
 * Adds codec-specific data to AAC and H.264 encoder configurations, built bit by bit with Bits and
 * wrapped as NAL units. It turns frames swapped onto an encoder's input surface into nine-byte
 * slice units queued as input. It passes each output buffer released for rendering to the
 * configured surface's texture with its timestamp.
 */
package host.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec (its codecs pass their input through), with what the platform's codec
 * does for a decoder configured with an output surface: an output buffer released for rendering
 * is queued to the surface with its timestamp (see {@link ShadowFrameSurfaceTexture}). GL content
 * stays blank, as everywhere under Robolectric. An AAC or H.264 encoder's output format carries the
 * codec-specific data a platform encoder reports, made from the configured format: the AAC
 * AudioSpecificConfig (csd-0), the H.264 baseline sequence and picture parameter sets (csd-0,
 * csd-1, with start codes). A video encoder's input surface takes the frames drawn on it (see
 * {@link ShadowEncoderEGL14}): as no pixels move, each becomes an access unit of one slice NAL unit
 * (an IDR slice every thirtieth frame, from the first) with the frame's time, whose content is not
 * encoded.
 */
@Implements(MediaCodec.class)
public class ShadowRenderingMediaCodec extends ShadowMediaCodec {
    /** The encoders under their input surfaces. */
    private static final Map<Surface, ShadowRenderingMediaCodec> inputSurfaces = new ConcurrentHashMap<>();

    private Surface surface;
    private int frames;

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    Object descramblerBinder, int flags) {
        this.surface = surface;
        if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0) {
            int n = keys.length;
            String mime = (String) values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)];
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                keys = Arrays.copyOf(keys, n + 1);
                values = Arrays.copyOf(values, n + 1);
                keys[n] = "csd-0";
                values[n] = audioSpecificConfig(intValue(keys, values, MediaFormat.KEY_SAMPLE_RATE),
                        intValue(keys, values, MediaFormat.KEY_CHANNEL_COUNT));
            } else if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                keys = Arrays.copyOf(keys, n + 2);
                values = Arrays.copyOf(values, n + 2);
                keys[n] = "csd-0";
                values[n] = sequenceParameterSet(intValue(keys, values, MediaFormat.KEY_WIDTH),
                        intValue(keys, values, MediaFormat.KEY_HEIGHT));
                keys[n + 1] = "csd-1";
                values[n + 1] = pictureParameterSet();
            }
        }
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface input = new Surface(new SurfaceTexture(false));
        inputSurfaces.put(input, this);
        return input;
    }

    /**
     * A frame drawn on the surface with the time, handed to the encoder whose input surface it is.
     */
    static void encodeFrame(Surface surface, long timestampNs) {
        ShadowRenderingMediaCodec encoder = inputSurfaces.get(surface);
        if (encoder == null) {
            return;
        }
        synchronized (encoder) {
            int index = encoder.native_dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            // Every thirtieth frame, counting from the first, is flagged a key frame whatever the
            // timing, whereas a platform encoder places IDR frames by the configured i-frame
            // interval in seconds.
            boolean key = encoder.frames++ % 30 == 0;
            byte[] unit = {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88, (byte) 0x84, 0x21, (byte) 0xA0};
            ByteBuffer input = encoder.getBuffer(true, index);
            input.clear();
            input.put(unit);
            encoder.native_queueInputBuffer(index, 0, unit.length, timestampNs / 1000,
                    key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }

    private static int intValue(String[] keys, Object[] values, String key) {
        return (Integer) values[Arrays.asList(keys).indexOf(key)];
    }

    /** AAC LC: object type 2, the sampling frequency index, the channel configuration. */
    private static ByteBuffer audioSpecificConfig(int sampleRate, int channels) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int index = 0;
        while (index < rates.length - 1 && rates[index] != sampleRate) {
            index++;
        }
        int config = 2 << 11 | index << 7 | channels << 3;
        return ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config});
    }

    /** Baseline profile, level 3.1, one reference frame, the size in macroblocks, cropped to fit. */
    private static ByteBuffer sequenceParameterSet(int width, int height) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits sps = new Bits();
        sps.bits(66, 8).bits(0xC0, 8).bits(31, 8).ue(0).ue(0).ue(2).ue(1).bits(0, 1)
                .ue(mbWidth - 1).ue(mbHeight - 1).bits(1, 1).bits(1, 1);
        boolean cropped = mbWidth * 16 != width || mbHeight * 16 != height;
        sps.bits(cropped ? 1 : 0, 1);
        if (cropped) {
            sps.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
        }
        return sps.bits(0, 1).nalUnit(0x67);
    }

    /** CAVLC, one slice group, no weighted prediction, QP 26, deblocking control present. */
    private static ByteBuffer pictureParameterSet() {
        return new Bits().ue(0).ue(0).bits(0, 1).bits(0, 1).ue(0).ue(0).ue(0).bits(0, 1).bits(0, 2)
                .se(0).se(0).se(0).bits(1, 1).bits(0, 1).bits(0, 1).nalUnit(0x68);
    }

    /** An RBSP written bit by bit, with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits bits(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int width = 32 - Integer.numberOfLeadingZeros(value + 1);
            return bits(0, width - 1).bits(value + 1, width);
        }

        Bits se(int value) {
            return ue(value > 0 ? 2 * value - 1 : -2 * value);
        }

        /** The stop bit, then the NAL unit after a start code, with emulation prevention bytes. */
        ByteBuffer nalUnit(int header) {
            bits(1, 1);
            while (count != 0) {
                bits(0, 1);
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(0);
            nal.write(0);
            nal.write(0);
            nal.write(1);
            nal.write(header);
            int zeros = 0;
            for (byte b : bytes.toByteArray()) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return ByteBuffer.wrap(nal.toByteArray());
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        if (surface != null) {
            ShadowFrameSurfaceTexture.queueFrame(surface, renderTimestampNs);
        }
    }
}
