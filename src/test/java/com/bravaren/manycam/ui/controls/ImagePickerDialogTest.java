/*
 * Writes a 40×30 blue JPEG into storage, registers the media provider and shows ImagePickerDialog
 * over a plain FragmentActivity, then waits for its grid to hold the one picture. A first click
 * only selects the cell, a long press picks nothing and keeps the dialog open, and a second click
 * passes the picture's URI to the listener and closes the dialog. The picked URI is then opened
 * and decoded to check that it really is that picture.
 */
package com.bravaren.manycam.ui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravaren.manycam.R;

import app.preview.LivePreview;
import host.mediastore.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerDialogTest {

    @Test
    public void aPictureOfTheMediaStoreIsPickedByClickingItTwice() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "DCIM/Camera/blue.jpg");
        LivePreview.writeJpeg(file, 40, 30, Color.BLUE);
        MediaStoreProvider.register(root);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImagePickerDialog dialog = new ImagePickerDialog(activity);
        List<Uri> picked = new ArrayList<>();
        // The listener collects every picked URI, so an empty list means nothing was picked yet.
        dialog.setListener(picked::add);
        dialog.show();
        RecyclerView grid = dialog.findViewById(R.id.recycler_view);
        // Three placeholder cells show until the query's cursor arrives.
        for (int i = 0; i < 250 && grid.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, grid.getAdapter().getItemCount());
        // One more idle lets the grid lay out its single cell before getChildAt(0) reads it.
        shadowOf(Looper.getMainLooper()).idle();

        View cell = grid.getChildAt(0);
        cell.performClick();
        assertTrue(picked.isEmpty());
        // A long press on the selected cell opens the sort chooser and picks nothing.
        long down = SystemClock.uptimeMillis();
        // A press held for one second of looper time lets the long-press timeout fire before the
        // finger lifts.
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cell.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picked.isEmpty());
        assertTrue(dialog.isShowing());
        cell.performClick();
        assertEquals(1, picked.size());
        assertFalse(dialog.isShowing());
        // The decoded width is the 40 written; the centre pixel (20, 15) is checked to be blue
        // within 8 of 255, because JPEG is lossy.
        try (InputStream in = activity.getContentResolver().openInputStream(picked.get(0))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertEquals(40, bitmap.getWidth());
            assertEquals(255, Color.blue(bitmap.getPixel(20, 15)), 8);
        }
    }
}
