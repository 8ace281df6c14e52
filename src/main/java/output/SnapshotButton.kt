/*
 * Photo-mode button whose every property is fixed: it never reports connecting or connected,
 * whatever state the inherited stream binding sets.
 */
package output

import android.content.Context
import com.bravaren.manycam.R
import app.output.OutputType

class SnapshotButton(context: Context) : ControlButtonBase() {
    private val snapshotLabel = context.getString(R.string.snapshot_capital)

    override val id: Int
        get() = 2

    /**
     * Unlike the other buttons, the label never shows elapsed time.
     */
    override val label: String
        get() = snapshotLabel

    override val mode: OutputType
        get() = OutputType.Photo

    override val iconRes: Int =
        R.drawable.ic_snapshot

    override val backgroundRes: Int =
        R.drawable.central_button_background_white

    override val smallIconRes: Int =
        0

    override val isConnecting: Boolean =
        false

    override val isConnected: Boolean =
        false
}
