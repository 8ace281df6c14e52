/*
 * A settings screen whose content is driven by data binding. The layout is inflated with the
 * activity-scoped SettingsToggleViewModel bound to it, and the fragment itself only wires the back
 * button and back handling. isBlocking lets handleBackPressed act first, otherwise dismisses the
 * screen, and returns true either way.
 */
package ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import app.topbar.ChildAwareFragment
import app.ui.binding.SourcesSettingsFragmentBinding

class SourcesSettingsFragment: ChildAwareFragment() {

    companion object {
        private const val FRAGMENT_ID = "sources_settings_fragment_id"

        fun getFragmentId(): String {
            return FRAGMENT_ID
        }
    }

    override fun isBlocking(): Boolean {
        if (handleBackPressed()) {
            return true
        }
        dismiss()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        restoreChildren(savedInstanceState)
        // Obtained through activityViewModels, so this instance is shared with the activity and
        // with any other fragment that uses the same scope.
        val viewModel: SettingsToggleViewModel by activityViewModels()
        val binding = SourcesSettingsFragmentBinding.inflate(inflater)
        binding.setViewModel(viewModel)
        // The empty listener makes the root clickable, so taps on blank areas stop here instead of
        // reaching views behind this screen.
        binding.root.setOnClickListener {
            // Intentionally blank
        }
        binding.backButton.setOnClickListener {
            isBlocking()
        }
        return binding.root
    }

    override fun getScreenName(): String {
        return FRAGMENT_ID
    }
}
