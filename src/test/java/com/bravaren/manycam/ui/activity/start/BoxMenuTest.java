/*
 * Taps boxes on the preview's GL view, as a finger would, and reads the menu that opens as a list
 * of titles. The first test compares an empty box's menu with the live box's, removes the live
 * box's camera and waits for it to close, then puts the camera back through the Camera item. The
 * second writes an image into storage, picks it through the system picker's result and waits for
 * the box to show it. Menu items are clicked by index, and that index follows the order the titles
 * are checked in.
 */
package com.bravaren.manycam.ui.activity.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.preview.Item;
import app.preview.LivePreview;
import app.preview.PreviewController;
import app.source.ImageSource;
import com.bravaren.manycam.R;

import host.mediastore.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The per-box menu from the launcher activity: an empty box offers the sources to add, the live
 * box also offers removing its source, and that item takes the camera out of the box, whose camera
 * item brings it back; the image item puts the picked image in the box.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxMenuTest {
    /**
     * Set by each test; the method after each test stops it, so the camera and the GL thread do
     * not outlive the test.
     */
    private LivePreview preview;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    @Test
    public void boxMenusListTheSourcesAndRemoveSourceEmptiesTheBoxUntilTheCameraItem() throws Exception {
        preview = LivePreview.start();
        // Item 0 holds the back camera at start, and item 1 holds no source.
        PreviewController controller = preview.model().getVideoLayer();
        Item live = controller.getItems()[0];
        RectF empty = controller.getItems()[1].getPosition();

        tap(empty.centerX(), empty.centerY());
        // Five entries for an empty box, against six for the live one; the extra is Remove source,
        // at index 5.
        assertEquals(List.of("Image", "Video", "IP camera", "Device", "Camera"), menuTitles());
        tap(empty.centerX(), empty.centerY());

        // The live box's menu icon sits in its top-right quarter in portrait.
        RectF box = live.getPosition();
        // One eighth of the box in from its top and right edges; for a box spanning 0 to 400
        // across and 0 to 300 down, that is the point (350, 37.5).
        tap(box.right - box.width() / 8, box.top + box.height() / 8);
        assertEquals(List.of("Image", "Video", "IP camera", "Device", "Camera", "Remove source"), menuTitles());
        items().getChildAt(5).performClick();
        assertFalse(live.hasSource());
        LivePreview.waitFor("the camera no box shows closes", () -> !LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK));
        // Its stopped source leaves the app's sources on the main thread a moment later (some 150 ms
        // here), which no screen shows: a user's next tap comes a second later.
        long next = System.currentTimeMillis() + 1000;
        LivePreview.waitFor("a second passes", () -> System.currentTimeMillis() > next);

        // Now that it has no source, the box's menu opens from its centre, the same way the other
        // empty box's does; index 4 is Camera.
        tap(box.centerX(), box.centerY());
        items().getChildAt(4).performClick();
        LivePreview.waitFor("the camera item opens the back camera in the box again",
                () -> live.hasSource() && LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK));
    }

    @Test
    public void imageItemPutsThePickedImageInTheBox() throws Exception {
        // An 8×8 green JPEG goes into the camera folder and the provider is registered, with the
        // read permission granted before the preview starts, so the image can be read back when it
        // is picked.
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "DCIM/Camera/green.jpg");
        LivePreview.writeJpeg(file, 8, 8, Color.GREEN);
        MediaStoreProvider.register(root);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        preview = LivePreview.start();
        PreviewController controller = preview.model().getVideoLayer();
        Item box = controller.getItems()[1];

        tap(box.getPosition().centerX(), box.getPosition().centerY());
        // Index 0 is Image.
        items().getChildAt(0).performClick();
        // The simplified picker (the default) is the system's.
        Intent pick = shadowOf(preview.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result carries the media store's image URI with id 1; receiveResult delivers it to
        // the activity as the picker would.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(preview.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        LivePreview.waitFor("the box shows the image", () -> box.hasSource()
                && box.currentSource() instanceof ImageSource && ((ImageSource) box.currentSource()).isReady());
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The menu's list is looked up again on each call, so it is found after every tap that reopens
     * it.
     */
    private ViewGroup items() {
        return preview.activity.findViewById(R.id.items);
    }

    /**
     * Titles are read from each child's text, in order, so the comparisons check their order as
     * well as their names.
     */
    private List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items().getChildCount(); i++) {
            titles.add(((TextView) items().getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
