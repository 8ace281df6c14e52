/*
 * Shows the sources settings screen: onViewCreated binds the layout to the activity-scoped view
 * model and wires the back button to navigateBack, which moves up the navigation stack.
 */
package com.bravaren.manycam.ui.activity.start.settings

import a7.SourcesSettingsBinding
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import t2.NavControllerProvider
import w8.SourcesSettingsViewModel

class SourcesSettingsFragment : Fragment(R.layout.sources_settings_fragment) {
    private fun onBackClick(v: View) {
        navigateBack()
    }

    fun navigateBack() {
        NavControllerProvider.findNavController(this).navigateUp()
    }

    private fun onContentClick(v: View) {
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        // View model shared with the host activity.
        val viewModel by activityViewModels<SourcesSettingsViewModel>()
        val viewBinding = SourcesSettingsBinding.bind(v)

        // The delegate resolves the view model on this first read, getting the instance the
        // activity holds.
        viewBinding.viewModel = viewModel
        viewBinding.root.setOnClickListener { onContentClick(it) }
        viewBinding.backButton.setOnClickListener { onBackClick(it) }
    }
}
