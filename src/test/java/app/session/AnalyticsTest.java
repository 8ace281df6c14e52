/*
 * Checks that a video recording started from the launcher activity reports an analytics event
 * carrying the output size. The shadow replaces FirebaseAnalytics.logEvent and keeps each event as
 * text. The microphone and a temporary media store folder are set up so that a recording can
 * start. The output view model selects video before the central button is clicked, and the test
 * waits until the event appears.
 */
package app.session;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.output.OutputType;
import app.preview.LivePreview;
import com.bravaren.manycam.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import host.mediastore.MediaStoreProvider;

import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import output.OutputViewModel;

/**
 * Analytics from the launcher activity: a recording started from the output panel is reported to
 * Firebase Analytics (its stand-in, which sends nothing; the shadow below keeps what it is given)
 * with the output's resolution.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.ShadowFirebaseAnalytics.class)
public class AnalyticsTest {

    /**
     * Keeps the events given to Firebase Analytics' stand-in, each with its parameters' values in
     * the order of their names. One shadow for every test: the app keeps the first analytics object,
     * and with it the shadow it was made with.
     */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * A static, thread-safe list, because events may be logged from threads other than the
         * test's. Nothing clears it.
         */
        public static final List<String> events = new CopyOnWriteArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            StringBuilder event = new StringBuilder(name);
            if (params != null) {
                // Keys are sorted, so the values' order does not depend on the Bundle. Only values
                // are kept: an event with one parameter whose value is 1280x720 becomes
                // "output_make_video 1280x720".
                for (String key : new TreeSet<>(params.keySet())) {
                    event.append(' ').append(params.get(key));
                }
            }
            events.add(event.toString());
        }
    }

    @Test
    public void aStartedRecordingIsReportedWithItsResolution() throws Exception {
        LivePreview.addMicrophone();
        MediaStoreProvider.register(Files.createTempDirectory("media").toFile());
        LivePreview preview = LivePreview.start();
        try {
            // Video is chosen as the output first; idle lets the main looper apply that choice
            // before the button is clicked.
            new ViewModelProvider((ComponentActivity) preview.activity).get(OutputViewModel.class).selectSource(OutputType.Video);
            shadowOf(Looper.getMainLooper()).idle();
            preview.activity.findViewById(R.id.central_button).performClick();

            // The portrait preview's 720x1280 output, reported in landscape terms.
            LivePreview.waitFor("the recording is reported",
                    () -> ShadowFirebaseAnalytics.events.contains("output_make_video 1280x720"));
        } finally {
            // In finally, so CameraX and the render thread are stopped even when the wait fails.
            preview.stop();
        }
    }
}
