package host.camera;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import host.media.ShadowFrameSurfaceTexture;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The camera's frames, which Robolectric's capture session leaves out: while a repeating request
 * runs, each of its target surfaces is told of a new frame at the request's rate (the top of its
 * AE target FPS range, 30 a second when it names none), with the frame's timestamp, as the camera
 * device would queue one (see {@link ShadowFrameSurfaceTexture}). No pixels move (GL frames are
 * blank anyway). A new repeating request, stopRepeating and the session's close end the last one.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowFrameCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Camera frames");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<ScheduledFuture<?>> running = ConcurrentHashMap.newKeySet();

    @RealObject private CameraCaptureSessionImpl session;
    private ScheduledFuture<?> frames;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        repeat(request);
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
                                            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        repeat(request);
        return super.setSingleRepeatingRequest(request, executor, callback);
    }

    @Implementation
    protected void stopRepeating() throws CameraAccessException {
        stopFrames();
        reflector(SessionReflector.class, session).stopRepeating();
    }

    @Implementation
    @Override
    protected void close() {
        stopFrames();
        super.close();
    }

    private synchronized void repeat(CaptureRequest request) {
        stopFrames();
        Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        // A fixed timer paces the frames at the top of the AE range. For example, 30 gives 1000000
        // / 30 = 33333 µs, so 15 to 30 still runs at 30 whatever the exposure, while a real
        // camera's frame duration can vary within the range.
        long period = TimeUnit.SECONDS.toMicros(1) / (fps != null && fps.getUpper() > 0 ? fps.getUpper() : 30);
        List<Surface> targets = new ArrayList<>(request.getTargets());
        frames = clock.scheduleAtFixedRate(() -> {
            long timestampNs = System.nanoTime();
            for (Surface surface : targets) {
                ShadowFrameSurfaceTexture.queueFrame(surface, timestampNs);
            }
        }, period, period, TimeUnit.MICROSECONDS);
        running.add(frames);
    }

    private synchronized void stopFrames() {
        if (frames != null) {
            frames.cancel(false);
            running.remove(frames);
            frames = null;
        }
    }

    /** Ends the frames of the sessions a test left open. */
    @Resetter
    public static void reset() {
        for (ScheduledFuture<?> task : running) {
            task.cancel(false);
        }
        running.clear();
    }

    @ForType(CameraCaptureSessionImpl.class)
    interface SessionReflector {
        @Direct
        void stopRepeating();
    }
}
