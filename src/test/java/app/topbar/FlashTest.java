/*
 * Checks the flash button from the launcher activity: it shows for the back camera, and each click
 * toggles that camera's torch, read back through the back camera's torch state.
 */
package app.topbar;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraMetadata;
import android.view.View;

import androidx.camera.core.TorchState;

import app.preview.LivePreview;
import com.bravaren.manycam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The flash job from the launcher activity: the top pane's flash button shows for the back camera
 * and turns its torch on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    private LivePreview preview;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    @Test
    public void flashButtonTurnsTheBackCamerasTorchOnAndOff() throws Exception {
        preview = LivePreview.start();
        View flash = preview.activity.findViewById(R.id.flash_light_button);
        // The button shows once the back camera is chosen, so the wait also covers camera
        // start-up.
        LivePreview.waitFor("the flash button shows for the back camera", () -> flash.isShown());

        flash.performClick();
        LivePreview.waitFor("the torch turns on", () -> torch() == TorchState.ON);
        flash.performClick();
        LivePreview.waitFor("the torch turns off", () -> torch() == TorchState.OFF);
        // Toggling the torch must leave the top button pane visible.
        assertEquals(View.VISIBLE, preview.activity.findViewById(R.id.top_buttons_pane).getVisibility());
    }

    private static int torch() throws Exception {
        // Reads the torch state LiveData's current value for the back-facing camera.
        return LivePreview.camera(CameraMetadata.LENS_FACING_BACK).getTorchState().getValue();
    }
}
