package app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.bravaren.manycam.R;
import com.bravaren.manycam.output.rtmp.PlatformType;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stream.StreamConfig;

/**
 * Streaming through RtmpStreamOutput and its RTMP connection to a local nginx-rtmp, which records
 * what it receives (see NginxRtmpServer).
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpStreamOutputTest {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x0D, (byte) 0xDA, 0x05, 0x07, (byte) 0xE4};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final byte[] AUDIO_CONFIG = {0x12, 0x08}; // AAC LC, 44.1 kHz, mono

    private static NginxRtmpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new NginxRtmpServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void streamsH264AndAacToTheServerUntilStopped() throws Exception {
        // as a saved host gives it: the URL without a scheme, the key, user name and password
        StreamConfig target = new StreamConfig("127.0.0.1:" + server.port + "/live", NginxRtmpServer.KEY,
                "user", "pass", PlatformType.custom);
        int done = server.recordingsDone(NginxRtmpServer.KEY);
        RtmpStreamOutput output = new RtmpStreamOutput(context);
        assertEquals(0, output.connect(target));

        MediaFormat video = new MediaFormat();
        video.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        output.setVideoFormat(video);
        MediaFormat audio = new MediaFormat();
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(AUDIO_CONFIG));
        output.setAudioFormat(audio);
        assertEquals(MuxerState.Ready, output.getState().blockingFirst());

        for (int i = 0; i < 30; i++) {
            byte nal = (byte) (i % 10 == 0 ? 0x65 : 0x41); // an IDR slice every tenth frame
            output.writeVideoSample(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, nal, (byte) 0x88, 0x21, 0x40}),
                    info(i * 33_333L));
            output.writeAudioSample(ByteBuffer.wrap(new byte[]{0x21, 0x10, 0x05, 0x40}), info(i * 23_220L));
        }
        Thread.sleep(300);
        assertEquals(done, server.recordingsDone(NginxRtmpServer.KEY));

        output.disconnect();
        for (int i = 0; server.recordingsDone(NginxRtmpServer.KEY) == done; i++) {
            if (i == 50) {
                fail("the server did not close the recording");
            }
            Thread.sleep(100);
        }

        // FLV tags: type, body size, timestamp; the body's first byte names the codec
        List<long[]> videoTags = new ArrayList<>();
        List<long[]> audioTags = new ArrayList<>();
        try (DataInputStream flv = new DataInputStream(new FileInputStream(server.recording(NginxRtmpServer.KEY)))) {
            flv.skipBytes(13);
            while (flv.available() > 0) {
                int type = flv.readUnsignedByte();
                int size = flv.readUnsignedShort() << 8 | flv.readUnsignedByte();
                long time = (flv.readUnsignedShort() << 8 | flv.readUnsignedByte()) | (long) flv.readUnsignedByte() << 24;
                flv.skipBytes(3);
                int codec = flv.readUnsignedByte();
                flv.skipBytes(size - 1 + 4);
                if (type == 9 || type == 8) {
                    (type == 9 ? videoTags : audioTags).add(new long[]{codec, time});
                }
            }
        }
        assertEquals(0x17, videoTags.get(0)[0]); // AVC key frame: the sequence header
        assertEquals(0xAF, audioTags.get(0)[0]); // AAC
        for (int i = 1; i < videoTags.size(); i++) {
            assertTrue(videoTags.get(i)[1] >= videoTags.get(i - 1)[1]);
        }
        assertTrue(videoTags.get(videoTags.size() - 1)[1] >= 29 * 33);
        assertTrue(audioTags.get(audioTags.size() - 1)[1] >= 29 * 23);
    }

    @Test
    public void urlWithSchemeAndTrailingSlashTakesTheKeyAsStreamName() {
        RtmpStreamOutput output = new RtmpStreamOutput(context);
        StreamConfig target = new StreamConfig("rtmp://127.0.0.1:" + server.port + "/live/", NginxRtmpServer.KEY,
                PlatformType.custom);
        assertEquals(0, output.connect(target));
        output.disconnect();
    }

    @Test
    public void refusedApplicationAndWrongKeyFailTheConnectAndTheWrites() {
        RtmpStreamOutput output = new RtmpStreamOutput(context);
        String base = "127.0.0.1:" + server.port;
        assertEquals(-3, output.connect(new StreamConfig(base + "/nowhere", NginxRtmpServer.KEY, PlatformType.custom)));
        assertEquals(-4, output.connect(new StreamConfig(base + "/live", NginxRtmpServer.WRONG_KEY, PlatformType.custom)));
        try {
            output.writeAudioSample(ByteBuffer.wrap(new byte[]{1}), info(0));
            fail();
        } catch (RuntimeException e) {
            assertEquals(context.getString(R.string.err_rtmp_conn_failed), e.getMessage());
        }
    }

    private static MediaCodec.BufferInfo info(long presentationTimeUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 0, presentationTimeUs, 0);
        return info;
    }
}
