/*
 * Finds the id of one front and one back camera through the camera2 service. startSearch, marked
 * for method injection, runs the scan on a new thread and fills the two id fields. Until that scan
 * finishes, the getters return null and the has and is checks report false. Errors during the scan
 * are logged, and any ids already found are kept.
 */
package app.source;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import java.util.Locale;
import java.util.Objects;

import app.camera.CameraFacingChecker;
import app.di2.Injector;
import app.logging.LoggerFacade;

import javax.inject.Inject;

/**
 * This class is responsible for finding current back and front camera id in the device
 */
public class CameraIdSelector {

    private static final String TAG = "CameraIdSelector";
    private String frontCameraId = null;
    private String backCameraId = null;

    @Inject
    public CameraIdSelector() {
        Injector.registerWatermarkHandler(this);
    }


    private void findCameras(Context context) {
        try {
            CameraFacingChecker cameraFacingChecker = new CameraFacingChecker(context);

            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            Objects.requireNonNull(manager);
            String[] list = manager.getCameraIdList();
            LoggerFacade.info(TAG, String.format(Locale.US, "%d cameras received in the list", list.length));
            for (String cameraId : list) {
                // The first camera found for each facing is kept
                if (cameraFacingChecker.isFrontFacing(cameraId) && frontCameraId == null) {
                    frontCameraId = cameraId;
                } else if (cameraFacingChecker.isBackFacing(cameraId) && backCameraId == null) {
                    backCameraId = cameraId;
                }
            }
            // Example: a list holding one camera that is neither front nor back gives front id
            // list[0] and no back id.
            if (frontCameraId == null && backCameraId == null && list.length > 0) {
                LoggerFacade.info(TAG, "Neither front nor back camera found in the device, use very first by default");
                frontCameraId = list[0];
            }
        } catch (Exception ex) {
            LoggerFacade.error(TAG, ex);
        }
    }


    private void findCamerasInternal(Context context) {
        findCameras(context);
    }

    public String getBackCameraId() {
        return backCameraId;
    }

    public String getFrontCameraId() {
        return frontCameraId;
    }

    public boolean hasBackCamera() {
        return getBackCameraId() != null;
    }

    public boolean hasFrontCamera() {
        return getFrontCameraId() != null;
    }

    @Inject
    void startSearch(Context context) {
        new Thread(() -> findCamerasInternal(context)).start();
    }

    public boolean isBackCameraId(String cameraId) {
        // cameraId must be non-null; comparing it against a null back id gives false.
        return cameraId.equals(getBackCameraId());
    }

    public boolean isFrontCameraId(String cameraId) {
        return cameraId.equals(getFrontCameraId());
    }

    /**
     * Only FrontCamera and BackCamera can match; every other CameraType returns false.
     */
    public boolean isCameraOfType(CameraType cameraType, String currentCameraId) {
        return (cameraType == CameraType.FrontCamera && isFrontCameraId(currentCameraId)) ||
                (cameraType == CameraType.BackCamera && isBackCameraId(currentCameraId));
    }
}
