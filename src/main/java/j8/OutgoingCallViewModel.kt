/*
 * Injects the call manager on construction and turns hang-up into ending the current call; it
 * keeps no state of its own.
 */
package j8

import androidx.lifecycle.ViewModel
import app.call.VideoCallManager
import app.di2.Injector
import javax.inject.Inject

/** The outgoing call screen's hang-up over the call manager. */
class OutgoingCallViewModel : ViewModel() {
    @Inject
    lateinit var videoCallManager: VideoCallManager

    init {
        Injector.inject(this)
    }

    fun onHangUp() = videoCallManager.endCurrentCall()
}
