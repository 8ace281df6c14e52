/*
 * Video-call media source; every instance equals any other of exactly the same class and shares
 * its class hash.
 */
package sources

import app.source.CameraType as SourceType

class VideoCallSource : MediaSource(SourceType.VideoCall) {
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        return if (obj?.javaClass != javaClass) {
            false
        } else true
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    override val displayName: String
        get() = "Video Call"
}
