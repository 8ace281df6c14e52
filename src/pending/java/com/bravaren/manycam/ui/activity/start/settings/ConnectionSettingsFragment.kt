/*
 * Shows two settings switches and keeps each one in step with a flag held in the activity-scoped
 * ConnectionViewModel. Toggling a switch writes its value into the view model. Each value the
 * LiveData emits is pushed back onto its switch while the view lifecycle is active. The view model
 * comes from activityViewModels, so other fragments of the same activity read and write the same
 * flags.
 */
package com.bravaren.manycam.ui.activity.start.settings

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.bravaren.manycam.R
import viewmodel.ConnectionViewModel

class ConnectionSettingsFragment
    : Fragment(R.layout.connection_settings_fragment) {

    private val viewModel: ConnectionViewModel by activityViewModels()

    private fun onRequireConfirmChanged(button: CompoundButton, checked: Boolean) {
        viewModel.setRequireConfirm(checked)
    }

    private fun bindRequireConfirm(button: SwitchCompat, isChecked: Boolean) {
        // Assigning isChecked fires the checked-change listener only when the state actually
        // changes, so an observed value that differs from the switch is passed back to
        // setRequireConfirm.
        button.isChecked = isChecked
    }

    private fun onReceiveNotificationsChanged(button: CompoundButton, checked: Boolean) {
        viewModel.setReceiveNotifications(checked)
    }

    private fun bindReceiveNotifications(button: SwitchCompat, isChecked: Boolean) {
        button.isChecked = isChecked
    }

    private fun navigateBack() {
        findNavController().R()
    }

    private fun onBackClicked() {
        navigateBack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ImageButton>(R.id.button_back).setOnClickListener { onBackClicked() }
        // An empty listener still makes the root clickable, so taps on blank areas are consumed
        // here instead of reaching views beneath.
        view.setOnClickListener { }

        val requireConfirmSwitch: SwitchCompat = view.findViewById(R.id.require_confirm_requests)
        requireConfirmSwitch.setOnCheckedChangeListener(::onRequireConfirmChanged)
        viewModel.requireConfirm.observe(viewLifecycleOwner) {
            bindRequireConfirm(requireConfirmSwitch, it)
        }

        val receiveNotificationsSwitch: SwitchCompat =
            view.rootView.findViewById(R.id.receive_vc_notifications_in_bg)
        receiveNotificationsSwitch.setOnCheckedChangeListener(::onReceiveNotificationsChanged)
        viewModel.receiveNotifications.observe(viewLifecycleOwner) {
            bindReceiveNotifications(receiveNotificationsSwitch, it)
        }
    }
}
