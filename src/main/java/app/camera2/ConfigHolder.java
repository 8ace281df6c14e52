/*
 * Final class whose constructor takes a CameraInternal handle and stores no fields.
 */
package app.camera2;

import androidx.camera.core.impl.CameraInternal;

public final class ConfigHolder {
    public ConfigHolder(CameraInternal cameraHandle) {}
}
