/*
 * Checks that RtmpStreamOutput reaches a local nginx RTMP server when the target URL carries the
 * rtmp scheme and a trailing slash after the application. One server is started before the class's
 * tests and closed after them, so every test shares its port.
 */
package app.output;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bravaren.manycam.output.rtmp.PlatformType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.stream.StreamConfig;

/**
 * RtmpStreamOutput's split of a target URL into server and stream name, against a local nginx-rtmp
 * (see NginxRtmpServer).
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpStreamOutputTest {
    /**
     * Static, so the server started in startServer lives across all of the class's tests.
     */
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
    public void urlWithSchemeAndTrailingSlashTakesTheKeyAsStreamName() {
        RtmpStreamOutput output = new RtmpStreamOutput(context);
        StreamConfig target = new StreamConfig("rtmp://127.0.0.1:" + server.port + "/live/", NginxRtmpServer.KEY,
                PlatformType.custom);
        // connect returns 0 here when it reaches the live application and publishes under KEY.
        assertEquals(0, output.connect(target));
        // Disconnecting ends the publish before the server is closed after the class.
        output.disconnect();
    }
}
