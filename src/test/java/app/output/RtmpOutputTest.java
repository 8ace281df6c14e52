/*
 * Starts RtmpOutput against a local nginx RTMP server twice and checks the error it reports. The
 * first target names an application the server does not have, and the second names the live
 * application with the key its on_publish check refuses. A listener collects every state and error
 * the output reports. start waits until Stopped has been reported and checks that Starting came
 * first.
 */
package app.output;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bravaren.manycam.R;
import com.bravaren.manycam.output.rtmp.PlatformType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.preview.LivePreview;
import app.stream.StreamConfig;

/**
 * A server that refuses RtmpOutput's application or stream key ends the output with its error.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpOutputTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because the output reports from its own thread while the test thread
     * reads and clears them.
     */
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
    public void aRefusedApplicationOrStreamKeyEndsTheOutputWithItsError() throws Exception {
        try (NginxRtmpServer server = new NginxRtmpServer()) {
            String base = "127.0.0.1:" + server.port;
            // The server's config has only the application "live", so "/nowhere" fails while
            // connecting.
            start(new StreamConfig(base + "/nowhere", NginxRtmpServer.KEY, PlatformType.custom));
            assertEquals(List.of(context.getString(R.string.err_failed_to_connect_url)), errors);

            // Clearing the errors makes the next assertion see only the second attempt's error.
            errors.clear();
            // The application exists, but on_publish answers 403 for WRONG_KEY, so publishing
            // fails.
            start(new StreamConfig(base + "/live", NginxRtmpServer.WRONG_KEY, PlatformType.custom));
            assertEquals(List.of(context.getString(R.string.err_failed_to_connect_stream)), errors);
        }
    }

    private void start(StreamConfig target) throws Exception {
        // Clearing the states keeps Stopped from the previous attempt from ending this wait early.
        states.clear();
        new RtmpOutput(listener, target).start();
        LivePreview.waitFor("the output stops", () -> states.contains(BaseOutput.OutputState.Stopped));
        assertEquals(BaseOutput.OutputState.Starting, states.get(0));
    }
}
