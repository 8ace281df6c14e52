/*
 * Recording button with id 0 that swaps its label, icon and background between an idle look and an
 * active look driven by the inherited state.
 */
package output

import android.content.Context
import com.bravaren.manycam.R
import output.ConnectionState.Connected
import output.ConnectionState.Connecting
import output.ConnectionState.None
import app.output.OutputType

class VideoRecordButton(context: Context) : ControlButtonBase() {
    private val recordLabel = context.getString(R.string.record_capital)

    override val id: Int
        get() = 0

    /**
     * Connecting already counts as active, so the label shows elapsedText then: 00:00 before any
     * tick, or the time left from a previous run.
     */
    override val label: String
        get() = if (state == None) {
            recordLabel
        } else {
            elapsedText
        }

    override val mode: OutputType
        get() = OutputType.Video

    /**
     * Stop icon in both Connecting and Connected, start icon only when idle.
     */
    override val iconRes: Int
        get() = if (state == None) {
            R.drawable.ic_start_record
        } else {
            R.drawable.ic_stop_record
        }

    override val backgroundRes: Int
        get() = if (state == None) {
            R.drawable.central_button_background_white
        } else {
            R.drawable.central_button_background_red
        }

    override val isConnecting: Boolean
        get() = state == Connecting

    override val isConnected: Boolean
        get() = state == Connected

    override val smallIconRes: Int =
        R.drawable.ic_record_video_small
}
