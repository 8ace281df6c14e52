/*
 * Media source wrapping an IP camera descriptor, exposing its login, password and url as
 * read-through properties.
 */
package sources

import app.source.CameraType as SourceType
import ipcamera.IpCameraStore.IpCamera

class IpCameraSource(val ipCameraDescriptor: IpCamera) : MediaSource(SourceType.IpCamera) {
    val loginName: String
        get() = ipCameraDescriptor.login

    override val displayName: String
        get() = "Ip Camera"
    val password: String
        get() = ipCameraDescriptor.password
    val url: String
        get() = ipCameraDescriptor.url

    override fun equals(obj: Any?): Boolean {
        // Equality and hashCode both follow the descriptor, so sources over equal descriptors
        // match as map or set keys.
        return if (obj !is IpCameraSource) false else ipCameraDescriptor == obj.ipCameraDescriptor
    }

    override fun hashCode(): Int {
        return ipCameraDescriptor.hashCode()
    }
}
