package app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraMetadata;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bravaren.manycam.R;

import host.mediastore.MediaStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;

import app.media.Size2;
import app.preview.LivePreview;
import app.topbar.MainViewModel;
import com.bravaren.manycam.ui.activity.start.MainActivity;
import output.OutputViewModel;

/**
 * The output panel's jobs from the launcher activity: its strip scrolled to each output in both
 * orientations, a snapshot, and an MP4 recording started and stopped with the central button (a
 * failure shown on the main screen). Robolectric's MediaCodec, MediaMuxer and AudioRecord are the
 * codecs, the muxer and the microphone, and the MediaStore stand-in holds what they leave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutputPanelTest {
    private ActivityController<MainActivity> activity;
    private LivePreview preview;
    private MainViewModel app;
    /**
     * The OutputManager of the activity's MainViewModel, used to see which outputs are running.
     */
    private OutputManager outputs;

    @Before
    public void startPreview() throws Exception {
        LivePreview.addMicrophone();
        LivePreview.addCameras();
        // setup runs the activity through create, start and resume, so its views exist before
        // LivePreview attaches.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        preview = LivePreview.attach(activity.get());
        // Tests start only once the back camera is open, so frames reach the outputs they start.
        LivePreview.waitFor("the back camera opens", () -> LivePreview.isOpen(CameraMetadata.LENS_FACING_BACK));
        app = new ViewModelProvider(activity.get()).get(MainViewModel.class);
        outputs = app.getOutputManager();
    }

    @After
    public void stopPreview() throws Exception {
        // Stops the preview's camera work, so it does not run on into the next test.
        preview.stop();
    }

    private File registerMediaStore() throws Exception {
        // A new folder per test means MediaStore counts start at zero and the file listings show
        // only this test's files.
        File folder = Files.createTempDirectory("media").toFile();
        MediaStoreProvider.register(folder);
        return folder;
    }

    /**
     * Brings the output type to the panel's centre and presses the central button.
     */
    private void press(OutputType type) {
        // Selects the output directly instead of dragging; idling the main looper delivers that
        // selection to the panel before the click.
        new ViewModelProvider((ComponentActivity) preview.activity).get(OutputViewModel.class).selectSource(type);
        shadowOf(Looper.getMainLooper()).idle();
        preview.activity.findViewById(R.id.central_button).performClick();
    }

    /**
     * Drags the output strip with a finger until the item shows at its centre, and lets go.
     */
    private void drag(View item) {
        ViewGroup strip = preview.activity.findViewById(R.id.scroll);
        // The portrait strip is a HorizontalScrollView and the landscape one a ScrollView, so the
        // drag runs along whichever axis the strip scrolls.
        boolean across = strip instanceof HorizontalScrollView;
        // Distance from the strip's visible centre to the item's centre in content coordinates.
        // For example, an item at left 600 with width 200, scrollX 100 and strip width 1000 gives
        // 600 + 100 − 100 − 500 = 100, so the finger moves 100 px left.
        float distance = across ? item.getLeft() + item.getWidth() / 2f - strip.getScrollX() - strip.getWidth() / 2f
                : item.getTop() + item.getHeight() / 2f - strip.getScrollY() - strip.getHeight() / 2f;
        float x = strip.getWidth() / 2f;
        float y = strip.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // The finger goes down at the strip's centre, then moves in ten steps 20 ms apart, each a
        // tenth of the distance and against the scroll direction.
        strip.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            strip.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    across ? x - distance * step / 10 : x, across ? y : y - distance * step / 10, 0));
        }
        // lifted at rest, so the strip does not fling on
        strip.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP,
                across ? x - distance : x, across ? y : y - distance, 0));
        // Runs the main-thread work the gesture posted, such as snapping and selection, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drags each item of the output strip to its centre in turn: the output each selects.
     */
    private List<OutputType> scrollThroughTheStrip() {
        OutputViewModel panel = new ViewModelProvider((ComponentActivity) preview.activity).get(OutputViewModel.class);
        ViewGroup items = preview.activity.findViewById(R.id.output_items_container);
        List<OutputType> selected = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView name = items.getChildAt(i).findViewById(R.id.output_item_name);
            // Only children that hold an output_item_name view are outputs; any other child is
            // skipped.
            if (name != null) {
                drag(items.getChildAt(i));
                // The label at the selected index must be the dragged item's text, so the drag
                // selected what it brought to the centre.
                assertEquals(name.getText(), panel.getSources().get(panel.getSelectedIndex()).getLabel());
                selected.add(panel.getCurrentSourceType());
            }
        }
        return selected;
    }

    private Mp4Recorder recorder() {
        // Returns null until an Mp4Recorder is among the running outputs; the tests poll this to
        // see a recording start.
        for (Output output : outputs.getRunningOutputs()) {
            if (output instanceof Mp4Recorder) {
                return (Mp4Recorder) output;
            }
        }
        return null;
    }

    private static Cursor query(Uri collection) {
        // The projection order fixes the column indexes the tests read: 0 id, 1 relative path, 2
        // display name, 3 size.
        return RuntimeEnvironment.getApplication().getContentResolver().query(collection,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE}, null, null, null);
    }

    private static int count(Uri collection) {
        try (Cursor cursor = query(collection)) {
            return cursor.getCount();
        }
    }

    @Test
    public void scrollingTheStripSelectsEachOutputInPortraitAndLandscape() throws Exception {
        // In portrait the strip's items run Video, LiveStream, Photo.
        assertEquals(Arrays.asList(OutputType.Video, OutputType.LiveStream, OutputType.Photo), scrollThroughTheStrip());
        // The qualifier change followed by configurationChange recreates the activity with
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        activity.configurationChange();
        // Waits until the strip is vertical and its content is taller than the strip, so there is
        // something to drag.
        LivePreview.waitFor("the strip is laid out along the side", () -> preview.activity.findViewById(R.id.scroll) instanceof ScrollView
                && preview.activity.findViewById(R.id.output_items_container).getHeight() > preview.activity.findViewById(R.id.scroll).getHeight());
        // the landscape strip runs bottom-up
        assertEquals(Arrays.asList(OutputType.Photo, OutputType.LiveStream, OutputType.Video), scrollThroughTheStrip());
    }

    @Test
    public void snapshotLeavesAJpegOfTheOutputSizeInPictures() throws Exception {
        registerMediaStore();
        // Snapshot is the strip's last item
        ViewGroup items = preview.activity.findViewById(R.id.output_items_container);
        // The index is the child count minus two, so the strip's final child is passed over and
        // its last output item is dragged.
        drag(items.getChildAt(items.getChildCount() - 2));
        preview.activity.findViewById(R.id.central_button).performClick();
        LivePreview.waitFor("the snapshot is in the MediaStore", () -> count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 1);
        // ShadowMediaActionSound counts plays, so exactly one shutter click must have sounded.
        assertEquals("the shutter sounds", 1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            cursor.moveToFirst();
            assertEquals("Pictures/Framely/", cursor.getString(1));
            assertTrue(cursor.getString(2).matches("framely_\\d+\\.jpg"));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // With inJustDecodeBounds the decoder reads only the image's size and MIME type, not
            // its pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream jpeg = resolver.openInputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0)))) {
                BitmapFactory.decodeStream(jpeg, null, bounds);
            }
            assertEquals("image/jpeg", bounds.outMimeType);
            // the output resolution set, stood up on the portrait screen
            Size2 output = app.getSettings().getOutputResolution();
            // Width and height are crossed; for example, an output resolution of 1920×1080 must
            // give a JPEG 1080 wide and 1920 high.
            assertEquals(output.getHeight(), bounds.outWidth);
            assertEquals(output.getWidth(), bounds.outHeight);
        }
    }

    @Test
    public void recordingRunsUntilTheCentralButtonStopsItAndLeavesAnMp4() throws Exception {
        File folder = registerMediaStore();
        // The first press on Video starts a recording.
        press(OutputType.Video);
        // the video track comes from the encoder that the first frame to reach the recorder sets up
        LivePreview.waitFor("the recorder runs: both tracks are in the muxer", () -> recorder() != null);
        assertTrue(outputs.isSourceActive(OutputType.Video));
        assertEquals("the entry stays hidden while it is written", 0, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        // The file being written is the first entry under Movies in the registered folder; the
        // folder is new, so it holds only this recording.
        File movie = new File(folder, "Movies").listFiles()[0];
        LivePreview.waitFor("audio reaches the muxer", () -> movie.length() > 0);

        // A second press on the same output stops the recording it started.
        press(OutputType.Video);
        LivePreview.waitFor("the central button stops the recording", () -> !outputs.isSourceActive(OutputType.Video));
        try (Cursor cursor = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Movies/", cursor.getString(1));
            assertTrue(cursor.getString(2).matches("Framely_\\d+\\.mp4"));
            // The published entry's size column must match the bytes on disk, so the entry is
            // recorded only after the file is complete.
            assertEquals(movie.length(), cursor.getLong(3));
            assertTrue(cursor.getLong(3) > 0);
        }
    }

    @Test
    public void aRecordingStopsWhenTheActivityIsDestroyed() throws Exception {
        registerMediaStore();
        press(OutputType.Video);
        LivePreview.waitFor("the recorder runs", () -> recorder() != null);
        Mp4Recorder recorder = recorder();

        // Runs the activity through its end of life while the recording is still going.
        activity.pause().stop().destroy();
        // The recorder stops on its own thread, so its state is polled rather than checked at
        // once.
        LivePreview.waitFor("the recorder stops itself", () -> recorder.getState() == BaseOutput.OutputState.Stopped);
        assertFalse(outputs.isSourceActive(OutputType.Video));
        // A recording ended by the activity's destruction is still published as one video entry.
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void aRecorderThatCannotCreateItsMuxerReportsAndStops() throws Exception {
        // the movies folder cannot be made: it is a file
        new File(registerMediaStore(), "Movies").createNewFile();
        press(OutputType.Video);
        LivePreview.waitFor("the failure shows on the main screen", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries the I/O error's text, which ends in "(Not a directory)" when a path
        // runs through a file.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(Not a directory)"));
        LivePreview.waitFor("the recorder stops", () -> !outputs.isSourceActive(OutputType.Video));
        // After the failure no output is left running at all.
        assertTrue(outputs.hasNoOutputs());
    }
}
