/*
 * Shows a settings button and a start button and arranges them by orientation. The settings button
 * opens the settings screen. The start button either opens login selection, opens the contact
 * list, or first shows a beta notice dialog that leads to the contact list. The view model
 * supplies the login state, the notice flag and the orientation. The binding is created in
 * onViewCreated, and applyLayout does nothing until it exists.
 */
package com.bravaren.manycam.ui.activity.start.main

import databinding.LeftButtonsPaneBinding
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import navigation.NavActions
import com.bravaren.manycam.R
import viewmodel.LeftButtonsViewModel
import navhost.NavControllerProvider
import orientation.Orientation

class LeftButtonsPane : Fragment(R.layout.left_buttons_pane) {
    private val viewModel by activityViewModels<LeftButtonsViewModel>()
    /**
     * Null until onViewCreated binds the view, so applyLayout is a no-op before then.
     */
    private var binding: LeftButtonsPaneBinding? = null
    /**
     * Holds the beta notice dialog so onPause can dismiss it.
     */
    private var loginDialog: AlertDialog? = null
    /**
     * Pixel gap between the two buttons, read in onViewCreated; it is 0 before that.
     */
    private var buttonSpacing = 0

    /**
     * When the user is logged in, the stored flag decides between going straight to the contact
     * list and showing the notice first. The flag is stored as soon as the dialog is shown, not
     * when Continue is pressed.
     */
    private fun onStartClicked() {
        if (!viewModel.isLoggedIn()) {
            NavActions.navigate(NavControllerProvider.findNavController(this), R.id.open_login_selection_fragment_from_main)
        } else if (viewModel.wasBetaNotificationShown()) {
            openContactList()
        } else {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(getString(R.string.video_calls_beta_notification))
                .setPositiveButton(
                    getString(R.string.title_continue)
                ) { di: DialogInterface, i: Int ->
                    onBetaDialogContinue(
                        di,
                        i
                    )
                }
            loginDialog = builder.show()
            viewModel.setBetaNotificationShown(true)
        }
    }

    /**
     * This is the only route from the dialog to the contact list; the button index is ignored.
     */
    private fun onBetaDialogContinue(di: DialogInterface, i: Int) {
        openContactList()
    }

    private fun onSettingsClicked(view: View?) {
        NavActions.navigate(NavControllerProvider.findNavController(this), R.id.open_settings_fragment)
    }

    private fun onStartButtonClicked(view: View?) {
        onStartClicked()
    }

    /**
     * Cloning copies the layout's current constraints, so only the links changed here differ, and
     * applyTo writes the result back. In connect, 3 and 4 are the ConstraintSet TOP and BOTTOM
     * sides, 6 and 7 are START and END, and buttonSpacing is the margin.
     */
    private fun applyLayout(orientation: Orientation) {
        binding?.let {
            val layout = it.root as ConstraintLayout
            val constraints = ConstraintSet()
            constraints.clone(layout)
            if (orientation == Orientation.PORTRAIT) {
                constraints.H(it.settingsButton.id)
                constraints.H(it.startButton.id)
                // top of the start button to the bottom of the settings button
                constraints.connect(it.startButton.id, 3, it.settingsButton.id, 4, buttonSpacing)
            } else {
                constraints.I(it.settingsButton.id)
                constraints.I(it.startButton.id)
                // start of the start button to the end of the settings button
                constraints.connect(it.startButton.id, 6, it.settingsButton.id, 7, buttonSpacing)
            }
            constraints.applyTo(layout)
        }
    }

    private fun openContactList() {
        NavActions.navigate(NavControllerProvider.findNavController(this), R.id.open_contact_list_fragment)
    }

    /**
     * Re-applies the layout using whatever orientation the view model reports now.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLayout(viewModel.getOrientation())
    }

    /**
     * Keeps the notice dialog from staying on screen while the fragment is paused; the reference
     * is kept after the dismiss.
     */
    override fun onPause() {
        super.onPause()
        if (loginDialog != null && loginDialog!!.isShowing) {
            loginDialog!!.dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = LeftButtonsPaneBinding.bind(view)
        // A non-null local shadows the field for the rest of setup.
        val binding = binding ?: return
        binding.setViewModel(viewModel)
        // Read before applyLayout below so the first layout uses the real gap rather than 0.
        buttonSpacing = resources.getDimensionPixelSize(R.dimen.lb_button_spacing)
        binding.settingsButton.setOnClickListener { onSettingsClicked(it) }
        binding.startButton.setOnClickListener { onStartButtonClicked(it) }
        applyLayout(viewModel.getOrientation())
    }
}
