/*
 * Each test starts the preview and opens the settings screen in the drawer through openSettings. A
 * test may then open a child screen with openChild, which clicks a row and waits for a view inside
 * custom_panel. Stored choices are read straight from the app's preferences file through saved.
 * Their effect is checked elsewhere in the app: the snapshot's pixel size, which camera runs,
 * which picker opens and which intent help starts. openSettings sets preview, and stopPreview in
 * @After stops it after every test.
 */
package ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.media.Size2;
import app.preview.Item;
import app.preview.LivePreview;
import app.preview.PreviewController;
import app.output.OutputType;
import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.controls.ImagePickerDialog;

import host.mediastore.MediaStoreProvider;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import output.OutputViewModel;

/**
 * The settings jobs from the launcher activity: the drawer's settings screen, opened by the
 * settings button, its output resolution (the snapshot's size), source options and help link.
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
        // help_item is the marker that the settings screen itself, not only the drawer, is in
        // place.
        LivePreview.waitFor("the settings screen shows in the drawer", () -> activity.findViewById(R.id.help_item) != null);
        return activity;
    }

    private void openChild(int item, int view) throws Exception {
        preview.activity.findViewById(item).performClick();
        // Looks only inside custom_panel, so the wait ends only when the child screen's own view
        // is there.
        LivePreview.waitFor("the settings child screen shows", () -> preview.activity.findViewById(R.id.custom_panel).findViewById(view) != null);
    }

    @Test
    public void theAccountRowOpensTheLoginWhileLoggedOut() throws Exception {
        Activity activity = openSettings();
        activity.findViewById(R.id.account_data).performClick();
        LivePreview.waitFor("the login screen shows over the settings", () -> activity.findViewById(R.id.continue_with_facebook_button) != null);
    }

    /** What the settings keep under that key in the app's preferences file. */
    private boolean saved(int key) {
        // Defaults to true, so a false result means false was written, not that the key is
        // missing.
        return preview.activity.getSharedPreferences(preview.activity.getString(R.string.preferences), 0)
                .getBoolean(preview.activity.getString(key), true);
    }

    @Test
    public void aResolutionChosenInSettingsSizesTheSnapshot() throws Exception {
        Activity activity = openSettings();
        openChild(R.id.output_resolution, R.id.recycler_view);
        RecyclerView presets = activity.findViewById(R.id.custom_panel).findViewById(R.id.recycler_view);
        // All five preset rows must be bound before the first one is clicked.
        LivePreview.waitFor("the presets are listed", () -> presets.getChildCount() == 5);
        // Registers a MediaStore provider backed by a new temporary folder, so the count of 1
        // below can only be this snapshot.
        MediaStoreProvider.register(Files.createTempDirectory("media").toFile());

        presets.getChildAt(0).performClick();
        // Picks the Photo output through the view model, and idle then runs the main looper so
        // that choice is applied before the central button is clicked.
        new ViewModelProvider((ComponentActivity) activity).get(OutputViewModel.class).selectSource(OutputType.Photo);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.central_button).performClick();
        ContentResolver resolver = activity.getContentResolver();
        LivePreview.waitFor("the snapshot is in the MediaStore", () -> {
            try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                return cursor.getCount() == 1;
            }
        });
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight from the JPEG without decoding its
        // pixels.
        bounds.inJustDecodeBounds = true;
        // Opens the stored image by id 1 under the images URI.
        try (InputStream jpeg = resolver.openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"))) {
            BitmapFactory.decodeStream(jpeg, null, bounds);
        }
        assertEquals("the snapshot is 640x360", new Size2(640, 360), new Size2(bounds.outWidth, bounds.outHeight).toLandscape());
    }

    @Test
    public void theMirrorSwitchTurnedOffIsSavedAndTheFrontCameraStillRuns() throws Exception {
        Activity activity = openSettings();
        openChild(R.id.sources_item, R.id.camera_setup_section);
        ViewGroup section = activity.findViewById(R.id.camera_setup_section);
        // The mirror switch is the last child of the camera setup section.
        section.getChildAt(section.getChildCount() - 1).performClick();
        assertFalse(saved(R.string.settings_mirror_front_cam));

        // Expands the controls to reach the switch camera button, then waits until the front lens
        // is open.
        activity.findViewById(R.id.expand_button).performClick();
        activity.findViewById(R.id.switch_camera_button).performClick();
        LivePreview.waitFor("the front camera runs", () -> LivePreview.isOpen(CameraMetadata.LENS_FACING_FRONT));
    }

    @Test
    public void turningTheSimplifiedPickerOffOpensTheAppsOwnPicker() throws Exception {
        Activity activity = openSettings();
        openChild(R.id.sources_item, R.id.use_simplified_picker_item);
        ViewGroup item = activity.findViewById(R.id.use_simplified_picker_item);
        // The toggle is the item's last child.
        View toggle = item.getChildAt(item.getChildCount() - 1);
        toggle.performClick();
        assertFalse(saved(R.string.settings_use_simplified_media_picker));

        PreviewController controller = preview.model().getVideoLayer();
        // Takes item 1 of the video layer, whose centre is where the tap goes.
        Item box = controller.getItems()[1];
        long down = SystemClock.uptimeMillis();
        float x = box.getPosition().centerX(), y = box.getPosition().centerY();
        // A down event and an up event 50 ms apart at the same point make one tap on the GL view.
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ((ViewGroup) activity.findViewById(R.id.items)).getChildAt(0).performClick();
        // The app's own ImagePickerDialog is open, and no activity was started for a result.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImagePickerDialog);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void helpOpensTheHowToPageInABrowser() throws Exception {
        Activity activity = openSettings();
        activity.findViewById(R.id.help_item).performClick();
        // Help starts a chooser that wraps a view intent, so the page opens in whichever browser
        // the user picks.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.how_to_link)), view.getData());
    }
}
