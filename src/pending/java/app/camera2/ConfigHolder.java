package app.camera2;

import core.CameraHandle;

public final class ConfigHolder {
    /**
     * The camera handle passed in is not stored.
     */
    public ConfigHolder(CameraHandle cameraHandle) {}
}
