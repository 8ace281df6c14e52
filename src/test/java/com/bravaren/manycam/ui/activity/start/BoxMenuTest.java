package com.bravaren.manycam.ui.activity.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.RectF;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.preview.Item;
import app.preview.LivePreview;
import app.preview.PreviewController;
import com.bravaren.manycam.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The per-box menu from the launcher activity: an empty box offers the sources to add, the live
 * box also offers removing its source, and that item takes the camera out of the box.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxMenuTest {
    private LivePreview preview;

    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    @Test
    public void boxMenusListTheSourcesAndRemoveSourceEmptiesTheBox() throws Exception {
        preview = LivePreview.start();
        PreviewController controller = preview.field("previewManager");
        Item live = controller.getItems()[0];
        RectF empty = controller.getItems()[1].getPosition();

        tap(empty.centerX(), empty.centerY());
        assertEquals(List.of("Image", "Video", "IP camera", "Device"), menuTitles());
        tap(empty.centerX(), empty.centerY());

        // The live box's menu icon sits in its top-right quarter in portrait.
        RectF box = live.getPosition();
        tap(box.right - box.width() / 8, box.top + box.height() / 8);
        assertEquals(List.of("Image", "Video", "IP camera", "Device", "Remove source"), menuTitles());
        items().getChildAt(4).performClick();
        assertFalse(live.hasSource());
        LivePreview.waitFor("the camera no box shows closes", () -> !LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK));
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ViewGroup items() {
        return preview.activity.findViewById(R.id.items);
    }

    private List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items().getChildCount(); i++) {
            titles.add(((TextView) items().getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
