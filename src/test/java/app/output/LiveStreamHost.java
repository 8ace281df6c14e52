/*
 * A JUnit rule that gives a live-stream test an NginxRtmpServer and a running LivePreview with a
 * microphone. It also holds the OutputManager from the preview's model. The helpers drive the
 * output panel's central button, the broadcast-target dialog and screens started for a result,
 * idling the main looper after each step. streamsTo and waitFor poll real time, since encoding and
 * the server run on other threads.
 */
package app.output;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bravaren.manycam.R;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.preview.LivePreview;
import output.OutputViewModel;

/**
 * Going live from the launcher activity: the local nginx RTMP server, the activity with its preview
 * and microphone running, and the user's way from the output panel's live-stream button through the
 * broadcast-target dialog to a target's screen in the custom panel and the screens it starts.
 */
public class LiveStreamHost extends ExternalResource {
    public NginxRtmpServer nginx;
    public LivePreview preview;
    public OutputManager outputs;

    @Override
    protected void before() throws Throwable {
        // The server starts before the preview, so streams started from the activity have
        // somewhere to publish.
        nginx = new NginxRtmpServer();
        // The microphone must be added before the preview starts for audio to be captured.
        LivePreview.addMicrophone();
        preview = LivePreview.start();
        outputs = preview.model().getOutputManager();
    }

    @Override
    protected void after() {
        try {
            preview.stop();
        } catch (Exception e) {
            // Turns the checked exception from stop into a test failure.
            throw new AssertionError(e);
        } finally {
            // The server is closed even when stopping the preview fails.
            nginx.close();
        }
    }

    /** nginx's application, where the stand-ins point each stream's ingestion address. */
    public String rtmpUrl() {
        return "rtmp://127.0.0.1:" + nginx.port + "/live";
    }

    /** Brings the live stream to the output panel's centre and presses the central button. */
    public void pressLiveStream() {
        // Selecting the source through the view model puts the live stream at the panel's centre.
        // Idling lets the panel update before the button is clicked.
        new ViewModelProvider((ComponentActivity) preview.activity).get(OutputViewModel.class).selectSource(OutputType.LiveStream);
        idle();
        // The same button starts and stops the output, so streamsTo calls this again to stop.
        preview.activity.findViewById(R.id.central_button).performClick();
        idle();
    }

    /**
     * The live stream reaches nginx under that stream name: nginx lets it publish and opens its
     * recording. Then the central button stops the output, and nginx closes the recording.
     */
    public void streamsTo(String name) throws Exception {
        // More than 1000 bytes in the recording means media has arrived, not just the connection.
        waitFor("nginx records the stream " + name, () -> nginx.recording(name).length() > 1000);
        pressLiveStream();
        waitFor("the stream stops", () -> !outputs.isSourceActive(OutputType.LiveStream));
        // Exactly one finished recording for the name means the server closed the recording once.
        waitFor("nginx closes the recording", () -> nginx.recordingsDone(name) == 1);
    }

    /** Picks the broadcast-target dialog's row of that label; returns the view of the screen it opens. */
    public View openTarget(int label, String screenName) {
        pressLiveStream();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((View) find(dialog.getWindow().getDecorView(), preview.activity.getString(label)).getParent()).performClick();
        idle();
        // requireView fails the test if the opened screen has no view yet.
        return ((FragmentActivity) preview.activity).getSupportFragmentManager().findFragmentByTag(screenName).requireView();
    }

    /**
     * The screen the app started for a result: the activity stops behind it, the user acts on it, and
     * its answer goes back to the activity as it starts again, before it resumes.
     */
    public void answer(Class<? extends Activity> screen, Consumer<Activity> user) {
        ShadowActivity.IntentForResult started = shadowOf(preview.activity).getNextStartedActivityForResult();
        // Pausing and stopping first mimics the activity going behind the started screen.
        preview.controller.pause().stop();
        Activity answering = Robolectric.buildActivity(screen, started.intent).setup().get();
        user.accept(answering);
        // The result is delivered after restart but before resume, matching the order in which the
        // platform returns a result.
        preview.controller.restart();
        shadowOf(preview.activity).receiveResult(started.intent, shadowOf(answering).getResultCode(),
                shadowOf(answering).getResultIntent());
        preview.controller.resume();
        idle();
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text equals text,
     * or null when none matches.
     */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, for up to a minute of real time: the stream's
     * way runs through the API stand-ins, the encoders and nginx on other threads.
     */
    public static void waitFor(String what, LivePreview.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // Each round advances the main looper by 20 ms of its clock and sleeps 20 ms of real time.
        // This lets main-thread work run while other threads make progress, until the condition
        // holds or about 60 seconds pass.
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The condition is checked once more, so one that becomes true at the deadline still
        // passes.
        assertTrue(what, condition.holds());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
