/*
 * Shows and edits the signed-in user's profile: the first name, last name, email and user name
 * fields are filled from the activity-scoped ContactsViewModel's contact LiveData and written back
 * through its updateContact call. onCreateView wires every view and observer, and the
 * is_opened_from_settings argument decides whether the devices and logout buttons or the user name
 * field and its underline are shown. Save, refresh and logout each run an Rx call on the io
 * scheduler and cover the screen with the mask and progress bar until the result arrives on the
 * main thread. Each call keeps a Disposable, which onPause or onDestroyView disposes. Server
 * validation errors come back as per-field JSON arrays and are shown on the matching fields, and
 * an unconfirmed email raises the reused VerifyEmailDialog.
 */
package ui.settings

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.createViewModelLazy
import app.contacts.MyContact
import app.contacts.OperationResult
import app.logging.LoggerFacade
import app.media.FragmentHelper
import app.topbar.ChildAwareFragment
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.widgets.InputField
import contacts.VerifyEmailDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONException

class ProfileFragment : ChildAwareFragment() {
    private lateinit var mask: View
    private lateinit var progressBar: ProgressBar
    private lateinit var devicesButton: View
    private lateinit var firstNameField: InputField
    private lateinit var lastNameField: InputField
    private lateinit var emailField: InputField
    private lateinit var userNameField: InputField
    /**
     * Found or created under DeviceListFragment.getFragmentId() on every onCreateView, but added
     * as a child only when the devices button is clicked and no child is present.
     */
    private lateinit var deviceListFragment: DeviceListFragment
    private var logoutSub: Disposable? = null
    private var saveSub: Disposable? = null
    private var refreshSub: Disposable? = null
    /**
     * Read from the arguments on each onCreateView and false when there are none. True shows
     * devices and logout, hides the user name field, and lets a save go through with an empty user
     * name.
     */
    private var isOpenedFromSettings = false
    /**
     * Built from the activity's ViewModelStore and default factory, so the instance outlives this
     * fragment and is the one other users of that store see.
     */
    private val contactsViewModel by createViewModelLazy(
        ContactsViewModel::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelProviderFactory }
    )
    /**
     * Recomputed by bindProfile on each contact emission. saveProfile reads it to decide whether
     * an unchanged form reopens the verify dialog instead of saving.
     */
    private var emailNotConfirmed = true
    /**
     * One dialog instance is kept for the fragment's whole lifetime, which is why
     * showVerifyEmailDialog checks isAdded before showing it.
     */
    private val verifyEmailDialog = VerifyEmailDialog()
    // Set once the dialog has been shown for this opening of the profile's view.
    private var verifyEmailShown = false

    private fun getViewModel(): ContactsViewModel {
        return contactsViewModel
    }

    private fun showProgress() {
        mask.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
    }

    private fun onBackClicked(view: View?) {
        // Only the side effect of isBlocking is wanted here: it closes a child or this screen.
        isBlocking()
    }

    /**
     * Empty handler; registering it makes the root view clickable, so taps on empty areas are
     * consumed by it.
     */
    private fun onRootClicked(view: View?) {}

    private fun hideProgress() {
        mask.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    override fun isBlocking(): Boolean {
        // When handleBackPressed reports the press as handled, nothing more happens; otherwise
        // this fragment dismisses itself. Both paths return true.
        if (handleBackPressed()) {
            return true
        }
        dismiss()
        return true
    }

    private fun releaseFieldFocus() {
        emailField.releaseFocus()
        firstNameField.releaseFocus()
        lastNameField.releaseFocus()
        userNameField.releaseFocus()
    }

    private fun clearErrors() {
        emailField.setError(null)
        firstNameField.setError(null)
        lastNameField.setError(null)
        userNameField.setError(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 170 is the request code the verify-email dialog reports back with
        if (requestCode == 170) {
            emailField.requestEditFocus()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Receives the same bundle into which onSaveInstanceState wrote the device list fragment's
        // id.
        restoreChildren(savedInstanceState)
        // Reset for each new view, so a reopened profile can show the verify dialog once more.
        verifyEmailShown = false
        isOpenedFromSettings = arguments != null && requireArguments().getBoolean("is_opened_from_settings")
        val view = inflater.inflate(R.layout.profile_fragment, container, false)
        view.setOnClickListener { v: View -> onRootClicked(v) }
        val buttonBack = view.findViewById<ImageButton>(R.id.button_back)
        buttonBack.setOnClickListener { v: View -> onBackClicked(v) }
        mask = view.findViewById(R.id.mask)
        progressBar = view.findViewById(R.id.progress_bar)
        devicesButton = view.findViewById<View>(R.id.devices_button).also {
            it.setOnClickListener { v: View -> onDevicesClicked(v) }
            if (isOpenedFromSettings) it.visibility = View.VISIBLE else it.visibility = View.GONE
        }
        val logoutButton = view.findViewById<TextView>(R.id.logout_button).also {
            it.setOnClickListener { v: View -> onLogoutClicked(v) }
            if (isOpenedFromSettings) it.visibility = View.VISIBLE else it.visibility = View.GONE
        }
        firstNameField = InputField(
            requireActivity(),
            view.findViewById(R.id.my_first_name),
            R.string.fld_title_your_first_name
        )
        lastNameField = InputField(
            requireActivity(),
            view.findViewById(R.id.my_last_name),
            R.string.fld_title_your_last_name
        )
        emailField = InputField(
            requireActivity(),
            view.findViewById(R.id.my_email),
            R.string.fld_title_email_address
        )
        emailField.holder.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        userNameField = InputField(
            requireActivity(),
            view.findViewById(R.id.my_user_name),
            R.string.fld_title_your_user_name
        )
        userNameField.setVisibility(if (isOpenedFromSettings) View.GONE else View.VISIBLE)
        // The user name field's action button becomes the refresh control, although the field
        // itself is hidden when opened from settings.
        val refreshButton = userNameField.holder.actionButton
        refreshButton.visibility = View.VISIBLE
        refreshButton.setImageResource(R.drawable.ic_refresh)
        refreshButton.setOnClickListener { v: View -> onRefreshClicked(v) }
        val usernameUnderLine = view.findViewById<View>(R.id.my_user_name_underline)
        usernameUnderLine.visibility = if (isOpenedFromSettings) View.GONE else View.VISIBLE
        val btnSave = view.findViewById<View>(R.id.button_done)
        btnSave.setOnClickListener { v: View -> onDoneClicked(v) }
        deviceListFragment = FragmentHelper.findOrCreate(
            DeviceListFragment.getFragmentId(), parentFragmentManager
        ) { DeviceListFragment() }
        // Both observers are tied to the view lifecycle, so they stop with onDestroyView and are
        // registered again for each new view.
        getViewModel().getLoggedIn().observe(viewLifecycleOwner) { status: Boolean ->
            onLoggedInChanged(status)
        }
        getViewModel().getContacts().observe(viewLifecycleOwner) { contact: MyContact? ->
            bindProfile(contact)
        }
        return view
    }

    private fun onDevicesClicked(view: View?) {
        showDeviceList()
    }

    private fun showDeviceList() {
        // Keeps repeated taps from stacking a second device list.
        if (!hasChild()) {
            addChild(deviceListFragment)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only logout is cancelled on pause; save and refresh run on until onDestroyView. Progress
        // and field errors are cleared so a resumed screen starts without them.
        if (logoutSub != null) {
            logoutSub!!.dispose()
        }
        hideProgress()
        clearErrors()
    }

    override fun onDestroyView() {
        saveSub?.dispose()
        refreshSub?.dispose()
        super.onDestroyView()
    }

    private fun onLogoutClicked(view: View?) {
        logout()
    }

    private fun logout() {
        showProgress()
        // Progress is hidden on both outcomes. Leaving the screen after logout is driven by the
        // logged-in observer, not by onLogoutSuccess.
        logoutSub = getViewModel().logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLogoutSuccess() }) { err: Throwable -> onLogoutError(err) }
    }

    private fun onLogoutSuccess() {
        hideProgress()
    }

    private fun onLogoutError(err: Throwable) {
        hideProgress()
        showToast(err.localizedMessage)
    }

    private fun onLoggedInChanged(loggedIn: Boolean?) {
        // Only a false value acts, and dismissAll closes the profile together with its children.
        if (!loggedIn!!) {
            dismissAll()
        }
    }

    override fun getScreenName(): String = FRAGMENT_ID_KEY

    private fun onRefreshClicked(view: View?) {
        refreshProfile()
    }

    private fun handleLoadError(err: Throwable) {
        LoggerFacade.error("ProfileFragment", err)
        showToast(err.localizedMessage)
        hideProgress()
    }

    private fun bindProfile(contact: MyContact?) {
        firstNameField.setTextCompact(contact?.firstName)
        lastNameField.setTextCompact(contact?.lastName)
        emailField.setTextCompact(contact?.email)
        userNameField.setTextCompact(contact?.userName)
        // The verify dialog is shown on the first contact emission of each opening whose email is
        // unconfirmed and non-empty; a null contact clears the flag.
        emailNotConfirmed =
            contact != null && contact.isEmailUnconfirmed && !TextUtils.isEmpty(contact.email)
        if (emailNotConfirmed && !verifyEmailShown) {
            verifyEmailShown = true
            showVerifyEmailDialog()
        }
    }

    private fun showVerifyEmailDialog() {
        verifyEmailDialog.setTargetFragment(this, 170)
        // The dialog instance is reused for the fragment's lifetime, so it is shown only when not
        // already added, avoiding a second show of the same fragment. Its transaction is committed,
        // not run at once: a reopened profile gets its contact while the fragment manager is
        // still adding it.
        if (!verifyEmailDialog.isAdded) {
            verifyEmailDialog.show(
                parentFragmentManager,
                "VerifyEmailDialog"
            )
        }
    }

    private fun onDoneClicked(view: View?) {
        saveProfile()
    }

    private fun saveProfile() {
        releaseFieldFocus()
        var error = false
        // Each value is trimmed of leading and trailing characters up to and including the space,
        // so ASCII control characters go too.
        val firstName = firstNameField.getText().trim { it <= ' ' }.toString()
        val lastName = lastNameField.getText().trim { it <= ' ' }.toString()
        val email = emailField.getText().trim { it <= ' ' }.toString()
        val userName = userNameField.getText().trim { it <= ' ' }.toString()
        // Checks run in the order email, names, user name, and only the first failing field
        // expands. For example, an invalid email with both names empty marks both fields, but only
        // the email field expands.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.err_invalid_email))
            emailField.expand()
            error = true
        }
        if (firstName.isEmpty() && lastName.isEmpty()) {
            firstNameField.setError(getString(R.string.err_first_and_last_name_empty))
            if (!error) {
                firstNameField.expand()
            }
            error = true
        }
        // An empty user name returns at once, even when earlier checks also failed. When opened
        // from settings, the field is hidden and an empty value passes.
        if (userName.isEmpty()) {
            if (!isOpenedFromSettings) {
                userNameField.setError(getString(R.string.err_user_name_empty))
                if (!error) {
                    userNameField.expand()
                }
                return
            }
        }
        if (error) {
            return
        }
        // With an unconfirmed email and unchanged first name, last name, email and user name,
        // saving is replaced by showing the verify dialog again.
        if (emailNotConfirmed && isNotChanged) {
            showVerifyEmailDialog()
            return
        }
        showProgress()
        // Trimmed values go out in the order email, first name, last name, user name. The result
        // reaches handleSaveResult on the main thread before progress is hidden.
        saveSub = getViewModel().updateContact(email, firstName, lastName, userName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result: OperationResult -> onSaveSuccess(result) })
            { err: Throwable -> onSaveError(err) }
    }

    private fun onSaveSuccess(result: OperationResult) {
        handleSaveResult(result)
        hideProgress()
    }

    private fun onSaveError(err: Throwable) {
        LoggerFacade.error("ProfileFragment", err)
        showToast(err.localizedMessage)
        hideProgress()
    }

    private fun handleSaveResult(res: OperationResult) {
        try {
            // A successful result leaves the fields untouched; fields are rebound only by the
            // contacts observer.
            if (!res.isSuccess()) {
                if (res.isError() && res.hasData()) {
                    val dataMap = res.data
                    if (dataMap.containsKey("message")) {
                        showToast(dataMap["message"]!!.toString())
                    }
                    // Only the first field with an error, in the order email, first name, last
                    // name, is expanded. With email and last_name keys, foundName starts true from
                    // foundEmail, so the last name gets its error but stays collapsed.
                    var foundEmail = false
                    if (dataMap.containsKey("email")) {
                        val failures: JSONArray? = dataMap["email"] as JSONArray?
                        if (failures != null) {
                            // Only the first message of each array is shown. An empty array makes
                            // getString(0) throw a JSONException, which the catch below logs, and
                            // the fields after it are skipped.
                            emailField.setError(failures.getString(0))
                        }
                        emailField.expand()
                        foundEmail = true
                    }
                    var foundName = foundEmail
                    if (dataMap.containsKey("first_name")) {
                        val failures: JSONArray? = dataMap["first_name"] as JSONArray?
                        if (failures != null) {
                            firstNameField.setError(failures.getString(0))
                        }
                        if (!foundEmail) {
                            firstNameField.expand()
                        }
                        foundName = true
                    }
                    if (dataMap.containsKey("last_name")) {
                        val failures: JSONArray? = dataMap["last_name"] as JSONArray?
                        if (failures != null) {
                            lastNameField.setError(failures.getString(0))
                        }
                        if (!foundName) {
                            lastNameField.expand()
                        }
                    }
                } else {
                    // Covers results that are not flagged as errors or carry no data; the message
                    // is resolved from the result against the app resources.
                    showToast(getString(R.string.err_failed_to_add_contact, res.result.getMessage(resources)))
                }
            }
        } catch (ex: JSONException) {
            LoggerFacade.error("ProfileFragment", ex)
        }
    }

    private fun refreshProfile() {
        showProgress()
        refreshSub = getViewModel().refreshContacts()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result: OperationResult -> onRefreshSuccess(result) })
            { err: Throwable -> handleLoadError(err) }
    }

    private fun onRefreshSuccess(result: OperationResult) {
        hideProgress()
        // The refreshed contact is not bound here. Only a server message is shown, and the fields
        // change through the contacts observer.
        if (result.isError() && result.hasData()) {
            val dataMap = result.data
            if (dataMap.containsKey("message")) {
                showToast(dataMap["message"]!!.toString())
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A fragment id of 0 means the device list has not been placed in a container, so nothing
        // is saved for it.
        if (deviceListFragment.id != 0) {
            outState.putInt(DeviceListFragment.getFragmentId(), deviceListFragment.id)
        }
    }

    /**
     * Compares the trimmed current text with the view model's latest contact. It is false when no
     * contact has been emitted yet, so a form without a loaded contact always counts as changed.
     */
    private val isNotChanged: Boolean
        private get() {
            val firstName = firstNameField.getText().trim { it <= ' ' }.toString()
            val lastName = lastNameField.getText().trim { it <= ' ' }.toString()
            val email = emailField.getText().trim { it <= ' ' }.toString()
            val userName = userNameField.getText().trim { it <= ' ' }.toString()
            val contact = getViewModel().getContacts().value
            return contact != null && contact.firstName == firstName && contact.lastName == lastName && contact.email == email &&
                contact.userName == userName
        }

    companion object {
        private const val FRAGMENT_ID_KEY = "profile_fragment_id"

        /**
         * Exposes the same key that getScreenName returns, so callers can identify this screen
         * without the private constant.
         */
        val FRAGMENT_ID: String
            get() = FRAGMENT_ID_KEY
    }
}
