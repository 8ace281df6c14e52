/*
 * Shows two connection switches and keeps them in step with a view model shared at activity scope.
 * Each switch reads its state from LiveData observed with the view's lifecycle and sends user
 * changes back through a view model setter. Back navigation goes through isBlocking, which lets
 * nested children handle the press before the fragment dismisses itself.
 */
package ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import app.topbar.ChildAwareFragment
import com.bravaren.manycam.R

class ConnectionSettingsFragment : ChildAwareFragment() {

	/**
	 * Scoped to the host activity, so the instance outlives this fragment's view.
	 */
	private val viewModel : ConnectionSettingsViewModel by activityViewModels()

	companion object {
		val id : String get() = fragmentId

		private val fragmentId = "connection_settings_fragment_id"
	}

	override fun getScreenName(): String = fragmentId

	/**
	 * Always returns true: if handleBackPressed consumes the press nothing more happens, otherwise
	 * the fragment dismisses itself.
	 */
	override fun isBlocking(): Boolean {
		if (handleBackPressed()) {
			return true
		}
		dismiss()
		return true
	}

	private fun onRootClicked(view: View) {
		// Just capture
	}

	private fun handleBackClick(view: View) {
		isBlocking()
	}

	private fun handleRequireConfirmChanged(button : CompoundButton, newValue: Boolean) {
		viewModel.setRequireConfirmRequests(newValue)
	}

	private fun bindRequireConfirm(button : SwitchCompat, confirm: Boolean) {
		button.isChecked = confirm
	}

	private fun handleReceiveVcChanged(button : CompoundButton, newValue: Boolean) {
		viewModel.setReceiveVcNotifications(newValue)
	}

	private fun bindReceiveVcNotifications(button : SwitchCompat, vcNotifications: Boolean) {
		button.isChecked = vcNotifications
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		restoreChildren(savedInstanceState)

		val view = inflater.inflate(R.layout.connection_settings_fragment, container, false)

		view.findViewById<ImageButton>(R.id.button_back).setOnClickListener {
			handleBackClick(it)
		}

		// Setting a click listener makes the root clickable, so taps on empty areas are consumed
		// instead of reaching views behind this fragment.
		view.setOnClickListener {
			onRootClicked(it)
		}

		view.findViewById<SwitchCompat>(R.id.require_confirm_requests).apply {
			setOnCheckedChangeListener { buttonView, isChecked ->
				handleRequireConfirmChanged(buttonView, isChecked)
			}

			// Setting isChecked from here fires the change listener when the state differs, which
			// writes the same value back to the settings.
			viewModel.getRequireConfirmRequests().observe(viewLifecycleOwner) {
				bindRequireConfirm(this, it)
			}
		}

		view.findViewById<SwitchCompat>(R.id.receive_vc_notifications_in_bg).apply {
			setOnCheckedChangeListener { buttonView, isChecked ->
				handleReceiveVcChanged(buttonView, isChecked)
			}

			viewModel.getReceiveVcNotifications().observe(viewLifecycleOwner) {
				bindReceiveVcNotifications(this, it)
			}
		}

		return view
	}
}
