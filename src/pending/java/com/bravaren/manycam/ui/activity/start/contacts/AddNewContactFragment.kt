/*
 * Runs the screen for adding an existing contact or inviting someone by e-mail, with a second tab
 * choosing between the two modes and a collapsible list of pending requests. Typing in the
 * identifier field re-checks it on every change, which enables the submit button and decides
 * whether a name is required. Submitting and deleting both go through the shared activity-scoped
 * DeviceListViewModel. Each call raises a loading mask until its result or error handler clears
 * it. The view model also pushes the pending-request count, cursor and list visibility plus the
 * connection state, which this fragment only renders.
 */
package com.bravaren.manycam.ui.activity.start.contacts

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import api.ApiResult
import api.ConnectionState
import dialogs.ConfirmDeleteDialog
import java.util.Objects
import java.util.regex.Pattern
import common.DeviceListViewModel
import common.TextFormatter
import t2.d_2

class AddNewContactFragment : Fragment(R.layout.add_contact_fragment_layout) {

    /**
     * Activity-scoped, so the pending-request data and its expanded or collapsed state are shared
     * with other fragments of the same activity.
     */
    private val viewModel: DeviceListViewModel by activityViewModels()
    private var isLoading = false
    /**
     * Holds the handle of the latest submit or delete call so onPause can dispose it; each new
     * call overwrites the previous handle.
     */
    private var loadDisposable: r9.b_2? = null
    /**
     * Both colour arrays are loaded in onViewCreated and indexed by contact id through
     * TextFormatter.pickColor when list rows are bound.
     */
    private lateinit var mBackgroundColors: IntArray
    private lateinit var mTextColors: IntArray
    private lateinit var mHeaderText: TextView
    private lateinit var mTabLayout: TabLayout
    private lateinit var mContactIdentifierField: InputField
    private lateinit var mNameField: InputField
    private lateinit var mNameFieldDivider: View
    private lateinit var mPendingRequestsView: View
    private lateinit var mPendingRequestListTitle: TextView
    private lateinit var mMainButtonText: TextView
    private lateinit var mAddContactButton: ActionButton
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mMask: View
    private lateinit var mPendingRequestList: RecyclerView
    private lateinit var mListAdapter: PendingRequestAdapter
    private lateinit var mConfirmDeleteDialog: ConfirmDeleteDialog

    /**
     * Resetting the loading state here keeps the mask and progress bar from staying up after a
     * paused in-flight submit or delete.
     */
    override fun onPause() {
        super.onPause()
        clearFields()
        setLoading(false)
        loadDisposable?.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mBackgroundColors = resources.getIntArray(R.array.contact_background_colors)
        mTextColors = resources.getIntArray(R.array.contact_text_colors)
        view.findViewById<View>(R.id.button_back).setOnClickListener { onBackClicked(it) }
        view.setOnClickListener { onRootClicked(it) }
        mAddContactButton = ActionButton(view.findViewById<ViewGroup>(R.id.send_request_button))
        mAddContactButton.setOnClickListener { onSubmitClicked(it) }
        mAddContactButton.setButtonEnabled(false)
        mMainButtonText = view.findViewById(R.id.send_request_button_text)
        mTabLayout = view.findViewById(R.id.tab_layout)
        // Tab ids, not positions, drive onTabChanged: id 0 is the add-existing mode and id 1 is
        // the invite mode.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.title_existing).setId(0))
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.title_invite).setId(1))
        mHeaderText = view.findViewById(R.id.header_text)
        mContactIdentifierField = InputField(requireActivity(), view.findViewById(R.id.contact_identifier), R.string.fld_title_email_address)
        mContactIdentifierField.getInputView().getEditText().setInputType(32)
        // The watcher refers to mNameField and mNameFieldDivider, which are assigned further down,
        // so it must not run before onViewCreated has finished.
        mContactIdentifierField.getInputView().getEditText().addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                validateInput(charSequence)
                if (mTabLayout.getSelectedTabPosition() == 0) {
                    val containsText = charSequence.toString().contains("@")
                    mNameField.setNameRequired(containsText)
                    mNameFieldDivider.setVisibility(if (!containsText) 8 else 0)
                    return
                }
                mNameField.setNameRequired(true)
                mNameFieldDivider.setVisibility(0)
            }
        })
        mNameField = InputField(requireActivity(), view.findViewById(R.id.contact_name), R.string.fld_title_contact_name)
        mNameFieldDivider = view.findViewById(R.id.contact_name_divider)
        mProgressBar = view.findViewById(R.id.progress_bar)
        mMask = view.findViewById(R.id.mask)
        mMask.setOnClickListener { onMaskClicked(it) }
        mPendingRequestsView = view.findViewById(R.id.pending_requests)
        mPendingRequestListTitle = view.findViewById(R.id.pending_requests_list_title)
        mPendingRequestListTitle.setOnClickListener { onPendingHeaderClicked(it) }
        view.findViewById<View>(R.id.expand_pending_requests).setOnClickListener { onExpandClicked(it) }
        mListAdapter = PendingRequestAdapter()
        mPendingRequestList = view.findViewById<View>(R.id.recycler_view) as RecyclerView
        mPendingRequestList.adapter = mListAdapter
        mPendingRequestList.layoutManager = LinearLayoutManager(null, 1, false)
        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                onTabChanged(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })
        // onTabChanged is called directly as well, so the button text and hint get set even when
        // selectTab does not deliver onTabSelected for the first tab.
        val tabAt = mTabLayout.getTabAt(0)
        if (tabAt != null) {
            mTabLayout.selectTab(tabAt)
            onTabChanged(tabAt)
        }
        mConfirmDeleteDialog = ConfirmDeleteDialog()
        // Each view-model stream is passed the view lifecycle owner rather than the fragment,
        // which ties these callbacks to the view's lifetime.
        viewModel.pendingCount().i(getViewLifecycleOwner(), { count -> this.onPendingCountChanged(count) })
        viewModel.pendingCursor().i(getViewLifecycleOwner(), { cursor -> this.onPendingCursorChanged(cursor) })
        viewModel.pendingListVisible().i(getViewLifecycleOwner(), { visible -> this.setPendingListVisible(visible) })
        viewModel.connectionState().i(getViewLifecycleOwner(), { connectionState -> this.onConnectionStateChanged(connectionState) })
    }

    private fun closeFragment() {
        d_2.a(this).R()
    }

    /**
     * The mask and progress bar are switched together, and the mask's click handler is empty, so
     * while loading the mask takes taps without acting on them.
     */
    private fun setLoading(z: Boolean) {
        isLoading = z
        mProgressBar.setVisibility(if (z) 0 else 8)
        mMask.setVisibility(if (!z) 8 else 0)
    }

    /**
     * On success both fields are emptied and the screen closes. A failure shows a toast only if
     * its data carries a "message" key, and any other failure is silent. The caller clears loading
     * in every case.
     */
    private fun handleResult(apiResult: ApiResult) {
        if (apiResult.isSuccess) {
            mNameField.setText("")
            mContactIdentifierField.setText("")
            closeFragment()
        } else if (apiResult.isFailure && apiResult.hasData && apiResult.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(apiResult.getData().get("message")).toString())
        }
    }

    private fun submitContact() {
        // Position 1 is the invite tab. There the identifier must be a valid e-mail address, while
        // on the other tab any non-blank text is accepted here.
        val path = if (mTabLayout.getSelectedTabPosition() == 1) true else false
        // Trimming drops every leading and trailing character up to and including a space, which
        // covers control characters as well as blanks.
        val trim = mNameField.getText().toString().trim { it <= ' ' }
        val trim2 = mContactIdentifierField.getText().toString().trim { it <= ' ' }
        val username: String?
        val matches: Boolean

        if (path) {
            if (!Patterns.EMAIL_ADDRESS.matcher(trim2).matches()) {
                mContactIdentifierField.setError(getString(R.string.err_invalid_email))
                mContactIdentifierField.requestFocus()
                return
            }
            // In invite mode the address has already passed the e-mail check, so it is always sent
            // as an e-mail with the name.
            matches = true
            username = if (path) trim2 else null
        } else if (trim2.length == 0) {
            mContactIdentifierField.setError(getString(R.string.err_invalid_email))
            mContactIdentifierField.requestFocus()
            return
        } else {
            matches = Patterns.EMAIL_ADDRESS.matcher(trim2).matches()
            username = if (matches) trim2 else null
        }
        // The trimmed values were read above, so clearing the fields now cannot change what is
        // submitted.
        clearFields()
        setLoading(true)
        // An e-mail identifier is sent together with the name; anything else is sent on its own.
        loadDisposable = viewModel.submit(if (matches) trim else null, username, if (matches) null else trim2).i(q9.b_2.c()).l({ result -> this.onSubmitResult(result) }, { error -> this.onSubmitError(error) })
    }

    /**
     * The id passed in comes from the view holder of the row whose delete button was tapped.
     */
    private fun deleteContact(i: Int) {
        setLoading(true)
        loadDisposable = viewModel.deleteContact(i).i(q9.b_2.c()).l({ result -> this.onDeleteContactResult(result) }, { th -> this.onDeleteContactError(th) })
    }

    private fun onPendingCursorChanged(cursor: Cursor) {
        mListAdapter.swapCursor(cursor)
    }

    private fun onSubmitResult(apiResult: ApiResult) {
        handleResult(apiResult)
        setLoading(false)
    }

    private fun onSubmitError(th: Throwable) {
        showToast(th.localizedMessage)
        setLoading(false)
    }

    /**
     * Unlike handleResult, success leaves the screen open here, since only the pending list is
     * expected to change.
     */
    private fun onDeleteContactResult(apiResult: ApiResult) {
        if (apiResult.isFailure && apiResult.getData().containsKey("message")) {
            showToast(Objects.requireNonNull(apiResult.getData().get("message")).toString())
        }
        setLoading(false)
    }

    private fun onDeleteContactError(th: Throwable) {
        showToast(th.localizedMessage)
        setLoading(false)
    }

    private fun onBackClicked(view: View) {
        closeFragment()
    }

    private fun onRootClicked(view: View) {
        clearFields()
    }

    private fun onSubmitClicked(view: View) {
        submitContact()
    }

    private fun onMaskClicked(view: View) {
    }

    private fun onPendingHeaderClicked(view: View) {
        // Both the header and the expand button toggle the same view-model flag, and the list
        // follows that flag through setPendingListVisible.
        viewModel.togglePendingRequests()
    }

    private fun onExpandClicked(view: View) {
        viewModel.togglePendingRequests()
    }

    private fun showConfirmDeleteDialog(i: Int) {
        // A single dialog instance is reused. The isAdded check stops a second show while it is
        // open, and the confirm listener is replaced each time so it deletes the id tapped last.
        if (!mConfirmDeleteDialog.isAdded) {
            mConfirmDeleteDialog.setOnConfirmListener({ deleteContact(i) })
            mConfirmDeleteDialog.show(getParentFragmentManager(), "ConfirmDeleteDialog")
        }
    }

    private fun onConnectionStateChanged(connectionState: ConnectionState) {
        // The header reads as the add-contact title only for the Connected state; every other
        // state shows the connecting text.
        mHeaderText.setText(if (connectionState == ConnectionState.Connected) R.string.frg_title_add_new_contact else R.string.socket_connection_status_connecting)
    }

    private fun onPendingCountChanged(i: Int) {
        // The pending section is shown only when the count is above zero, and its title embeds the
        // count, for example 3 gives the pending-requests string formatted with 3.
        mPendingRequestsView.setVisibility(if (i > 0) 0 else 8)
        mPendingRequestListTitle.setText(getString(R.string.title_pending_requests, i))
    }

    private fun setPendingListVisible(z: Boolean) {
        mPendingRequestList.setVisibility(if (z) 0 else 8)
    }

    private fun onTabChanged(tab: TabLayout.Tab) {
        // Besides relabelling the button and swapping the hint, each tab change clears both fields
        // and drops focus, so input typed in one mode is not carried into the other.
        mMainButtonText.setText(if (tab.getId() == 0) R.string.add_contact else R.string.invite_contact)
        val id = tab.getId()
        var z = true
        if (id != 1) {
            z = false
        }
        mContactIdentifierField.setHint(if (z) R.string.fld_title_email_address else R.string.fld_title_for_add_existing)
        mContactIdentifierField.setTextSilently(mContactIdentifierField.getText())
        mContactIdentifierField.clear()
        mContactIdentifierField.clearFocus()
        mNameField.setText("")
        mNameField.clear()
    }

    private fun showToast(str: String?) {
        ToastHelper.show(context, str)
    }

    /**
     * Tab 0 accepts either an e-mail address or the name#1234 form, while the invite tab accepts
     * only an e-mail address. The button starts disabled and changes only through this check.
     */
    private fun validateInput(charSequence: CharSequence) {
        val matches = Patterns.EMAIL_ADDRESS.matcher(charSequence).matches()
        if (mTabLayout.getSelectedTabPosition() == 0) {
            mAddContactButton.setButtonEnabled(matches || discriminatorPattern.matcher(charSequence).matches())
        } else {
            mAddContactButton.setButtonEnabled(matches)
        }
    }

    private fun clearFields() {
        mContactIdentifierField.clear()
        mNameField.clear()
    }

    /**
     * Renders the pending requests straight from the view model's cursor, reading the contact id
     * from column 0 and the display name from column 1.
     */
    private inner class PendingRequestAdapter internal constructor() : RecyclerView.Adapter<PendingRequestViewHolder>() {
        private var cursor: Cursor? = null

        override fun getItemCount(): Int {
            // With no cursor yet the list is empty, which also keeps onBindViewHolder from running
            // against a null cursor.
            return if (cursor != null) cursor!!.getCount() else 0
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PendingRequestViewHolder {
            return PendingRequestViewHolder(LayoutInflater.from(activity).inflate(R.layout.add_contact_pending_request_item, viewGroup, false))
        }

        override fun onBindViewHolder(pendingRequestViewHolder: PendingRequestViewHolder, i: Int) {
            // A row whose position cannot be reached is left with whatever a recycled holder last
            // showed.
            if (cursor!!.moveToPosition(i)) {
                val i2 = cursor!!.getInt(0)
                val string = cursor!!.getString(1)
                pendingRequestViewHolder.contactId = i2
                pendingRequestViewHolder.nameView.setText(string)
                // Both colours are picked by contact id, not row position, and the initials come
                // from TextFormatter.formatName applied to the name.
                pendingRequestViewHolder.defaultPhotoView.setBackgroundColor(TextFormatter.pickColor(mBackgroundColors, i2))
                pendingRequestViewHolder.defaultPhotoView.setTextColor(TextFormatter.pickColor(mTextColors, i2))
                pendingRequestViewHolder.defaultPhotoView.setText(TextFormatter.formatName(string))
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun swapCursor(cursor: Cursor) {
            this.cursor = cursor
            notifyDataSetChanged()
        }
    }

    private inner class PendingRequestViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        val defaultPhotoView: TextView
        val nameView: TextView
        /**
         * Rewritten on every bind, so a recycled holder always deletes the contact it currently
         * shows.
         */
        var contactId: Int = 0

        init {
            this.nameView = view.findViewById<View>(R.id.pending_request_contact_name) as TextView
            this.defaultPhotoView = view.findViewById<View>(R.id.default_photo_text) as TextView
            view.findViewById<View>(R.id.delete_request_button).setOnClickListener { onDeleteClicked(it) }
        }

        private fun onDeleteClicked(view: View) {
            showConfirmDeleteDialog(contactId)
        }
    }

    companion object {
        // Matches identifiers of the form "name#1234".
        private val discriminatorPattern = Pattern.compile(".+#\\d{4}")
    }
}
