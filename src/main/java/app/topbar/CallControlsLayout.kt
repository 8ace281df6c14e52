/*
 * Positions and arranges a panel holding a settings button and a contacts view inside a
 * ConstraintLayout. In portrait, contacts is linked below settings and the root slides in
 * horizontally from the left. In landscape, contacts is linked after settings and the root slides
 * up from the bottom of the display. setOrientation rewires the constraints, then snaps the panel
 * fully shown or hidden according to a flag that collapse and expand only record. Callers drive
 * intermediate positions through applySlideProgress with values from 0 to 1.
 */
package app.topbar

import android.content.res.Resources
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.screen.Orientation
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ViewGroupUtils

class CallControlsLayout(private val root: ConstraintLayout, private var orientation: Orientation) {
    private var expanded: Boolean = true

    val settingsButton: View
    private val contactsView: View
    private val unreadCountView: TextView
    val contactsButton: View
    /**
     * Resolved through the resources getter, which only reads root, so this works even though the
     * getter is declared further down.
     */
    private val spacing = resources.getDimensionPixelSize(R.dimen.lb_button_spacing)
    private val dimension: Int
    private val margin: Int

    private val resources: Resources
        get() = root.resources

    init {
        settingsButton = root.findViewById(R.id.settings_button)
        contactsView = root.findViewById(R.id.contacts)
        unreadCountView = root.findViewById(R.id.unread_count)
        contactsButton = root.findViewById(R.id.contacts_button)
        // dimension (lb_button_dim) and margin (lb_panel_margin) are the two values
        // applySlideProgress uses to compute both ends of the slide.
        dimension = root.resources.getDimensionPixelOffset(R.dimen.lb_button_dim)
        margin = root.resources.getDimensionPixelSize(R.dimen.lb_panel_margin)
        ViewGroupUtils.sumVisibleSize(root, dimension, spacing)
    }

    fun setOrientation(newOrientation: Orientation) {
        this.orientation = newOrientation
        if (newOrientation == Orientation.PORTRAIT) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(root)
            // Cloning keeps every other constraint in root. Detaching both views from the
            // horizontal chain lets the new top-to-bottom link, with spacing as the gap, place
            // contacts under settings.
            constraintSet.removeFromHorizontalChain(settingsButton.id)
            constraintSet.removeFromHorizontalChain(contactsView.id)
            constraintSet.connect(
                contactsView.id, ConstraintSet.TOP,
                settingsButton.id, ConstraintSet.BOTTOM, spacing
            )
            constraintSet.applyTo(root)
        } else {
            val constraintSet = ConstraintSet()
            constraintSet.clone(root)
            // Mirror of the portrait branch: both views leave the vertical chain, and contacts
            // starts after settings' end edge, spacing apart.
            constraintSet.removeFromVerticalChain(settingsButton.id)
            constraintSet.removeFromVerticalChain(contactsView.id)
            constraintSet.connect(
                contactsView.id, ConstraintSet.START,
                settingsButton.id, ConstraintSet.END, spacing
            )
            constraintSet.applyTo(root)
        }
        // Snaps to an end position for the new axis; without it, root would keep coordinates
        // computed for the old orientation.
        applySlideProgress(if (expanded) 1f else 0f)
    }

    fun applySlideProgress(progress: Float) {
        val positionX: Float
        val positionY: Float
        // Portrait slides along x. With margin 16 and dimension 48, progress 1 gives x = 16, and
        // progress 0 gives 16 - 64 = -48, one button width past the left edge.
        if (orientation === Orientation.PORTRAIT) {
            positionY = margin.toFloat()
            positionX = margin - (dimension + margin) * (1f - progress)
        } else if (orientation === Orientation.LANDSCAPE) {
            positionX = margin.toFloat()
            // Landscape slides along y from the display bottom. With height 1920, margin 16 and
            // dimension 48, progress 1 gives 1856, and progress 0 gives 1920, just below the
            // screen.
            positionY = (resources.displayMetrics.heightPixels
                    - (margin + dimension) * progress)
        } else {
            // Any other orientation value pins root at the origin.
            positionX = 0f
            positionY = 0f
        }
        root.x = positionX
        root.y = positionY
    }

    fun setUnreadCount(num: Int) {
        // A count of 0 or less hides the badge, but the text below is still updated for that
        // count.
        unreadCountView.visibility = if (num > 0) View.VISIBLE else View.GONE
        unreadCountView.text = resources.getString(R.string.num_placeholder, num)
    }

    fun setContactsVisible(visible: Boolean) {
        contactsView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun collapse() {
        // Only records the state. root does not move until setOrientation runs or a caller applies
        // a progress itself.
        expanded = false
    }

    fun expand() {
        expanded = true
    }
}
