/*
 * Camera source whose instances all compare equal and share one hash, whatever id or type.
 */
package sources

import app.source.CameraType as SourceType

class DefaultCameraSource(cameraId: String, type: SourceType) : CameraSource(type) {
    override fun equals(other: Any?): Boolean {
        return other is DefaultCameraSource
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
