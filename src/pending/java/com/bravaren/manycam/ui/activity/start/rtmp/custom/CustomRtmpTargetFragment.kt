/*
 * A form for a custom RTMP target: name, server URL, stream key and an optional username and
 * password, all kept in a view model shared with the host activity. onViewCreated wraps the
 * layout's views in field helpers and hooks each view-model value to a handler that writes it into
 * its field. The main button either adds a new target or saves the edits and starts streaming,
 * depending on the add-mode value. Tapping the small header opens an edit panel with save and
 * delete; tapping the background, saving or pausing closes it. Every lateinit field is set in
 * onViewCreated, so the handlers and onPause depend on it having run.
 */
package com.bravaren.manycam.ui.activity.start.rtmp.custom

import databinding.CustomRtmpTargetBinding
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.ScrollView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import navigation.NavControllerProvider
import rtmp.CustomRtmpViewModel
import rtmp.PasswordField
import rtmp.RtmpHeader
import rtmp.StreamKeySelector
import logging.Logger

class CustomRtmpTargetFragment : Fragment(R.layout.custom_rtmp_target_fragment) {

    companion object {
        private val TAG: String = CustomRtmpTargetFragment::class.java.simpleName
    }

    /**
     * Scoped to the host activity, so the target chosen here and the state saved in onPause
     * outlive this fragment's view.
     */
    private val viewModel: CustomRtmpViewModel by activityViewModels()

    private lateinit var binding: CustomRtmpTargetBinding
    private lateinit var header: RtmpHeader
    private lateinit var mainButton: ActionButton
    private lateinit var serverNameSelector: InputField
    private lateinit var serverUrlSelector: InputField
    private lateinit var serverKeySelector: StreamKeySelector
    private lateinit var userNameSelector: InputField
    private lateinit var accessDataBlock: View
    private lateinit var passwordSelector: PasswordField
    private lateinit var accessRequiredSwitch: SwitchCompat
    /**
     * Kept only so onPause can dismiss a confirmation that is still open; each delete tap replaces
     * it.
     */
    private var deleteDialog: AlertDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Null when there are no arguments or no "target" key; the view model receives that null
        // as is.
        viewModel.setTarget(arguments?.getString("target"))

        binding = CustomRtmpTargetBinding.bind(view)

        // Background taps close the edit panel; child views with their own click listeners take
        // their taps before this one.
        view.setOnClickListener { onCancelClicked(it) }
        binding.editPanel
            .findViewById<View>(R.id.save_button)
            .setOnClickListener { onSaveClicked(it) }
        binding.editPanel
            .findViewById<View>(R.id.delete_button)
            .setOnClickListener { showDeleteConfirmation(view, it) }
        val smallHeader = view.findViewById<CardView>(R.id.rtmp_header_small)
        header = RtmpHeader(
            root = smallHeader,
            onBack = ::onBackClicked,
            onAdd = ::onSmallHeaderClicked
        )
        header.setBackVisible(true)
        mainButton = ActionButton(view.findViewById(R.id.start_stream_button))
        mainButton.setOnClickListener(::onStartStreamClicked)
        serverNameSelector = InputField(
            activity = requireActivity(),
            root = view.findViewById(R.id.server_name),
            label = R.string.server_name
        )
        // Each view-model value is handed, with the view lifecycle owner, to a handler that writes
        // it into the matching field, with null becoming an empty string.
        this.viewModel.serverName().i(viewLifecycleOwner, ::onServerNameChanged)
        serverUrlSelector = InputField(
            activity = requireActivity(),
            root = view.findViewById(R.id.server_url),
            label = R.string.server_url
        )
        this.viewModel.serverUrl().i(viewLifecycleOwner, ::onServerUrlChanged)
        serverKeySelector = StreamKeySelector(
            activity = requireActivity(),
            root = view.findViewById(R.id.server_key),
            label = R.string.server_key
        )
        this.viewModel.serverKey().i(viewLifecycleOwner, ::onServerKeyChanged)
        accessDataBlock = view.findViewById(R.id.user_access_block)
        userNameSelector = InputField(
            activity = requireActivity(),
            root = view.findViewById(R.id.username_field),
            label = R.string.username
        )
        this.viewModel.userName().i(viewLifecycleOwner, ::onUserNameChanged)
        passwordSelector = PasswordField(
            activity = requireActivity(),
            root = view.findViewById(R.id.password_field),
            label = R.string.hint_password_2
        )
        this.viewModel.password().i(viewLifecycleOwner, ::onPasswordChanged)
        // A user toggle only changes what is shown; the view-model value comes in the other way
        // through updateAccessRequired.
        accessRequiredSwitch = view
            .findViewById<SwitchCompat>(R.id.access_required_switcher)
            .apply { setOnCheckedChangeListener(::onAccessRequiredChanged) }
        this.viewModel.accessRequired().i(viewLifecycleOwner, ::updateAccessRequired)
        val sv = view.findViewById<ScrollView>(R.id.stream_setup)
        // Added on attach and removed on detach, so the tree observer does not keep this listener,
        // and the views it captures, after the ScrollView leaves the window.
        val scrollListener = ViewTreeObserver.OnScrollChangedListener {
            updateHeaderElevation(sv, view, smallHeader)
        }
        sv.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
            }
        })

        this.viewModel.title().i(viewLifecycleOwner, ::onHeaderTitleChanged)
        this.viewModel.addMode().i(viewLifecycleOwner, ::onAddModeChanged)
    }

    /**
     * The new state is not sent to the view model here; it goes there on save, add or pause.
     */
    private fun onAccessRequiredChanged(button: CompoundButton, checked: Boolean) {
        accessDataBlock.visibility = if (checked) View.VISIBLE else View.GONE
    }

    /**
     * Visibility is set here as well, because setting isChecked to its current value does not call
     * the change listener.
     */
    private fun updateAccessRequired(enabled: Boolean) {
        accessRequiredSwitch.isChecked = enabled
        accessDataBlock.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * At scrollY 0 the card is flat; any other offset gives 5dp, which on a density of 2.0 is 10
     * pixels.
     */
    private fun updateHeaderElevation(sv: ScrollView, root: View, smallHeader: CardView) {
        smallHeader.cardElevation = TypedValue
            .applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                if (sv.scrollY == 0) 0F else 5F,
                root.resources.displayMetrics
            )
    }

    /**
     * Quantity 1 picks the singular wording; cancel has no listener and only closes the dialog.
     */
    private fun showDeleteConfirmation(root: View, view: View) {
        deleteDialog =
            AlertDialog.Builder(requireContext()).setMessage(root.resources.getQuantityString(R.plurals.are_you_sure_delete_rtmp, 1))
                .setPositiveButton(R.string.delete, ::onDeleteConfirmed).setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * The panel is hidden before popping so it is not left open if this fragment is shown again.
     */
    private fun onDeleteConfirmed(dialog: DialogInterface, id: Int) {
        viewModel.deleteTarget()
        binding.editPanel.visibility = View.GONE
        navigateBack()
    }

    private fun onBackClicked(view: View) {
        navigateBack()
    }

    private fun onSmallHeaderClicked(view: View) {
        binding.editPanel.visibility = View.VISIBLE
    }

    /**
     * Add mode stays on this screen after adding; edit mode saves, starts streaming and leaves. An
     * exception from any of those three steps is logged and shown, and by then saveSettings may
     * already have updated the target.
     */
    private fun onStartStreamClicked(view: View) {
        // When no add-mode value is present the tap is handled as an add.
        val isAddMode = viewModel.addMode().f() ?: true
        if (isAddMode) {
            if (validateInputs()) {
                addTarget()
            }
        } else {
            if (!validateInputs()) return
            try {
                saveSettings()
                viewModel.startStreaming()
                navigateBack()
            } catch (e: Exception) {
                Logger.error(TAG, "Failed to start rtmp stream", e)
                showError(R.string.failed_start_rtmp_stream)
            }
        }
    }

    private fun onServerNameChanged(name: String?) {
        serverNameSelector.setValue(name ?: "")
    }

    private fun onServerUrlChanged(url: String?) {
        serverUrlSelector.setValue(url ?: "")
    }

    private fun onServerKeyChanged(key: String?) {
        serverKeySelector.setValue(key ?: "")
    }

    private fun onHeaderTitleChanged(title: String?) {
        header.setTitle(title)
    }

    private fun onAddModeChanged(isAdd: Boolean) {
        if (isAdd) {
            showAddMode()
        } else {
            showEditMode()
        }
    }

    /**
     * Add mode hides the header's edit control and labels the main button "add".
     */
    private fun showAddMode() {
        header.setEditVisible(false)
        mainButton.setText(R.string.add)
        serverKeySelector.setAddMode()
    }

    private fun showEditMode() {
        header.setEditVisible(true)
        mainButton.setText(R.string.start_stream)
        serverKeySelector.setEditMode()
    }

    /**
     * The dialog has only a message and no buttons.
     */
    private fun showError(@StringRes message: Int) {
        AlertDialog.Builder(requireContext()).setMessage(message).show()
    }

    /**
     * When the access switch is off, username and password are passed as null rather than the
     * typed values.
     */
    private fun saveSettings() {
        val name = serverNameSelector.value()
        val url = serverUrlSelector.value()
        val key = serverKeySelector.value()
        val accessRequired = accessRequiredSwitch.isChecked
        val userName =
            if (accessRequired) userNameSelector.value()
            else null
        val password =
            if (accessRequired) passwordSelector.value()
            else null
        viewModel.updateTarget(name, url, key, userName, password)
    }

    /**
     * Checks name, then URL, then key, and stops at the first empty one, so only one error shows
     * at a time; null and "" both count as empty. Username and password are not checked even when
     * access is required.
     */
    private fun validateInputs(): Boolean {
        if (TextUtils.isEmpty(serverNameSelector.value())) {
            showError(R.string.err_server_name_empty)
            return false
        }
        if (TextUtils.isEmpty(serverUrlSelector.value())) {
            showError(R.string.err_server_url_empty)
            return false
        }
        if (TextUtils.isEmpty(serverKeySelector.value())) {
            showError(R.string.err_stream_key_empty)
            return false
        }
        return true
    }

    /**
     * Only drops focus from the five fields; their text stays.
     */
    private fun clearInputs() {
        serverNameSelector.clearFocus()
        serverUrlSelector.clearFocus()
        serverKeySelector.clearFocus()
        userNameSelector.clearFocus()
        passwordSelector.clearFocus()
    }

    private fun navigateBack() {
        NavControllerProvider.find(this)
            .popBackStack()
    }

    /**
     * Builds the same values as saveSettings but creates a new target and leaves navigation to the
     * caller.
     */
    private fun addTarget() {
        val name = serverNameSelector.value()
        val url = serverUrlSelector.value()
        val key = serverKeySelector.value()
        val accessRequired = accessRequiredSwitch.isChecked
        val userName =
            if (accessRequired) userNameSelector.value()
            else null
        val password =
            if (accessRequired) passwordSelector.value()
            else null
        viewModel.addTarget(name, url, key, userName, password)
    }

    override fun onPause() {
        super.onPause()
        // Whatever is typed is handed to the view model on every pause; the username and password
        // go along even when the access switch is off, unlike in saveSettings and addTarget.
        this.viewModel.saveState(
            serverName = serverNameSelector.value(),
            url = serverUrlSelector.value(),
            name = serverKeySelector.value(),
            userNameRequired = accessRequiredSwitch.isChecked,
            userName = userNameSelector.value(),
            password = passwordSelector.value()
        )
        // Leaving with the panel hidden and any delete dialog dismissed means a return starts from
        // the plain form, and no dialog stays tied to the paused screen.
        clearInputs()
        binding.editPanel.visibility = View.GONE
        deleteDialog?.dismiss()
    }

    private fun onCancelClicked(view: View) {
        clearInputs()
        binding.editPanel.visibility = View.GONE
    }

    /**
     * The panel closes before validation, so a failed check shows its error with the panel already
     * closed. On success the edit-mode look is applied here even if the screen was in add mode;
     * the view model's add-mode value is not changed.
     */
    private fun onSaveClicked(v: View) {
        clearInputs()
        binding.editPanel.visibility = View.GONE
        if (validateInputs()) {
            saveSettings()
            showEditMode()
        }
    }

    /**
     * A null username is shown as an empty field.
     */
    private fun onUserNameChanged(name: String?) {
        userNameSelector.setValue(name ?: "")
    }

    private fun onPasswordChanged(password: String?) {
        passwordSelector.setValue(password ?: "")
    }
}
