/*
 * Reports whether a Camera2 device, identified by its camera id string, faces front or back by
 * reading the LENS_FACING characteristic through the system CameraManager. When a lookup fails, it
 * is logged and both checks answer false.
 */
package app.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build.VERSION_CODES;
import android.util.AndroidException;

import java.util.Objects;

import app.logging.LoggerFacade;

@TargetApi(VERSION_CODES.LOLLIPOP)
public class CameraFacingChecker {

  final CameraManager cameraManager;

  public CameraFacingChecker(Context context) {
    // Fails fast with NullPointerException if the context yields no camera service, so the other
    // methods can use cameraManager without checks.
    cameraManager = Objects.requireNonNull((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
  }

  private CameraCharacteristics getCharacteristics(String deviceName) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName);
    } catch (AndroidException e) {
      LoggerFacade.error("Camera2Enumerator", "Camera access exception: " + e);
      // Returning null lets both facing checks answer false for an unknown or inaccessible id
      // instead of throwing.
      return null;
    }
  }

  public boolean isBackFacing(String deviceName) {
    CameraCharacteristics characteristics = getCharacteristics(deviceName);
    // A null LENS_FACING value throws here instead of counting as false. A camera that reports
    // neither the front nor the back constant, such as an external one, gets false from both
    // methods.
    return characteristics != null
        && Objects.requireNonNull(characteristics.get(CameraCharacteristics.LENS_FACING)) == CameraMetadata.LENS_FACING_BACK;
  }

  public boolean isFrontFacing(String deviceName) {
    CameraCharacteristics characteristics = getCharacteristics(deviceName);
    return characteristics != null
        && Objects.requireNonNull(characteristics.get(CameraCharacteristics.LENS_FACING)) == CameraMetadata.LENS_FACING_FRONT;
  }

}
