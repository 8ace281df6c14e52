package com.bravaren.manycam.ui.activity.start.settings

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController

import navigation.NavActions

import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.InputField

import api.ApiResult
import api.AccountInfo

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import org.json.JSONArray
import org.json.JSONException

import account.AccountViewModel
import account.VerifyEmailDialog

import logging.Logger

/**
 * Profile screen that fills its fields from the shared AccountViewModel and checks edits locally
 * before sending them. It also starts logout and resends the verification email; each request
 * shows a progress mask and reports back through toasts or errors on single fields.
 */
class ProfileFragment: Fragment(R.layout.profile_fragment) {

    /**
     * InputField wrappers are created in onViewCreated, and because they are lateinit, any method
     * that reaches them before that call throws.
     */
    private lateinit var mEmailField: InputField
    private lateinit var mFirstNameField: InputField
    private lateinit var mLastNameField: InputField
    private lateinit var mUserNameField: InputField
    private lateinit var mDevicesButton: View

    /**
     * showProgress makes the mask and the progress bar visible together, and hideProgress hides
     * them together.
     */
    private lateinit var mMask: View
    private lateinit var mProgressBar: ProgressBar

    /**
     * The logout subscription is disposed in onPause, while the save and resend subscriptions are
     * disposed in onDestroyView.
     */
    private var mLogoutDisposable: Disposable? = null
    private var mSaveDisposable: Disposable? = null
    private var mResendDisposable: Disposable? = null
    /**
     * When true, the logout and devices buttons are shown, the user name underline is hidden, user
     * name editing is locked, and saveProfile skips its empty-user-name check.
     */
    private var mShowLogout = false
    /**
     * The view model is scoped to the activity, so the logged-in flag and account info are shared
     * with other fragments of that activity.
     */
    private val mViewModel: AccountViewModel by activityViewModels()

    /**
     * The flag starts true, so if the first observed account info is null, updateFields still
     * shows the verify dialog.
     */
    private var mEmailUnverified = true
    /**
     * The same dialog instance is reused on every call, and showVerifyEmailDialog checks isAdded
     * so it is never shown twice at once.
     */
    private val mVerifyEmailDialog = VerifyEmailDialog()

    /**
     * Runs for every value the account info LiveData emits. A null value leaves the fields and the
     * flag unchanged, and the dialog can still appear. For example, if verification is required
     * but the email is "", the flag becomes false and no dialog opens.
     */
    private fun updateFields(info: AccountInfo?) {
        if (info != null) {
            mFirstNameField.setText(info.getFirstName())
            mLastNameField.setText(info.getLastName())
            mEmailField.setText(info.getEmail())
            mUserNameField.setText(info.getUserName())

            // mEmailUnverified is true when the account still requires verification and has a
            // non-empty email, so the verify dialog should be offered.
            mEmailUnverified = info.requiresEmailVerification() && !TextUtils.isEmpty(info.getEmail())
        }

        if (mEmailUnverified) {
            showVerifyEmailDialog()
        }
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        // When the arguments or the key are missing, the default is false, which means an editable
        // user name and no logout button.
        mShowLogout = arguments?.getBoolean("show_logout", false) ?: false

        // Consume clicks so they don't reach the views underneath
        view.setOnClickListener(this::onRootClick)
        view.findViewById<ImageButton>(R.id.button_back).setOnClickListener(this::onBackClick)
        mMask = view.findViewById(R.id.mask)
        mProgressBar = view.findViewById(R.id.progress_bar)

        mDevicesButton = view.findViewById(R.id.devices_button)
        mDevicesButton.setOnClickListener(this::onDevicesClick)
        mDevicesButton.visibility = if (mShowLogout) View.VISIBLE else View.GONE

        val buttonLogout = view.findViewById<TextView>(R.id.logout_button)
        buttonLogout.setOnClickListener(this::onLogoutClick)
        buttonLogout.visibility = if (mShowLogout) View.VISIBLE else View.GONE

        mFirstNameField = InputField(requireActivity(), view.findViewById(R.id.my_first_name), R.string.fld_title_your_first_name)
        mLastNameField = InputField(requireActivity(), view.findViewById(R.id.my_last_name), R.string.fld_title_your_last_name)
        mEmailField = InputField(requireActivity(), view.findViewById(R.id.my_email), R.string.fld_title_email_address)
        mEmailField.getViews().getEditText().inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        mUserNameField = InputField(requireActivity(), view.findViewById(R.id.my_user_name), R.string.fld_title_your_user_name)
        mUserNameField.setEditable(!mShowLogout)

        // The user name field's action button is used as the resend-verification control, and it
        // is made visible whatever mShowLogout is.
        val resendButton = mUserNameField.getViews().getActionButton()
        resendButton.visibility = View.VISIBLE
        resendButton.setImageResource(R.drawable.ic_refresh)
        resendButton.setOnClickListener(this::onResendClick)

        val userNameLine = view.findViewById<View>(R.id.my_user_name_underline)
        userNameLine.visibility = if (mShowLogout) View.GONE else View.VISIBLE

        val buttonDone = view.findViewById<View>(R.id.button_done)
        buttonDone.setOnClickListener(this::onDoneClick)

        // Both observers follow the view lifecycle, so they stop when the view is destroyed and
        // receive the current value again when a new view is created.
        getViewModel().getLoggedIn().observe(viewLifecycleOwner, this::onSessionChanged)
        getViewModel().getAccountInfo().observe(viewLifecycleOwner, this::updateFields)
    }

    /**
     * Cancels a pending logout, removes the mask, and calls setError(null) on all four fields, so
     * no error is still showing when the screen resumes.
     */
    override fun onPause() {
        super.onPause()

        mLogoutDisposable?.dispose()
        hideProgress()
        clearFields()
    }

    /**
     * Both subscriptions are disposed before super.onDestroyView, so their callbacks do not reach
     * the released views.
     */
    override fun onDestroyView() {
        mSaveDisposable?.dispose()
        mResendDisposable?.dispose()
        super.onDestroyView()
    }

    private fun onRootClick(view: View) { }

    private fun onBackClick(view: View) {
        findNavController().R()
    }

    private fun onDevicesClick(view: View) {
        navigateToDeviceList()
    }

    private fun onLogoutClick(view: View) {
        logout()
    }

    private fun onResendClick(view: View) {
        resendVerificationEmail()
    }

    private fun onDoneClick(view: View) {
        saveProfile()
    }

    /**
     * A false value, meaning no session, navigates through the nav controller's R; a true value
     * does nothing.
     */
    private fun onSessionChanged(session: Boolean) {
        if (!session) {
            findNavController().R()
        }
    }

    /**
     * Handles the save response. A cancelled result is ignored. Otherwise each key present among
     * message, email, first_name and last_name is applied, and focus goes to the first flagged
     * field in the order email, first name, last name. For example, errors under first_name and
     * last_name mark both fields but focus only first name. A JSONException, such as an empty
     * error array, is logged, and the keys after it are not processed.
     */
    private fun handleUpdateResult(result: ApiResult) {
        try {
            if (result.isCancelled()) {
                return
            }

            if (result.isResponded() && result.hasData()) {
                var focusTaken = false
                val data = result.getData()

                if (data.containsKey("message")) {
                    val message = data["message"]!!

                    showToast(message.toString())
                }

                if (data.containsKey("email")) {
                    // Only the first message in the array is shown, but focus moves to the email
                    // field even when the value is null.
                    val emailErrors = data["email"] as JSONArray?

                    if (emailErrors != null) {
                        mEmailField.setError(emailErrors.getString(0))
                    }

                    mEmailField.focus()
                    focusTaken = true
                }

                if (data.containsKey("first_name")) {
                    val firstErrors = data["first_name"] as JSONArray?

                    if (firstErrors != null) {
                        mFirstNameField.setError(firstErrors.getString(0))
                    }

                    if (!focusTaken) {
                        mFirstNameField.focus()
                        focusTaken = true
                    }
                }

                if (data.containsKey("last_name")) {
                    val lastErrors = data["last_name"] as JSONArray?

                    if (lastErrors != null) {
                        mLastNameField.setError(lastErrors.getString(0))
                    }

                    // focusTaken is not updated here because last name is the last field checked.
                    if (!focusTaken) {
                        mLastNameField.focus()
                    }
                }
            } else {
                // When there is no response or no data, the toast is built from the result's error
                // message.
                val message = getString(R.string.err_failed_to_add_contact, result.getError().getMessage(resources))

                showToast(message)
            }
        }
        catch (e: JSONException) {
            Logger.e(TAG, e)
        }
    }

    /**
     * The mask stays visible until onResendResult or onResendError hides it.
     */
    private fun resendVerificationEmail() {
        showProgress()

        mResendDisposable = getViewModel().resendVerificationEmail()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onResendResult, this::onResendError)
    }

    /**
     * Only a message key in the response produces a toast; every other outcome just removes the
     * progress mask.
     */
    private fun onResendResult(result: ApiResult) {
        hideProgress()

        if (result.isResponded() && result.hasData()) {
            val data = result.getData()

            if (data.containsKey("message")) {
                val message = data["message"]!!

                showToast(message.toString())
            }
        }
    }

    private fun onResendError(error: Throwable) {
        Logger.e(TAG, error)
        showToast(error.localizedMessage)
        hideProgress()
    }

    /**
     * The listener is registered each time the dialog is about to be shown. A result under
     * "change_email_request" puts the email field into edit mode.
     */
    private fun showVerifyEmailDialog() {
        if (!mVerifyEmailDialog.isAdded) {
            setFragmentResultListener("change_email_request", { _, _ ->
                mEmailField.beginEdit()
            })

            mVerifyEmailDialog.show(parentFragmentManager, "VerifyEmailDialog")
        }
    }

    private fun navigateToDeviceList() {
        NavActions.navigate(findNavController(), R.id.open_device_list_fragment)
    }

    private fun showProgress() {
        mMask.visibility = View.VISIBLE
        mProgressBar.visibility = View.VISIBLE
    }

    private fun showToast(message: String?) {
        ToastHelper.show(context, message)
    }

    private fun clearFields() {
        mEmailField.setError(null)
        mFirstNameField.setError(null)
        mLastNameField.setError(null)
        mUserNameField.setError(null)
    }

    private fun clearErrors() {
        mEmailField.clearError()
        mFirstNameField.clearError()
        mLastNameField.clearError()
        mUserNameField.clearError()
    }

    private fun getViewModel(): AccountViewModel {
        return mViewModel
    }

    private fun hideProgress() {
        mMask.visibility = View.GONE
        mProgressBar.visibility = View.GONE
    }

    /**
     * Compares the trimmed field text with the current account info. For example, "  Ann " matches
     * "Ann". If the info is null, every comparison is false, so the profile counts as changed.
     */
    private fun isProfileUnchanged(): Boolean {
        // The predicate trims every character up to and including the space, which covers control
        // characters as well as blanks.
        val firstName = mFirstNameField.getText().trim { it <= ' ' }.toString()
        val lastName = mLastNameField.getText().trim { it <= ' ' }.toString()
        val email = mEmailField.getText().trim { it <= ' ' }.toString()
        val userName = mUserNameField.getText().trim { it <= ' ' }.toString()
        val info = getViewModel().getAccountInfo().value

        return firstName == info?.getFirstName() && lastName == info?.getLastName() && email == info?.getEmail() &&
            userName == info?.getUserName()
    }

    /**
     * The mask stays up until onLogoutComplete or onLogoutError runs.
     */
    private fun logout() {
        showProgress()

        mLogoutDisposable = getViewModel().logout()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onLogoutComplete, this::onLogoutError)
    }

    private fun onLogoutComplete() {
        hideProgress()
    }

    private fun onLogoutError(error: Throwable) {
        hideProgress()
        showToast(error.localizedMessage)
    }

    /**
     * Every field that fails validation gets an error, but only the first failure in the order
     * email, names, user name gets focus. For example, an invalid email with both names blank
     * marks both fields and focuses the email field.
     */
    private fun saveProfile() {
        clearErrors()

        val firstName = mFirstNameField.getText().trim { it <= ' ' }.toString()
        val lastName = mLastNameField.getText().trim { it <= ' ' }.toString()
        val email = mEmailField.getText().trim { it <= ' ' }.toString()
        val userName = mUserNameField.getText().trim { it <= ' ' }.toString()
        var hasError = false

        // The email has to match Patterns.EMAIL_ADDRESS in full, so an empty email fails.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailField.setError(getString(R.string.err_invalid_email))
            mEmailField.focus()
            hasError = true
        }

        // This only fails when both names are empty; a single name is enough.
        if (firstName.isEmpty() && lastName.isEmpty()) {
            mFirstNameField.setError(getString(R.string.err_first_and_last_name_empty))

            if (!hasError) {
                mFirstNameField.focus()
                hasError = true
            }
        }

        // The user name is required only when it is editable, which is when logout is hidden.
        if (userName.isEmpty() && !mShowLogout) {
            mUserNameField.setError(getString(R.string.err_user_name_empty))

            if (!hasError) {
                mUserNameField.focus()
                hasError = true
            }
        }

        if (hasError) {
            return
        }

        // If the email is still unverified and nothing was edited, the dialog is offered again
        // instead of sending an identical update.
        if (mEmailUnverified && isProfileUnchanged()) {
            showVerifyEmailDialog()
        }
        else {
            showProgress()

            mSaveDisposable = getViewModel().updateProfile(email, firstName, lastName, userName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSaveResult, this::onSaveError)
        }
    }

    /**
     * The response is processed first, and the mask is hidden afterwards, even when handling ends
     * early on a cancelled result.
     */
    private fun onSaveResult(result: ApiResult) {
        handleUpdateResult(result)
        hideProgress()
    }

    /**
     * A failure on the stream itself is logged and shown as a toast, and no field is marked with
     * an error.
     */
    private fun onSaveError(error: Throwable) {
        Logger.e(TAG, error)
        showToast(error.localizedMessage)
        hideProgress()
    }

    companion object {
        private const val TAG = "ProfileFragment"
    }
}
