/*
 * Base for device camera sources, each requiring the CAMERA permission; create always returns a
 * DefaultCameraSource.
 */
package sources

import android.Manifest
import app.source.CameraType as SourceType

abstract class CameraSource protected constructor(type: SourceType) : MediaSource(type) {
    fun toggleCamera() {
        // Front becomes back; every other type, back included, becomes front.
        type = if (type == SourceType.FrontCamera) SourceType.BackCamera else SourceType.FrontCamera
    }

    override val displayName: String
        get() = "Camera"

    override val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

    companion object {
        @JvmStatic
        fun create(cameraId: String, cameraType: SourceType): CameraSource
            = DefaultCameraSource(cameraId, cameraType)
    }
}
