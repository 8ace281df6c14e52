/*
 * Video-call button that always reports connected and always labels itself with the elapsed time,
 * needing no Context for text.
 */
package output

import com.bravaren.manycam.R
import app.output.OutputType

class VideoCallButton : ControlButtonBase() {

    override val label: String
        get() = elapsedText


    override val mode: OutputType
        get() = OutputType.VideoCall

    override val iconRes: Int =
        R.drawable.ic_end_video_call

    override val backgroundRes: Int =
        R.drawable.central_button_background_red

    override val smallIconRes: Int =
        R.drawable.ic_video_call_small

    override val isConnecting: Boolean =
        false

    override val id: Int =
        3
    /**
     * Fixed true rather than read from state, unlike the broadcast and record buttons.
     */
    override val isConnected: Boolean =
        true
}
