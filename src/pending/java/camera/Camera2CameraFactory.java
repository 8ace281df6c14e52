/*
 * Tracks the camera ids available at construction and hands out camera objects for them, reusing
 * one device wrapper per id. The constructor creates the camera manager on the config's handler
 * and then loads the id list once. getCamera checks the id against that list, fetches or builds
 * its wrapper, and wraps it in a new Camera2Camera with the shared limiter, executor and handler.
 */
package camera;

import android.content.Context;

import androidx.camera.camera2.internal.compat.CameraAccessExceptionCompat;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.InitializationException;
import androidx.camera.core.impl.l_2;
import androidx.camera.core.impl.m_2;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import camerabase.CameraCatalog;
import camerabase.ThreadConfig;
import manager.CameraManagerWrapper;
import selector.CameraLimiter;

public final class Camera2CameraFactory implements CameraCatalog {

    private final Map<String, CameraDeviceWrapper> cameras = new HashMap<>();
    private final ThreadConfig config;
    private final m_2 requestLimiter;
    private final CameraManagerWrapper cameraManager;
    private final List<String> cameraIds;


    public Camera2CameraFactory(
            Context context,
            ThreadConfig config,
            CameraLimiter availableCamerasLimiter)
            throws InitializationException {
        this.config = config;
        requestLimiter = new m_2(1);
        cameraManager = CameraManagerWrapper.create(context, config.getHandler());

        // The partly built factory is passed to the loader, so cameraManager is assigned first.
        // cameraIds is still null during this call.
        cameraIds = CameraIdLoader.loadAvailableCameraIds(this, availableCamerasLimiter);

    }

    @Override
    public Set<String> getAvailableCameraIds() {
        // Returns a new set on each call, so callers cannot change cameraIds. List order is kept
        // and duplicates collapse.
        return new LinkedHashSet<>(cameraIds);
    }

    @Override
    public l_2 getCamera(String cameraId) throws CameraUnavailableException {
        if (!cameraIds.contains(cameraId)) {
            throw new IllegalArgumentException(
                    "The given camera id is not on the available camera id list.");
        }

        // Each call creates a new Camera2Camera, but all calls for the same id share the cached
        // wrapper and every camera shares one requestLimiter.
        return new Camera2Camera(cameraManager, cameraId, getOrCreateCameraDevice(cameraId),
                requestLimiter, config.getExecutor(), config.getHandler());
    }

    // Camera wrappers are created once per id and cached afterwards.
    CameraDeviceWrapper getOrCreateCameraDevice(String cameraId)
            throws CameraUnavailableException {
        try {
            CameraDeviceWrapper cameraDevice = cameras.get(cameraId);
            if (cameraDevice == null) {
                cameraDevice = new CameraDeviceWrapper(cameraId, cameraManager);
                cameras.put(cameraId, cameraDevice);
            }

            return cameraDevice;
        } catch (CameraAccessExceptionCompat e) {
            // A failed construction leaves no map entry, so the next request for that id tries
            // again.
            throw CameraExceptions.toUnavailable(e);
        }
    }

    @Override
    public CameraManagerWrapper getCameraManager() {
        return cameraManager;
    }
}
