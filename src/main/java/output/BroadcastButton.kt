/*
 * Live-stream control button whose label, background and flags follow the connection state kept by
 * ControlButtonBase.
 */
package output

import android.content.Context
import com.bravaren.manycam.R
import output.ConnectionState.Connected
import output.ConnectionState.Connecting
import output.ConnectionState.None
import app.output.OutputType

class BroadcastButton(context: Context) : ControlButtonBase() {
    private val broadcastLabel = context.getString(R.string.broadcast_capital)

    override val id: Int
        get() = 1

    /**
     * Shows the fixed broadcast text while None or Connecting, and switches to the ticking elapsed
     * time only once Connected.
     */
    override val label: String
        get() = if (state != Connected) {
            broadcastLabel
        } else {
            elapsedText
        }

    override val mode: OutputType
        get() = OutputType.LiveStream

    /**
     * Blue only when idle; both Connecting and Connected use the red background.
     */
    override val backgroundRes: Int
        get() = if (state == None) {
            R.drawable.central_button_background_blue
        } else {
            R.drawable.central_button_background_red
        }

    override val isConnecting: Boolean
        get() = state == Connecting

    override val isConnected: Boolean
        get() = state == Connected

    override val iconRes: Int =
        R.drawable.ic_stream

    override val smallIconRes: Int =
        R.drawable.ic_broadcast_small
}
