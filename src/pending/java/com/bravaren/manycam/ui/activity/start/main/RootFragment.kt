/*
 * Hosts the main preview screen: it relays touch events from the preview controller to the hosting
 * activity's video layer listener and the two activity-scoped view models, and opens the settings,
 * login and licence screens through the navigation controller. onViewCreated reads pixel
 * dimensions, binds the layout, subscribes to view model data and sets up activityListener and
 * remoteControlMenu. previewListener is attached in onResume and detached in onPause, so it only
 * runs after those fields exist. Zoom changes and configuration changes both move the left, right
 * and top button panes by rewriting the layout's ConstraintSet.
 */
package com.bravaren.manycam.ui.activity.start.main

import android.content.res.Configuration
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.activity.start.MainActivity
import common.BoxPosition
import common.FlingDirection
import common.FlingQuadrant
import common.NavActions
import databinding.RootFragmentLayoutBinding
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import layer.PreviewBox
import layer.PreviewEventListener
import layer.PreviewState
import layer.VideoLayerEventListener
import remote.ConnectionViewModel
import remote.RemoteControlMenu
import viewmodel.MainViewModel

class RootFragment : Fragment(R.layout.root_fragment_layout) {

    private val mainViewModel: MainViewModel by activityViewModels()
    private val previewViewModel: ConnectionViewModel by activityViewModels()
    private lateinit var binding: RootFragmentLayoutBinding
    private lateinit var activityListener: VideoLayerEventListener
    private lateinit var remoteControlMenu: RemoteControlMenu
    /**
     * Pixel sizes read from dimension resources in onViewCreated. buttonOffset is the button size
     * plus panelMargin, and tapSliderAdjustment shifts the horizontal guideline.
     */
    private var buttonOffset = 0
    private var panelMargin = 0
    private var tapSliderAdjustment = 0

    /**
     * Forwards preview events mostly unchanged to activityListener. Activation, tap and fling
     * events also involve navigation or the view models.
     */
    private val previewListener = object : PreviewEventListener {
        override fun onPreviewTouched() {
            activityListener.onPreviewTouched()
        }

        override fun onBoxSelected(previewBox: PreviewBox): Boolean = activityListener.onBoxSelected(previewBox)

        override fun onBoxMoved(newPosition: BoxPosition) = activityListener.onBoxMoved(newPosition)
        override fun onPreviewReleased() = activityListener.onPreviewReleased()
        override fun onStateChanged(state: PreviewState) = activityListener.onStateChanged(state)
        override fun onBoxChanged(box: PreviewBox) = activityListener.onBoxChanged(box)
        override fun onBoxActivated(previewBox: PreviewBox): Boolean {
            val result = activityListener.onBoxActivated(previewBox)
            // A result of 2 asks for the licence purchase dialog
            if (result == 2) {
                NavActions.navigate(this@RootFragment.findNavController(), R.id.action_show_purchase_licence_dialog)
            }
            // Any positive result counts as handled, so a result of 2 both opens the licence
            // dialog and returns true, while zero or a negative value returns false.
            return result > 0
        }

        override fun onTap(tapPosition: PointF, texPosition: PointF): Boolean {
            // Tries three handlers in a fixed order and stops at the first that returns true: the
            // activity, then the connection view model, then the main view model, whose answer is
            // returned as the result.
            return if (activityListener.consumeTap()) {
                true
            } else if (this@RootFragment.previewViewModel.handleTap()) {
                true
            } else {
                mainViewModel.onTap(tapPosition, texPosition)
            }
        }

        override fun onZoom(f: Float) {
            mainViewModel.onZoom(f)
        }

        override fun onFling(flingDirection: FlingDirection, flingQuadrant: FlingQuadrant) {
            // Only a downward fling that starts in a top quadrant does anything. The activity is
            // told that settings are opening before navigation starts, and every other direction
            // or quadrant is ignored.
            if (flingQuadrant.isTop()) {
                when (flingDirection) {
                    FlingDirection.DOWN -> {
                        activityListener.onSettingsOpening()
                        NavActions.navigate(this@RootFragment.findNavController(), R.id.open_settings_fragment)
                    }
                    else -> {
                    }
                }
            }
        }

        override fun onDraw() {
            activityListener.onDraw()
        }
    }

    override fun onPause() {
        super.onPause()
        // Detaching the listener stops the preview controller from calling into this fragment
        // while it is paused.
        mainViewModel.previewController.setEventListener(null)
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.previewController.setEventListener(previewListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These are read before the observers below are registered because the zoom observer's
        // margin calculation depends on them.
        panelMargin = resources.getDimensionPixelOffset(R.dimen.lb_panel_margin)
        buttonOffset = resources.getDimensionPixelOffset(R.dimen.lb_button_dim) + panelMargin
        tapSliderAdjustment = resources.getDimensionPixelOffset(R.dimen.tap_control_slider_adjustment)

        binding = RootFragmentLayoutBinding.bind(view)

        mainViewModel.showLogin.observe(viewLifecycleOwner) {
            // After navigating, the view model is told the login screen was shown. Nothing happens
            // when the value is false.
            if (it) {
                NavActions.navigate(this@RootFragment.findNavController(), R.id.open_login_selection_fragment_from_main)
                mainViewModel.onLoginShown()
            }
        }
        mainViewModel.zoom.observe(viewLifecycleOwner) { updateConstraintsForScale(it) }
        mainViewModel.guidelinePosition.observe(viewLifecycleOwner) {
            binding.overlay.verticalGuideline.setGuidelineBegin(it.x.roundToInt())
            // When the tap control is visible, the horizontal guideline moves down by
            // tapSliderAdjustment, for example y 300.4 with an adjustment of 40 gives 340. The
            // vertical guideline always uses the rounded x.
            val offset = if (mainViewModel.isTapControlVisible()) tapSliderAdjustment else 0
            binding.overlay.horizontalGuideline.setGuidelineBegin(it.y.roundToInt() + offset)
        }

        // The cast assumes the fragment is hosted by MainActivity; any other host throws a
        // ClassCastException here.
        activityListener = (activity as MainActivity).VIDEO_LAYER_EVENT_LISTENER
        // The menu receives only a weak reference to the root layout, which must be a
        // ConstraintLayout for this cast to succeed.
        remoteControlMenu = RemoteControlMenu(WeakReference(binding.root as ConstraintLayout), previewViewModel, viewLifecycleOwner)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // This relies on binding and remoteControlMenu, which are set in onViewCreated, so it must
        // not run before the view exists.
        super.onConfigurationChanged(newConfig)
        updateButtonConstraints()
        previewViewModel.onConfigurationChanged()
        remoteControlMenu.updateLayout()
    }

    /**
     * Gives panelMargin at zoom 1 and shrinks linearly as zoom drops. With panelMargin 16 and
     * buttonOffset 64, zoom 0.75 gives 0 and zoom 0.5 gives -16.
     */
    private fun computeScaledMargin(newZoom: Float) = panelMargin - ((1 - newZoom) * buttonOffset).roundToInt()

    private fun updateConstraintsForScale(newZoom: Float) {
        val buttonMargin = computeScaledMargin(newZoom)

        // Cloning the current layout keeps every other constraint. Only the pane edges that face
        // the screen edge get the new margin.
        val constraints = ConstraintSet()
        constraints.clone(binding.mainLayout)

        // In portrait the panes push in from the start, end and top edges. In landscape the same
        // panes are anchored to the bottom, top and start edges instead.
        if (mainViewModel.orientation.isPortrait()) {
            constraints.connect(R.id.left_buttons_pane, ConstraintSet.START, binding.mainLayout.id, ConstraintSet.START, buttonMargin)
            constraints.connect(R.id.right_buttons_pane, ConstraintSet.END, binding.mainLayout.id, ConstraintSet.END, buttonMargin)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, buttonMargin)
        } else {
            constraints.connect(R.id.left_buttons_pane, ConstraintSet.BOTTOM, binding.mainLayout.id, ConstraintSet.BOTTOM, buttonMargin)
            constraints.connect(R.id.right_buttons_pane, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, buttonMargin)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.START, binding.mainLayout.id, ConstraintSet.START, buttonMargin)
        }

        constraints.applyTo(binding.mainLayout)
    }

    private fun updateButtonConstraints() {
        // With no zoom recorded yet, a zoom of 1 is assumed, so the margin equals panelMargin.
        val buttonMargin = computeScaledMargin(mainViewModel.currentZoom ?: 1f)
        val constraints = ConstraintSet()
        constraints.clone(binding.mainLayout)



        if (mainViewModel.orientation.isPortrait()) {
            // Each pane's edge from the other orientation is cleared first so it does not remain
            // linked to the parent alongside the new anchors. The top pane is stretched across the
            // full width with zero start and end margins.
            constraints.clear(R.id.left_buttons_pane, ConstraintSet.BOTTOM)
            constraints.connect(R.id.left_buttons_pane, ConstraintSet.START, binding.mainLayout.id, ConstraintSet.START, buttonMargin)
            constraints.connect(R.id.left_buttons_pane, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, panelMargin)

            constraints.clear(R.id.right_buttons_pane, ConstraintSet.START)
            constraints.connect(R.id.right_buttons_pane, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, panelMargin)
            constraints.connect(R.id.right_buttons_pane, ConstraintSet.END, binding.mainLayout.id, ConstraintSet.END, buttonMargin)


            constraints.clear(R.id.top_buttons_pane, ConstraintSet.BOTTOM)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.START, binding.mainLayout.id, ConstraintSet.START, 0)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.END, binding.mainLayout.id, ConstraintSet.END, 0)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, buttonMargin)

        } else {
            // In landscape the left pane sits at the bottom, the right pane at the top, and the
            // top pane spans the full height on the start side, using the scaled margin only on
            // the edge that faces the screen.
            constraints.clear(R.id.left_buttons_pane, ConstraintSet.TOP)
            constraints.connect(R.id.left_buttons_pane, ConstraintSet.START, binding.mainLayout.id, ConstraintSet.START, panelMargin)
            constraints.connect(R.id.left_buttons_pane, ConstraintSet.BOTTOM, binding.mainLayout.id, ConstraintSet.BOTTOM, buttonMargin)

            constraints.clear(R.id.right_buttons_pane, ConstraintSet.END)
            constraints.connect(R.id.right_buttons_pane, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, buttonMargin)
            constraints.connect(R.id.right_buttons_pane, ConstraintSet.START, binding.mainLayout.id, ConstraintSet.START, panelMargin)

            constraints.clear(R.id.top_buttons_pane, ConstraintSet.END)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, 0)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.BOTTOM, binding.mainLayout.id, ConstraintSet.BOTTOM, 0)
            constraints.connect(R.id.top_buttons_pane, ConstraintSet.START, binding.mainLayout.id, ConstraintSet.START, buttonMargin)

            // The remote control menu is only reattached in the landscape branch; portrait leaves
            // its constraints as they are.
            constraints.clear(R.id.remote_control_menu, ConstraintSet.START)
            constraints.clear(R.id.remote_control_menu, ConstraintSet.END)
            //Set the top and bottom of the remote control menu to the top and bottom of the parent
            constraints.connect(R.id.remote_control_menu, ConstraintSet.TOP, binding.mainLayout.id, ConstraintSet.TOP, panelMargin)
            constraints.connect(R.id.remote_control_menu, ConstraintSet.BOTTOM, binding.mainLayout.id, ConstraintSet.BOTTOM, panelMargin)
            //Set the start of the remote control menu to the end of the top buttons pane
            constraints.connect(R.id.remote_control_menu, ConstraintSet.START, R.id.top_buttons_pane, ConstraintSet.END, 0)
        }

        // Applying the set replaces the layout's constraints for every view in the cloned set,
        // including those left unchanged.
        constraints.applyTo(binding.mainLayout)
    }
}
