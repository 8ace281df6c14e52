/*
 * Drives the live preview through the launcher activity as a user would. Each test starts it with
 * LivePreview.start, acts through the activity's buttons or touches on the GL view, and waits for
 * CameraX's state or the renderer's output to change. The @After method stops the preview, so
 * every test must set the preview field first, which startBackCamera does.
 */
package app.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.camera.core.TorchState;

import app.render2.CapturedFrame;
import app.source.ActiveSource;
import app.source.BaseSource;
import app.source.CameraType;
import com.bravaren.manycam.R;
import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preview jobs from the launcher activity: the camera in the first box, switching it, zooming it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private LivePreview preview;
    /**
     * Grows by 20 ms per event, so each touch is timed after the previous one; JUnit makes a new
     * instance per test, so it starts at 0 in each.
     */
    private long eventTime;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    /**
     * Starts the preview; the back camera runs in the live box.
     */
    private ActiveSource startBackCamera() throws Exception {
        preview = LivePreview.start();
        // The live box's current source, the object the tests watch for its facing and its frames.
        return preview.model().getVideoLayer().getCurrent().currentSource();
    }

    @Test
    public void startShowsTheBackCameraInTheFirstBoxAndTheFrameLoopDraws() throws Exception {
        ActiveSource source = startBackCamera();
        assertEquals(CameraType.BackCamera, source.getInfo());
        assertTrue(((BaseSource) source).isStarted());
        PreviewController controller = preview.model().getVideoLayer();
        TestObserver<CapturedFrame> frames = controller.renderer.getOutput().test();
        // More than two frames shows the loop keeps drawing rather than having drawn once.
        LivePreview.waitFor("the renderer draws frames while the output is observed", () -> frames.valueCount() > 2);
        // frameTime reads 0 until a frame arrives; a later reading that differs from the first
        // shows that frames keep coming.
        LivePreview.waitFor("the camera's frames reach its source", () -> LivePreview.frameTime(source) != 0);
        long shown = LivePreview.frameTime(source);
        LivePreview.waitFor("and move on", () -> LivePreview.frameTime(source) != shown);
        assertEquals("the live pane's source name", "Camera", preview.model().getErrorHandler().observeActiveSourceName().blockingFirst().get());
    }

    @Test
    public void switchingFlipsTheFacingAndBindsTheOtherCameraAndBack() throws Exception {
        ActiveSource source = startBackCamera();
        // The panel is expanded before the switch button is looked up. That same view is clicked
        // twice: first to the front camera, then back.
        preview.activity.findViewById(R.id.expand_button).performClick();
        View flip = preview.activity.findViewById(R.id.switch_camera_button);
        flip.performClick();
        LivePreview.waitFor("the source faces front", () -> source.getInfo() == CameraType.FrontCamera);
        LivePreview.waitFor("CameraX opens the front camera and closes the back one",
                () -> LivePreview.isOpen(CameraMetadata.LENS_FACING_FRONT) && !LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK));
        flip.performClick();
        LivePreview.waitFor("a second flip faces back", () -> source.getInfo() == CameraType.BackCamera);
        LivePreview.waitFor("CameraX opens the back camera and closes the front one",
                () -> LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK) && !LivePreview.isOpen(CameraMetadata.LENS_FACING_FRONT));
        View flash = preview.activity.findViewById(R.id.flash_light_button);
        // Waited for, not asserted, because the button shows again only once the back camera is
        // bound; the front camera's characteristics report no flash.
        LivePreview.waitFor("the flash button shows for the back camera again", flash::isShown);
        flash.performClick();
        // The torch state is read from CameraX's info for the back camera, so this checks that the
        // click reached the camera and not just the button.
        LivePreview.waitFor("its torch turns on", () -> LivePreview.camera(CameraMetadata.LENS_FACING_BACK)
                .getTorchState().getValue() == TorchState.ON);
    }

    @Test
    public void pinchZoomsTheLiveCamera() throws Exception {
        startBackCamera();
        long down = SystemClock.uptimeMillis();
        // Both fingers share the view's horizontal centre and move apart vertically, from 200 px
        // apart (120 and 320) to 320 px apart (60 and 380). The test expects this spread to zoom
        // in.
        float x = preview.glView.getWidth() / 2f;
        touch(down, MotionEvent.ACTION_DOWN, x, 120);
        // The pointer index in the action's upper bits marks pointer 1 as the one going down;
        // pointer 0 stays at y 120.
        touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 120, x, 320);
        touch(down, MotionEvent.ACTION_MOVE, x, 100, x, 340);
        touch(down, MotionEvent.ACTION_MOVE, x, 60, x, 380);
        touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 60, x, 380);
        touch(down, MotionEvent.ACTION_UP, x, 60);
        LivePreview.waitFor("the back camera zooms in",
                () -> LivePreview.camera(CameraMetadata.LENS_FACING_BACK).getZoomState().getValue().getZoomRatio() > 1f);
    }

    /**
     * One touch event on the GL view, with a pointer for each x, y pair.
     */
    private void touch(long downTime, int action, float... coordinates) {
        // Coordinates come as x, y pairs. Pointer ids are 0, 1 and so on in order, so each
        // pointer's index and id agree.
        int count = coordinates.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = coordinates[2 * i];
            coords[i].y = coordinates[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // The third call in a test's gesture, for example, is stamped at downTime + 60.
        eventTime += 20;
        // Meta state, button state, device, edge flags, source and flags are zero, and both
        // precisions are 1.
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + eventTime, action, count,
                properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }
}
