/*
 * Media source for a remote peer device, typed P2P.
 */
package sources

import app.contacts.Device
import app.source.CameraType as SourceType

class RemoteDeviceSource(val remoteDevice: Device) : MediaSource(SourceType.P2P) {
    override fun equals(obj: Any?): Boolean {
        // Sources are equal when their devices share an id; other objects use inherited identity
        // equality.
        return if (obj is RemoteDeviceSource) obj.remoteDevice.id == remoteDevice.id else super.equals(obj)
    }

    override fun hashCode(): Int {
        return remoteDevice.hashCode()
    }

    override val displayName: String
        get() = "Remote Device"
}
