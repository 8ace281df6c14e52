/*
 * Checks the microphone control in the expanded right pane. The test grants the recording
 * permission, starts the preview and expands the pane. It subscribes to the microphone's mixed
 * audio output, as a recording does, which turns the microphone on. Each click then flips the gain
 * between 0 and 1 and the control's label between Muted and Mic.
 */
package app.topbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.audio.AudioOutput;
import app.preview.LivePreview;
import audio.AudioControl;
import com.bravaren.manycam.R;
import io.reactivex.disposables.Disposable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The microphone job from the launcher activity: while an output takes the audio, the microphone
 * control in the expanded right pane mutes and unmutes the microphone and shows which it is.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    private LivePreview preview;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    @Test
    public void microphoneControlMutesAndUnmutesTheRecordedMicrophone() throws Exception {
        // Granted before start so the app can open the microphone once audio is requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        preview = LivePreview.start();
        // The microphone control exists only in the expanded pane.
        preview.activity.findViewById(R.id.expand_button).performClick();
        Button control = preview.activity.findViewById(R.id.microphone_button);
        // With no one taking the audio yet, the control reads Muted.
        assertEquals("not recording", "Muted", control.getText().toString());

        AudioOutput microphone = new ViewModelProvider((FragmentActivity) preview.activity).get(MainViewModel.class).microphone;
        // As a recording does: taking the mixed audio starts the microphone.
        Disposable recording = ((AudioControl) microphone).getAudioOutput().subscribe();
        LivePreview.waitFor("the microphone records at full gain", () -> control.getText().toString().equals("Mic"));

        control.performClick();
        // The gain changes as soon as the click returns, while the label follows later, hence the
        // wait on the next line.
        assertEquals(0f, microphone.getMicStatus().blockingFirst(), 0f);
        LivePreview.waitFor("the control shows it muted", () -> control.getText().toString().equals("Muted"));
        control.performClick();
        assertEquals(1f, microphone.getMicStatus().blockingFirst(), 0f);
        LivePreview.waitFor("the control shows it on", () -> control.getText().toString().equals("Mic"));
        recording.dispose();
    }
}
