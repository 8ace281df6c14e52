/*
 * Sets up a Robolectric world in which the launcher activity runs its preview for real. addCameras
 * registers two fake cameras and the startup providers, start builds the activity, attach drives
 * its GL view's renderer from a plain thread, and waitFor pumps the main looper until a condition
 * holds. A test calls start, then reaches the app through model, camera and isOpen. It must call
 * stop at the end so that the render thread ends and CameraX shuts down. The instance holds the
 * activity, its GL view and the render thread; the camera helpers are static because they go
 * through CameraX's process-wide provider.
 */
package app.preview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.startup.InitializationProvider;

import app.render2.CapturedFrame;
import app.source.ActiveSource;
import app.topbar.MainViewModel;
import com.bravaren.manycam.ui.activity.start.MainActivity;
import com.bravaren.manycam.ui.widgets.OpenGLView;
import com.google.firebase.provider.FirebaseInitProvider;
import io.reactivex.observers.TestObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.android.controller.ActivityController;

/**
 * The host for the preview tests: Robolectric's camera service with a back and a front camera,
 * the launcher activity started, and its GL view's renderer running.
 */
public final class LivePreview {
    public final Activity activity;
    public final OpenGLView glView;
    /**
     * Runs the renderer's callbacks until stop interrupts it; it is the only thread that calls
     * onDrawFrame.
     */
    private final Thread glThread;
    /** The activity's lifecycle, for a test to pause and resume it as a device does (set by start). */
    public ActivityController<MainActivity> controller;

    private LivePreview(Activity activity, OpenGLView glView, Thread glThread) {
        this.activity = activity;
        this.glView = glView;
        this.glThread = glThread;
    }

    /** The activity's view model, through which the app reaches its preview, outputs and settings. */
    public MainViewModel model() {
        // A ViewModelProvider on the same activity returns the instance already stored for it, so
        // every call gives the view model the app itself uses.
        return new ViewModelProvider((ViewModelStoreOwner) activity).get(MainViewModel.class);
    }

    /**
     * What CameraX knows of the camera facing that way: its state and zoom.
     */
    public static CameraInfo camera(int lensFacing) throws Exception {
        // getInstance returns a future and get blocks until the provider is ready. The first
        // camera with the asked facing is returned; after addCameras there is exactly one back and
        // one front.
        for (CameraInfo info : ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
                .getAvailableCameraInfos()) {
            if (info.getLensFacing() == lensFacing) {
                return info;
            }
        }
        // Thrown as an AssertionError so a missing camera fails the test rather than erroring it.
        throw new AssertionError("no camera facing " + lensFacing);
    }

    /**
     * True only when CameraX reports OPEN. A null state, before CameraX has posted one, counts as
     * closed, as do OPENING, CLOSING and the other types.
     */
    public static boolean isOpen(int lensFacing) throws Exception {
        CameraState state = camera(lensFacing).getCameraState().getValue();
        return state != null && state.getType() == CameraState.Type.OPEN;
    }

    /**
     * Registers camera id "0" facing back and "1" facing front with the shadow camera service and
     * grants the camera permission; start calls it before the activity is built.
     */
    public static void addCameras() {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The platform creates the manifest's providers before the first activity; Robolectric does
        // not. The first ties the process lifecycle that CameraX binds to to the activities; the
        // second starts Firebase, whose messaging hands the app its push token.
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /**
     * Gives CameraX what it checks before it accepts a camera: the facing, a 90 degree sensor, the
     * LIMITED hardware level, the backward-compatible capability, a 1x to 4x zoom range and a
     * stream map. Only the back camera reports a flash.
     */
    private static CameraCharacteristics characteristics(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 4f));
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK);
        // Internal formats: 0x22 is the private (preview) format, 0x23 YUV and 0x21 JPEG.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x22, new Size(640, 480))
                .addOutputSize(0x22, new Size(320, 240))
                .addOutputSize(0x23, new Size(640, 480))
                .addOutputSize(0x21, new Size(640, 480))
                .build());
        return characteristics;
    }

    /**
     * A microphone that the app may record, and an AAC encoder whose input buffers hold a 10 ms
     * block of the mixed audio.
     */
    public static void addMicrophone() {
        // Both buffers are 4096 bytes, and the codec's callback copies each input buffer to the
        // output unchanged. The record-audio permission is granted so the app may open the
        // microphone.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Starts the launcher activity with the cameras in place and waits for the back camera to open
     * and the boxes to be laid out; attach runs the activity's GL view's renderer on
     * a thread of its own as GLSurfaceView's render thread would: Robolectric does not run that
     * thread, whose EGL 1.0 calls are native. Every frame drawn is blank.
     */
    public static LivePreview start() throws Exception {
        addCameras();
        // setup takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The render thread starts before the waits below, so the renderer runs while CameraX
        // opens the camera.
        LivePreview preview = attach(activity.get());
        preview.controller = activity;
        waitFor("CameraX opens the back camera", () -> isOpen(CameraMetadata.LENS_FACING_BACK));
        // The pane takes touches once its layout has run on the GL thread; only then does it draw
        // the output frames that an observer asks for.
        TestObserver<CapturedFrame> frames = preview.model().getVideoLayer().renderer.getOutput().test();
        waitFor("the renderer lays the boxes out and draws", () -> frames.valueCount() > 0);
        // Disposing ends this observer's request for output frames.
        frames.dispose();
        return preview;
    }

    public static LivePreview attach(Activity activity) {
        // find walks the decor view's tree depth first and returns the first OpenGLView it meets.
        OpenGLView glView = find(activity.getWindow().getDecorView());
        Thread glThread = new Thread(() -> {
            // Calls the callbacks in the order GLSurfaceView's thread would: surface created once,
            // then a size change with the view's laid-out size, then draws in a loop. The GL
            // arguments are null.
            glView.onSurfaceCreated(null, null);
            glView.onSurfaceChanged(null, glView.getWidth(), glView.getHeight());
            // Draws back to back with no pause. The interrupt flag is checked only between frames,
            // so stop's join waits for the current frame to end.
            while (!Thread.currentThread().isInterrupted()) {
                glView.onDrawFrame(null);
            }
        }, "GL test thread");
        glThread.start();
        return new LivePreview(activity, glView, glThread);
    }

    /**
     * Stops the render thread and CameraX, whose camera provider would otherwise outlive the test.
     */
    public void stop() throws Exception {
        // Interrupt and then join: once join returns no draw is running, and CameraX is shut down
        // with the renderer stopped.
        glThread.interrupt();
        glThread.join();
        // The shutdown future is polled through waitFor, so the main looper keeps running while it
        // completes.
        Future<Void> shutdown = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync();
        waitFor("CameraX shuts down", shutdown::isDone);
    }

    /**
     * Returns null when the tree holds no OpenGLView.
     */
    private static OpenGLView find(View view) {
        if (view instanceof OpenGLView) {
            return (OpenGLView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                OpenGLView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The time of the frame the source shows last; 0 while it shows none. */
    public static long frameTime(ActiveSource source) {
        CapturedFrame frame = source.getRenderTarget();
        if (frame == null) {
            return 0;
        }
        // The frame taken from getRenderTarget is released here, because only its timestamp is
        // wanted; comparing two readings shows whether new frames arrive.
        frame.releaseRef();
        return frame.getTimestamp();
    }

    /** Writes a picture of one colour as a JPEG file, for the MediaStore stand-in to list. */
    public static void writeJpeg(File file, int width, int height, int color) throws IOException {
        // mkdirs creates missing parent folders. Its result is not checked, so a failure shows up
        // only when the stream fails to open.
        file.getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        // Quality 90. Try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Runs the main looper until the condition holds, for up to 20 s of real time (a loaded machine
     * runs the suite's forks side by side); the GL, camera and source threads run meanwhile.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        // The deadline is wall time, not Robolectric's clock: idleFor only advances the fake
        // clock, while the camera and GL threads need real time. Each turn runs 20 ms of
        // main-looper tasks and then sleeps 10 ms, so the loop makes at most about 20 s / 10 ms =
        // 2000 turns.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt of the test thread ends the wait as a failure.
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a condition met just at the
        // deadline still passes. On failure the message names what was awaited.
        assertTrue(what, condition.holds());
    }

    /**
     * Like a Callable for booleans. holds may throw, so a condition can call CameraX lookups such
     * as camera.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
