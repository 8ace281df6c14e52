package app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bravaren.manycam.R;
import com.bravaren.manycam.output.rtmp.PlatformType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import app.preview.LivePreview;
import app.stream.StreamConfig;
import media.codec.CodecBase;
import media.encoder.BitstreamWriter;

/**
 * The rules RtmpOutput keeps: the audio clock sets the stream's time zero after dropping its first
 * 300 ms, and a server that refuses the application or the stream key ends the output with its
 * error.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpOutputTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private final List<BaseOutput.OutputState> states = new CopyOnWriteArrayList<>();
    private final BaseOutput.OutputListener listener = new BaseOutput.OutputListener() {
        @Override
        public void onOutputStateChanged(BaseOutput output, BaseOutput.OutputState state) {
            states.add(state);
        }

        @Override
        public void onOutputError(String error) {
            errors.add(error);
        }
    };

    @Test
    public void audioOfTheFirst300MsIsDroppedAndTheNextSampleIsTimeZero() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        RtmpOutput output = new RtmpOutput(listener, new StreamConfig("127.0.0.1/live", "key", PlatformType.custom));
        List<Long> encoded = new ArrayList<>();
        BitstreamWriter encoder = new BitstreamWriter(new CodecBase.CodecCallback() {
            @Override
            public void onFormatChanged(MediaFormat format) {
            }

            @Override
            public void onOutputBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                encoded.add(info.presentationTimeUs);
            }

            @Override
            public void onEndOfStream() {
            }
        });
        encoder.start();
        ReflectionHelpers.setField(output, "rtmpClient", encoder);

        long first = 5_000_000_000L;
        for (long ms : new long[]{0, 100, 299, 350, 360, 400}) {
            output.sendAudio(new byte[882], first + ms * 1_000_000);
        }
        encoder.drain();
        assertEquals(List.of(0L, 10_000L, 50_000L), encoded);
        assertEquals(first + 350_000_000L, (long) ReflectionHelpers.getField(output, "startTime"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aRefusedApplicationOrStreamKeyEndsTheOutputWithItsError() throws Exception {
        try (NginxRtmpServer server = new NginxRtmpServer()) {
            String base = "127.0.0.1:" + server.port;
            start(new StreamConfig(base + "/nowhere", NginxRtmpServer.KEY, PlatformType.custom));
            assertEquals(List.of(context.getString(R.string.err_failed_to_connect_url)), errors);

            errors.clear();
            start(new StreamConfig(base + "/live", NginxRtmpServer.WRONG_KEY, PlatformType.custom));
            assertEquals(List.of(context.getString(R.string.err_failed_to_connect_stream)), errors);
        }
    }

    private void start(StreamConfig target) throws Exception {
        states.clear();
        new RtmpOutput(listener, target).start();
        LivePreview.waitFor("the output stops", () -> states.contains(BaseOutput.OutputState.Stopped));
        assertEquals(BaseOutput.OutputState.Starting, states.get(0));
    }
}
