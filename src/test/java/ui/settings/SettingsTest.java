package ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.media.Size2;
import app.preview.Item;
import app.preview.LivePreview;
import app.preview.PreviewController;
import app.session.AppSettings;
import app.source.ActiveSource;
import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.controls.ImagePickerDialog;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings jobs from the launcher activity: the drawer's settings screen, opened by the
 * settings button, its output resolution, source options and help link.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private LivePreview preview;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    private Activity openSettings() throws Exception {
        preview = LivePreview.start();
        Activity activity = preview.activity;
        activity.findViewById(R.id.settings_button).performClick();
        LivePreview.waitFor("the settings screen shows in the drawer", () -> activity.findViewById(R.id.help_item) != null);
        return activity;
    }

    private void openChild(int item, int view) throws Exception {
        preview.activity.findViewById(item).performClick();
        LivePreview.waitFor("the settings child screen shows", () -> preview.activity.findViewById(R.id.custom_panel).findViewById(view) != null);
    }

    @Test
    public void theAccountRowOpensTheLoginWhileLoggedOut() throws Exception {
        Activity activity = openSettings();
        activity.findViewById(R.id.account_data).performClick();
        LivePreview.waitFor("the login screen shows over the settings", () -> activity.findViewById(R.id.continue_with_facebook_button) != null);
    }

    @Test
    public void aResolutionChosenInSettingsSizesTheOutputFrames() throws Exception {
        Activity activity = openSettings();
        openChild(R.id.output_resolution, R.id.recycler_view);
        RecyclerView presets = activity.findViewById(R.id.custom_panel).findViewById(R.id.recycler_view);
        LivePreview.waitFor("the presets are listed", () -> presets.getChildCount() == 5);
        List<Size2> sizes = new CopyOnWriteArrayList<>();
        Disposable frames = ReflectionHelpers.<preview.PreviewRenderer>getField(preview.field("previewManager"), "renderer")
                .getOutput().subscribe(frame -> sizes.add(new Size2(frame.getWidth(), frame.getHeight()).toLandscape()));

        presets.getChildAt(0).performClick();
        LivePreview.waitFor("the output frames are 640x360",
                () -> !sizes.isEmpty() && sizes.get(sizes.size() - 1).equals(new Size2(640, 360)));
        frames.dispose();
        assertEquals(new Size2(640, 360), preview.<AppSettings>field("callSession").getOutputResolution());
    }

    @Test
    public void turningTheMirrorOffLeavesTheFrontCameraUnmirrored() throws Exception {
        Activity activity = openSettings();
        openChild(R.id.sources_item, R.id.camera_setup_section);
        ViewGroup section = activity.findViewById(R.id.camera_setup_section);
        section.getChildAt(section.getChildCount() - 1).performClick();
        assertFalse(preview.<AppSettings>field("callSession").isMirrorFrontCamera());

        ActiveSource source = preview.<PreviewController>field("previewManager").getCurrent().currentSource();
        activity.findViewById(R.id.expand_button).performClick();
        activity.findViewById(R.id.switch_camera_button).performClick();
        // The switch defers the new camera's transformation (and its mirror) to its capture session.
        LivePreview.waitFor("the front camera runs with its transformation applied", () -> LivePreview.isOpen(CameraMetadata.LENS_FACING_FRONT)
                && ReflectionHelpers.getField(source, "pendingRunnable") == null);
        float[] flip = ReflectionHelpers.getField(ReflectionHelpers.getField(source, "renderer"), "flipMatrix");
        assertEquals("the front camera's box is drawn unmirrored", 1f, flip[0], 0f);
    }

    @Test
    public void turningTheSimplifiedPickerOffOpensTheAppsOwnPicker() throws Exception {
        Activity activity = openSettings();
        openChild(R.id.sources_item, R.id.use_simplified_picker_item);
        ViewGroup item = activity.findViewById(R.id.use_simplified_picker_item);
        View toggle = item.getChildAt(item.getChildCount() - 1);
        toggle.performClick();
        assertFalse(preview.<AppSettings>field("callSession").isUseSimplifiedMediaPicker());

        PreviewController controller = preview.field("previewManager");
        Item box = controller.getItems()[1];
        long down = SystemClock.uptimeMillis();
        float x = box.getPosition().centerX(), y = box.getPosition().centerY();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ((ViewGroup) activity.findViewById(R.id.items)).getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImagePickerDialog);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void helpOpensTheHowToPageInABrowser() throws Exception {
        Activity activity = openSettings();
        activity.findViewById(R.id.help_item).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.how_to_link)), view.getData());
    }
}
