/*
 * Shows the output settings screen: onViewCreated binds the layout, hands the activity-scoped view
 * model to the binding and wires the click listeners. The back button moves up the navigation
 * stack through navigateBack, and the resolution button navigates to the resolution selection
 * destination.
 */
package com.bravaren.manycam.ui.activity.start.settings

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import a7.OutputSettingsBinding
import b9.NavActions
import com.bravaren.manycam.R
import t2.NavControllerProvider
import w8.OutputSettingsViewModel

class OutputSettingsFragment : Fragment(R.layout.output_settings_fragment) {
    /**
     * View model shared with the host activity.
     */
    private val viewModel by activityViewModels<OutputSettingsViewModel>()

    private fun onBackClick(v: View) {
        navigateBack()
    }

    /**
     * Public, so code holding this fragment can trigger the same navigateUp that the back button
     * uses.
     */
    fun navigateBack() {
        NavControllerProvider.findNavController(this).navigateUp()
    }

    private fun onResolutionClick(v: View) {
        NavActions.navigateById(
            NavControllerProvider.findNavController(this),
            R.id.open_resolution_selection_fragment
        )
    }

    private fun onBackgroundClick(v: View) {
    }

    private fun onContentClick(v: View) {
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        val viewBinding = OutputSettingsBinding.bind(v)

        // The binding reads from the instance the activity holds, so fragments of that activity
        // share this state.
        viewBinding.viewModel = viewModel

        viewBinding.root.setOnClickListener { onContentClick(it) }
        viewBinding.backButton.setOnClickListener { onBackClick(it) }
        viewBinding.resolutionButton.setOnClickListener { onResolutionClick(it) }

        v.setOnClickListener { onBackgroundClick(it) }
    }
}
