/*
 * Shows the flash-light and remote-control buttons from view-model state and moves their pane with
 * the screen orientation. The init block finds the pane and both buttons inside parentLayout,
 * reads the size, spacing and margin dimensions, and gets a StartViewModel from the owner, which
 * must also be a ViewModelStoreOwner or the cast fails. Each flash or remote change updates its
 * button and then recomputes the pane's visibility. setOrientation rebuilds the parent and pane
 * constraints and reapplies the slide from the collapsed flag.
 */
package app.topbar

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.LifecycleOwner
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.activity.start.FlashState
import com.bravaren.manycam.ui.controls.ViewGroupUtils
import app.screen.Orientation

// Controls the top buttons pane holding the flash-light and remote-control
// buttons: their visibility, their placement for the screen orientation and
// the pane's slide in and out.
class TopButtonsController(
  owner: LifecycleOwner,
  private val parentLayout: ConstraintLayout,
  private var orientation: Orientation
) {
  private val buttonsPane: ConstraintLayout
  private val flashButton: ImageView
  val remoteButton: ImageView
  private val buttonSize: Int
  private val buttonSpacing: Int
  private val panelMargin: Int
  private val paneViewModel: StartViewModel
  /**
   * Remembered so that setOrientation can restore the slide position; setting it does not move the
   * pane.
   */
  private var collapsed: Boolean = false

  init {
    buttonsPane = parentLayout.findViewById(R.id.top_buttons_pane)
    flashButton = buttonsPane.findViewById(R.id.flash_light_button)
    remoteButton = buttonsPane.findViewById(R.id.remote_control_button)
    val resources = parentLayout.resources
    buttonSize = resources.getDimensionPixelOffset(R.dimen.lb_button_dim)
    buttonSpacing = resources.getDimensionPixelSize(R.dimen.lb_button_spacing)
    panelMargin = resources.getDimensionPixelSize(R.dimen.lb_panel_margin)
    ViewGroupUtils.sumVisibleSize(parentLayout, buttonSize, buttonSpacing)

    // Scoped to the owner's view-model store, so controllers that share this owner share one
    // StartViewModel instance.
    paneViewModel = ViewModelProvider(owner as ViewModelStoreOwner).get(StartViewModel::class.java)

    paneViewModel.getFlashState().observe(owner) { applyFlashState(it) }
    paneViewModel.getRemoteControlVisible().observe(owner) { applyRemoteVisibility(it) }

    // The click handler changes no view directly; the icon is set only by applyFlashState.
    flashButton.setOnClickListener {
      paneViewModel.toggleFlash()
    }
  }

  private fun applyFlashState(state: FlashState) {
    when (state) {
      FlashState.Hide -> flashButton.visibility = View.GONE
      FlashState.On -> {
        flashButton.visibility = View.VISIBLE
        flashButton.setImageResource(R.drawable.ic_flash_on)
      }
      FlashState.Off -> {
        flashButton.visibility = View.VISIBLE
        flashButton.setImageResource(R.drawable.ic_flash_off)
      }
      else -> {}
    }
    // Runs after every state, including unhandled ones, so the pane hides once neither button is
    // visible.
    updatePaneVisibility()
  }

  private fun applyRemoteVisibility(visible: Boolean) {
    remoteButton.visibility = if (visible) View.VISIBLE else View.GONE
    updatePaneVisibility()
  }

  private fun updatePaneVisibility() {
    buttonsPane.visibility =
      if (flashButton.visibility == View.VISIBLE || remoteButton.visibility == View.VISIBLE) {
        View.VISIBLE
      } else {
        View.GONE
      }
  }

  // Screen-space bounds of the remote-control button.
  fun getRemoteButtonBounds(): Rect {
    val location = IntArray(2)
    remoteButton.getLocationOnScreen(location)
    // Width and height are zero until the button has been laid out, which gives an empty rectangle
    // at its screen position.
    return Rect(
      location[0],
      location[1],
      location[0] + remoteButton.width,
      location[1] + remoteButton.height
    )
  }

  fun setOrientation(newOrientation: Orientation) {
    orientation = newOrientation
    val mainConstraints = ConstraintSet()
    mainConstraints.clone(parentLayout)
    val paneConstraints = ConstraintSet()
    paneConstraints.clone(buttonsPane)

    when (orientation) {
      Orientation.PORTRAIT -> {
        // Pane pinned to the parent's end; buttons in a row, remote after flash.
        mainConstraints.connect(buttonsPane.id, 7, 0, 7)
        // Clearing the anchor that the other orientation sets leaves the pane pinned on one side
        // only.
        mainConstraints.clear(buttonsPane.id, 4)
        paneConstraints.removeFromVerticalChain(remoteButton.id)
        paneConstraints.removeFromVerticalChain(flashButton.id)
        // The remote button's start follows the flash button's end, with buttonSpacing between
        // them.
        paneConstraints.connect(remoteButton.id, 6, flashButton.id, 7, buttonSpacing)
      }
      Orientation.LANDSCAPE -> {
        // Pane pinned to the parent's bottom; buttons in a column, flash below
        // remote.
        mainConstraints.connect(buttonsPane.id, 4, 0, 4)
        mainConstraints.clear(buttonsPane.id, 7)
        paneConstraints.removeFromHorizontalChain(remoteButton.id)
        paneConstraints.removeFromHorizontalChain(flashButton.id)
        paneConstraints.connect(flashButton.id, 3, remoteButton.id, 4, buttonSpacing)
      }
      else -> {}
    }

    // The parent's constraints are applied before the pane's, and then the slide margins are
    // recomputed for the new axis.
    mainConstraints.applyTo(parentLayout)
    paneConstraints.applyTo(buttonsPane)
    applySlide(if (collapsed) 0f else 1f)
  }

  fun refresh() {
    // Only forwards to the view model; any change that results reaches the buttons through the
    // observers set up in init.
    paneViewModel.observeActiveSource()
  }

  /**
   * Maps a fraction to a single margin on the current axis: the top margin in portrait, the start
   * margin in landscape, with the other margin set to 0. Example with panelMargin 16 and
   * buttonSize 48: f=1 gives 16, f=0.5 gives 16 - 64*0.5 = -16, and f=0 gives -48.
   */
  fun applySlide(f: Float) {
    // f=1: pane at its resting margin. f=0: pane moved out by its button size
    // plus the margin.
    when (orientation) {
      Orientation.PORTRAIT -> {
        val lp = buttonsPane.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginStart = 0
        lp.topMargin = (panelMargin - (panelMargin + buttonSize) * (1f - f)).toInt()
        buttonsPane.layoutParams = lp
      }
      Orientation.LANDSCAPE -> {
        val lp = buttonsPane.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginStart = (panelMargin - (panelMargin + buttonSize) * (1f - f)).toInt()
        lp.topMargin = 0
        buttonsPane.layoutParams = lp
      }
      else -> {}
    }
  }

  /**
   * Only records the state for the next setOrientation; the margins themselves are changed by
   * applySlide.
   */
  fun markCollapsed() {
    collapsed = true
  }

  fun markExpanded() {
    collapsed = false
  }
}
