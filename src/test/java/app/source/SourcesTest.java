/*
 * Drives the source jobs through the launcher activity's UI the way a user would, by synthetic
 * taps on the GL view and clicks on the menus and dialogs that open. Each test calls start()
 * first, which launches the preview, takes the video layer controller from the activity's
 * MainViewModel and turns the simplified picker off. choose() opens a box's menu and picks an
 * entry, and pickFirst() or fill() completes the dialog that opens. Results are read back from the
 * box's current source, its frames and playback session, and the saved preferences. writeMovie and
 * box build a one-second MP4 byte by byte so the video tests need no fixture file.
 */
package app.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.preview.Item;
import app.preview.LivePreview;
import app.preview.PreviewController;
import app.render2.CapturedFrame;
import app.topbar.MainViewModel;
import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.activity.start.PlaybackAction;
import host.ipcam.MjpegCameraServer;
import host.mediastore.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The source jobs from the launcher activity, through a box's menu: a picture picked in the
 * picker shows in the box; a video file plays while its box is live, pauses when it is not, loops
 * as the settings say, and plays and pauses on the play/pause button; an IP camera added in its dialog is saved, shows the camera's frames, and is
 * edited and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    /**
     * The external storage root that the tests write media into and register with the media store
     * provider.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private LivePreview preview;
    private PreviewController controller;

    /**
     * preview is assigned only inside start(), so every test must call it before anything can
     * fail.
     */
    @After
    public void stopPreview() throws Exception {
        preview.stop();
    }

    /**
     * Starts the launcher activity; the user has turned the simplified picker off in the source
     * settings, which stay open in the drawer.
     */
    private void start() throws Exception {
        preview = LivePreview.start();
        // ViewModelProvider returns the activity's existing MainViewModel, so this controller is
        // the same video layer the screen draws and the taps reach.
        controller = new ViewModelProvider((ViewModelStoreOwner) preview.activity).get(MainViewModel.class).getVideoLayer();
        preview.activity.findViewById(R.id.settings_button).performClick();
        LivePreview.waitFor("the settings show", () -> preview.activity.findViewById(R.id.sources_item) != null);
        preview.activity.findViewById(R.id.sources_item).performClick();
        LivePreview.waitFor("the source settings show", () -> preview.activity.findViewById(R.id.use_simplified_picker_item) != null);
        // Toggling assumes the switch starts on; after this the full picker with its Done button
        // and file grid opens.
        toggle(R.id.use_simplified_picker_item);
    }

    /** Clicks the switch at the end of the source settings' item. */
    private void toggle(int item) {
        ViewGroup row = preview.activity.findViewById(item);
        // The switch is the row's last child, so the click goes to it and not to the row's label.
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    /** The IP cameras' names as the app saved them in its preferences. */
    private static String savedCameras() throws Exception {
        // The default "[]" makes the result an empty string when no camera was ever saved.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("com.bravaren.manycam.IP_CAMERAS_STORAGE", 0)
                .getString("cameras", "[]");
        JSONArray cameras = new JSONArray(saved);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < cameras.length(); i++) {
            // Each array element is itself a JSON string, hence the second parse; two cameras
            // named Door and Yard give "Door,Yard".
            names.append(i == 0 ? "" : ",").append(new JSONObject(cameras.getString(i)).getString("name"));
        }
        return names.toString();
    }

    @Test
    public void aPicturePickedForABoxShowsThereTurnedAsTheMediaStoreSays() throws Exception {
        File file = new File(storage, "DCIM/Camera/blue.jpg");
        // 40 by 30 pixels with a 90-degree EXIF orientation; the checks below expect those pixel
        // sizes unchanged and the turn carried separately as the frame's rotation.
        LivePreview.writeJpeg(file, 40, 30, Color.BLUE);
        ExifInterface exif = new ExifInterface(file);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        MediaStoreProvider.register(storage);
        start();

        Item box = controller.getItem(1);
        choose(box, "Image");
        pickFirst();
        // The box asks for the pictures, a permission the manifest declares with the others the
        // code asks for on this SDK (a device refuses an undeclared one unasked); the user allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(preview.activity).getLastRequestedPermission();
        // Only the read-storage permission is asked for here, one entry in the request.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        PackageInfo declared = preview.activity.getPackageManager().getPackageInfo(preview.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(declared.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting changes only what a permission check returns; the activity learns the answer
        // through this callback, called here by hand with the recorded request code.
        preview.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        LivePreview.waitFor("the picture is in the box's texture", () -> box.currentSource() instanceof ImageSource
                && ((ImageSource) box.currentSource()).isReady());
        // Width stays 40 and height 30 even though the picture is turned; the 90 comes back as the
        // frame's rotation.
        CapturedFrame frame = box.currentSource().getRenderTarget();
        assertEquals(40, frame.getWidth());
        assertEquals(30, frame.getHeight());
        assertEquals(90, frame.getRotation());
        // Frames taken from getRenderTarget are released once read, here and in frameWidth.
        frame.releaseRef();

        // The picker keeps its last choice: Done hands the box the picture it shows.
        ActiveSource picture = box.currentSource();
        choose(box, "Image");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_done).performClick();
        // Checked before the main looper runs, then again after queued work: the box must still
        // hold the very same source object, not a reopened copy.
        assertTrue("the shown picture keeps running", ((BaseSource) picture).isStarted());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(picture, box.currentSource());
    }

    /** Writes a one-second video file and starts the activity, which the user lets read it. */
    private void startWithVideo() throws Exception {
        File file = new File(storage, "Movies/clip.mp4");
        // The Movies folder may not exist yet in the test's storage, and the file cannot be
        // written without it.
        file.getParentFile().mkdirs();
        writeMovie(file, 64, 48, 20, 20);
        MediaStoreProvider.register(storage);
        // Granting up front means the pick below meets no permission request, unlike the picture
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
    }

    /** Picks the video for the box in the app's picker; its first frame is ready then. */
    private ActiveSource pickVideo(Item box) throws Exception {
        choose(box, "Video");
        pickFirst();
        // Readiness here means the first frame is decoded; later checks compare frame times
        // against it.
        LivePreview.waitFor("the first frame", () -> box.currentSource() instanceof VideoSource2
                && ((VideoSource2) box.currentSource()).isReady());
        return box.currentSource();
    }

    @Test
    public void aVideoPlaysInTheLiveBoxPausesOutsideItAndLoopsUntilLoopingIsOff() throws Exception {
        startWithVideo();
        // Playing on a box's going live is on by default; looping is turned on.
        toggle(R.id.loop_movie_item);

        Item box = controller.getItem(1);
        ActiveSource movie = pickVideo(box);
        // A tap at a box's centre makes it the live box, as the next line checks.
        tap(box.getPosition().centerX(), box.getPosition().centerY());
        assertSame("the box is live", box, controller.getCurrent());
        assertPlaying(movie);

        RectF cameraBox = controller.getItem(0).getPosition();
        // The tap lands in the lower-left quarter of box 0, well away from the upper-right corner
        // where choose opens a box's menu, so it only makes that box live.
        tap(cameraBox.left + cameraBox.width() / 4, cameraBox.bottom - cameraBox.height() / 4);
        LivePreview.waitFor("the video pauses when its box is no longer live", () -> offers(movie) == PlaybackAction.Play);
        // The first sleep lets the pause settle before the reference time is read; the second is
        // long enough for six 50 ms frames to pass if the video were still playing.
        Thread.sleep(200);
        long paused = LivePreview.frameTime(movie);
        Thread.sleep(300);
        assertEquals(paused, LivePreview.frameTime(movie));

        tap(box.getPosition().centerX(), box.getPosition().centerY());
        assertPlaying(movie);
        // The file lasts a second; looping, it plays on past its end.
        Thread.sleep(1500);
        assertPlaying(movie);

        toggle(R.id.loop_movie_item);
        // With looping off the video runs to its end and then offers Play again.
        LivePreview.waitFor("without looping it stops at the end of the file", () -> offers(movie) == PlaybackAction.Play);
    }

    /** Auto-play off, the live video waits for Play; playing, a tap on the live picture offers Pause. */
    @Test
    public void thePlayPauseButtonPlaysAndPausesTheLiveVideo() throws Exception {
        startWithVideo();
        // Turns off play-on-going-live, which is on by default, so the live video stays paused
        // until Play.
        toggle(R.id.playback_on_transition_item);
        Item box = controller.getItem(1);
        ActiveSource movie = pickVideo(box);
        tap(box.getPosition().centerX(), box.getPosition().centerY());
        Button button = preview.activity.findViewById(R.id.play_pause_button);
        LivePreview.waitFor("the live video offers Play", () -> button.isShown() && button.getText().toString().equals("Play"));

        button.performClick();
        assertPlaying(movie);
        // While the video plays the button offers Hide and disappears from view.
        LivePreview.waitFor("playing, the button hides", () -> !button.isShown());

        // Turned to landscape, the button shows within the window and works there.
        RuntimeEnvironment.setQualifiers("+land");
        // The qualifier alone does not reach the running preview; configurationChange makes it lay
        // itself out for landscape.
        preview.controller.configurationChange();
        // A tap on the live picture, a quarter of the way across, brings the hidden button back
        // offering Pause.
        tap(preview.glView.getWidth() / 4f, preview.glView.getHeight() / 2f);
        LivePreview.waitFor("a tap on the live picture offers Pause", () -> button.isShown() && button.getText().toString().equals("Pause"));
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int width = preview.activity.getWindow().getDecorView().getWidth();
        // The button must lie horizontally within the decor view's width, since landscape could
        // push it off the right edge.
        assertTrue("the button is on screen, at " + at[0], at[0] >= 0 && at[0] + button.getWidth() <= width);
        button.performClick();
        LivePreview.waitFor("the video pauses", () -> offers(movie) == PlaybackAction.Play);
    }

    @Test
    public void anIpCameraAddedInItsDialogIsSavedShownEditedAndRemoved() throws Exception {
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap green = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // The two servers send frames of different widths, 64 and 32, so a frame's width tells
        // which camera the box shows; try-with-resources closes both even when an assertion fails.
        try (MjpegCameraServer door = new MjpegCameraServer(red, "admin", "secret");
             MjpegCameraServer yard = new MjpegCameraServer(green, "guest", "")) {
            start();
            Item box = controller.getItem(1);

            choose(box, "IP camera");
            Dialog dialog = ShadowDialog.getLatestDialog();
            fill(dialog, "Door", door.getUrl(), "admin", "secret");
            dialog.findViewById(R.id.button_done).performClick();
            // The saved list holds exactly one camera, named Door.
            LivePreview.waitFor("the camera is saved", () -> savedCameras().equals("Door"));
            assertEquals(64, frameWidth(box));

            IpCameraSource shown = (IpCameraSource) box.currentSource();
            choose(box, "Edit IP camera");
            dialog = ShadowDialog.getLatestDialog();
            assertEquals(door.getUrl(), ((EditText) dialog.findViewById(R.id.url)).getText().toString());
            // While the edit dialog is open the box stops the camera it showed, before any change
            // is saved.
            LivePreview.waitFor("the box lets the camera go meanwhile",
                    () -> shown.getState() == IpCameraSource.State.NotRunning);
            fill(dialog, "Yard", yard.getUrl(), "guest", "");
            dialog.findViewById(R.id.button_done).performClick();
            LivePreview.waitFor("the edit is saved", () -> savedCameras().equals("Yard"));
            // Width 32 belongs to the yard server's frames, so the box switched to the edited URL.
            assertEquals("the box shows the edited camera", 32, frameWidth(box));

            choose(box, "Edit IP camera");
            ShadowDialog.getLatestDialog().findViewById(R.id.button_remove).performClick();
            LivePreview.waitFor("the removal is saved", () -> savedCameras().isEmpty());
            // Idling the main looper runs the removal's queued work before the box is checked for
            // having no source.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(box.hasSource());
        }
    }

    private void assertPlaying(ActiveSource movie) throws Exception {
        // Hide is what the session offers while playing, so this first waits for playback to
        // start.
        LivePreview.waitFor("the video plays", () -> offers(movie) == PlaybackAction.Hide);
        long shown = LivePreview.frameTime(movie);
        // The session state alone could claim playing; a frame time that changes proves frames are
        // still coming.
        LivePreview.waitFor("its frames move on", () -> LivePreview.frameTime(movie) != shown);
    }

    /** What the play/pause button offers for the source: Play while it is paused. */
    private static PlaybackAction offers(ActiveSource source) {
        // Takes the first value of the source's session flow; the pair's first part is the action
        // the button offers.
        return source.getSessionFlow().blockingFirst().first;
    }

    private static int frameWidth(Item box) throws Exception {
        // A null source or render target means no frame has arrived yet, so the wait covers both.
        LivePreview.waitFor("a frame from the camera", () -> box.currentSource() != null
                && box.currentSource().getRenderTarget() != null);
        CapturedFrame frame = box.currentSource().getRenderTarget();
        frame.releaseRef();
        // The width is read after the release, from the same frame object.
        return frame.getWidth();
    }

    /** Opens the box's menu (an empty box's on a tap, another's on its menu icon) and clicks an item. */
    private void choose(Item box, String title) {
        RectF position = box.getPosition();
        // A box with a source keeps its menu icon near the upper-right corner: for a box from
        // (0,0) to (800,600) the tap lands at (700,75).
        if (box.hasSource()) {
            tap(position.right - position.width() / 8, position.top + position.height() / 8);
        } else {
            tap(position.centerX(), position.centerY());
        }
        ViewGroup items = preview.activity.findViewById(R.id.items);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Every child of the menu list is treated as a TextView, and the title must match its
            // text exactly.
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no entry's text matched, for example a misspelled title.
        throw new AssertionError("no menu item " + title);
    }

    /** Picks the first file the open picker lists: one click selects it, a second confirms. */
    private static void pickFirst() throws Exception {
        RecyclerView grid = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Exactly one item, both in the adapter and laid out as a child, is needed before
        // getChildAt(0) has a view to click.
        LivePreview.waitFor("the media store's files are listed", () -> grid.getAdapter().getItemCount() == 1
                && grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        grid.getChildAt(0).performClick();
    }

    private static void fill(Dialog dialog, String name, String url, String login, String password) {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        ((EditText) dialog.findViewById(R.id.login)).setText(login);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same point and down time, up 50 ms after down, so the GL view reads it as a short tap at
        // one place.
        preview.glView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tiny MP4 file: one H.264 video track of the given frames, each a few bytes. */
    private static void writeMovie(File file, int width, int height, int frames, int fps) throws IOException {
        // At 20 fps each frame lasts 1000 / 20 = 50 ms, and 20 frames make 1000 ms, which matches
        // the timescale of 1000 given in mvhd and mdhd.
        int delta = 1000 / fps;
        int duration = frames * delta;
        byte[] ftyp = box("ftyp", "isom", 512, "isom", "avc1");
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        // stsz holds version and flags (0), a common sample size of 0 so sizes are listed one by
        // one, the sample count, then one size per frame.
        int[] stsz = new int[frames + 3];
        stsz[2] = frames;
        for (int i = 0; i < frames; i++) {
            // Each sample is six bytes; the last byte is the frame index, so no two samples are
            // equal.
            samples.write(new byte[] {0, 0, 0, 1, 0x65, (byte) i});
            stsz[i + 3] = 6;
        }
        // frame count 1, an empty compressor name, depth 24, pre-defined -1
        byte[] entryEnd = new byte[38];
        entryEnd[1] = 1;
        entryEnd[35] = 0x18;
        entryEnd[36] = entryEnd[37] = -1;
        int[] identity = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] moov = box("moov",
                box("mvhd", 0, 0, 0, 1000, duration, 0x10000, 0x01000000, 0, 0, identity, new int[6], 2),
                box("trak",
                        box("tkhd", 3, 0, 0, 1, 0, duration, 0, 0, 0, 0, identity, width << 16, height << 16),
                        box("mdia",
                                box("mdhd", 0, 0, 0, 1000, duration, 0x55c40000),
                                box("hdlr", 0, 0, "vide", 0, 0, 0, 0),
                                box("minf",
                                        box("vmhd", 1, 0, 0),
                                        box("dinf", box("dref", 0, 1, box("url ", 1))),
                                        box("stbl",
                                                box("stsd", 0, 1, box("avc1", 0, 1, 0, 0, 0, 0, (width << 16) | height,
                                                        0x480000, 0x480000, 0, entryEnd)),
                                                box("stts", 0, 1, frames, delta),
                                                box("stsc", 0, 1, 1, frames, 1),
                                                box("stsz", stsz),
                                                box("stco", 0, 1, ftyp.length + 8))))));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            // mdat wraps the concatenated samples directly, so the offsets in stco point straight
            // at them.
            out.write(box("mdat", samples.toByteArray()));
            out.write(moov);
        }
    }

    /** A box of the given type holding 32-bit numbers, four-letter codes, number arrays and boxes. */
    private static byte[] box(String type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A placeholder size, overwritten below once the box's full length is known.
        out.writeInt(0);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else if (field instanceof String) {
                // Strings go out as raw ASCII with no length, so each must be four characters to
                // keep fields aligned; that is why "url " ends in a space.
                out.write(((String) field).getBytes(StandardCharsets.US_ASCII));
            } else if (field instanceof int[]) {
                for (int value : (int[]) field) {
                    out.writeInt(value);
                }
            } else {
                // Anything other than Integer, String or int[] must be a byte array, such as a
                // nested box, and is appended whole.
                out.write((byte[]) field);
            }
        }
        byte[] result = bytes.toByteArray();
        int size = result.length;
        // The size is written big-endian and counts the whole box including its 8-byte header; an
        // empty "url " box with one flags int comes to 12.
        result[0] = (byte) (size >>> 24);
        result[1] = (byte) (size >>> 16);
        result[2] = (byte) (size >>> 8);
        result[3] = (byte) size;
        return result;
    }
}
