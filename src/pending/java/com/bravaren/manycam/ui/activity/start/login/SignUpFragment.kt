/*
 * Runs the sign-up screen: edits in the email and password fields drive live checks that enable
 * the sign-up button and pick a password strength image, and the button sends both texts plus the
 * keep-me-updated checkbox state to the activity-scoped SignUpViewModel. While the request runs, a
 * mask and progress bar cover the screen. The result either pops navigation back to the login
 * selection destination, marks field errors in red with one shared error text, or shows a toast.
 * Views are bound in onViewCreated, and onResume and onPause pair adding and removing the keyboard
 * inset listener, with onPause also disposing any pending request.
 */
package com.bravaren.manycam.ui.activity.start.login

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.v2
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import b9.DeviceType
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import com.bravaren.manycam.ui.widgets.KeyboardInsetListener
import d8.ResultStatus
import g6.ApiResult
import o8.SignUpViewModel
import r9.b_2
import t2.NavControllerProvider
import t8.PasswordField

class SignUpFragment : Fragment(R.layout.sign_up_fragment) {
    /**
     * Scoped to the activity, so other fragments of the same activity share this view model and
     * its keyboardInsets source.
     */
    private val viewModel by activityViewModels<SignUpViewModel>()
    private lateinit var mRootView: View
    private lateinit var mLoginField: InputField
    private lateinit var mPasswordField: PasswordField
    private lateinit var mLoginFieldUnderline: View
    private lateinit var mPasswordFieldUnderline: View
    private lateinit var mMainButton: ActionButton
    private lateinit var mEmptyView: View
    private lateinit var mKeepMeUpdated: AppCompatCheckBox
    private lateinit var mPasswordStrengthView: ImageView
    private lateinit var mErrorText: TextView
    /**
     * Holds only the latest sign-up call's handle: each new attempt replaces it, and onPause
     * disposes whatever is held.
     */
    private var subscription: b_2? = null
    private lateinit var mMask: View
    private lateinit var mProgressBar: ProgressBar

    /**
     * These ARGB literals are too large for Int and are typed as Long, hence toInt(); the leading
     * FF alpha keeps both colours opaque.
     */
    private val normalUnderlineColor = 0xFFD0E2EA.toInt()
    private val errorUnderlineColor = 0xFFFF2F2F.toInt()

    /**
     * Last strength shown. It starts at 0, so if the first computed value is also 0, the marker
     * image from the layout is left in place.
     */
    private var passwordStrength = 0

    /**
     * Undoes everything showEmailError and showPasswordError set. It is called on resume and
     * before every submission so that stale errors never survive a retry.
     */
    private fun clearErrors() {
        mErrorText.visibility = View.GONE
        mErrorText.text = ""
        mLoginFieldUnderline.setBackgroundColor(normalUnderlineColor)
        mPasswordFieldUnderline.setBackgroundColor(normalUnderlineColor)
        mLoginField.setError(false)
        mPasswordField.setError(false)
    }

    private fun resetFields() {
        mLoginField.releaseFocus()
        mPasswordField.releaseFocus()
    }

    fun navigateBack() {
        NavControllerProvider.getNavController(this).navigateUp()
    }

    private val keyboardListener = object : KeyboardInsetListener {

        // Sets mEmptyView's height to the computed inset on every change. mRootView is assigned in
        // onViewCreated, which runs before onResume registers this listener, so the lateinit is
        // initialised by then.
        override fun onInsetChanged(height: Int) {
            // On API 30+ the height is taken from the root window insets instead
            val inset = if (Build.VERSION.SDK_INT >= 30) {
                val windowInsets = mRootView.rootWindowInsets
                val bottomInset = windowInsets.getInsets(v2.m.d()).bottom
                windowInsets.getInsets(v2.m.a()).bottom - bottomInset
            } else {
                height
            }

            val params = mEmptyView.layoutParams
            params.height = inset
            mEmptyView.layoutParams = params
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tapping anywhere outside the inputs releases focus from both fields.
        view.setOnClickListener { resetFields() }
        view.findViewById<ImageButton>(R.id.button_back).setOnClickListener { navigateBack() }

        mErrorText = view.findViewById(R.id.error_text)

        mLoginField = InputField(requireActivity(), view.findViewById(R.id.user_name), R.string.hint_email)
        mPasswordField = PasswordField(requireActivity(), view.findViewById(R.id.password), R.string.hint_password_2)

        mPasswordField.setupPasswordInput()

        mEmptyView = view.findViewById(R.id.empty_field)

        mLoginField.setup()

        mMask = view.findViewById(R.id.mask)
        mProgressBar = view.findViewById(R.id.progress_bar)

        mLoginFieldUnderline = view.findViewById(R.id.user_name_underline)
        mPasswordFieldUnderline = view.findViewById(R.id.password_underline)

        mMainButton = ActionButton(view.findViewById(R.id.sign_up_button))
            .withClickListener {
                attemptSignUp()
            }

        mPasswordStrengthView = view.findViewById(R.id.password_strength_marker)

        mKeepMeUpdated = view.findViewById(R.id.keep_me_updated_checkbox)

        // Makes links inside this message respond to taps.
        view.findViewById<TextView>(R.id.by_creating_account_message).
            movementMethod = LinkMovementMethod.getInstance()

        mRootView = view

        mLoginField.inputView.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Any login edit re-evaluates whether the sign-up button may be enabled.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateMainButtonState()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        mPasswordField.inputView.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Password edits refresh the strength marker first, then the button state.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updatePasswordStrength()
                updateMainButtonState()
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun showEmailError(message: String) {
        mErrorText.visibility = View.VISIBLE
        mErrorText.text = message
        mLoginField.setError(true)
        mLoginFieldUnderline.setBackgroundColor(errorUnderlineColor)
    }

    /**
     * Shares mErrorText with showEmailError. When both fields fail, the password message replaces
     * the email one, while both underlines stay red.
     */
    private fun showPasswordError(message: String) {
        mErrorText.visibility = View.VISIBLE
        mErrorText.text = message
        mPasswordField.setError(true)
        mPasswordFieldUnderline.setBackgroundColor(errorUnderlineColor)
    }

    private fun showProgress() {
        mMask.visibility = View.VISIBLE
        mProgressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        mMask.visibility = View.GONE
        mProgressBar.visibility = View.GONE
    }

    private fun attemptSignUp() {
        // Fields lose focus after clearErrors and before submission; their text is kept for the
        // request.
        clearErrors()
        resetFields()
        // The mask stays up until onSignUpResult or onSignUpError hides it, or until onPause does.
        showProgress()

        // The raw field texts are sent untrimmed, even though the button check trims them. The
        // returned handle is kept so onPause can dispose it.
        subscription = viewModel.signUp(
            mLoginField.text,
            mPasswordField.text,
            mKeepMeUpdated.isChecked
        ).i(q9.b_2.c())
         .l({ onSignUpResult(it) }, {
            onSignUpError(it)
        })
    }

    private fun onSignUpResult(result: ApiResult) {
        hideProgress()
        // Success pops the back stack to the login selection destination. Error shows the server's
        // field errors keyed "email" and "password" on their fields, and either or both may be
        // shown. Any other status becomes a toast carrying that status's own message.
        when (result.status) {
            ResultStatus.Success -> {
                val controller = NavControllerProvider.getNavController(this)
                controller.popTo(R.id.login_selection_fragment, true)
            }
            ResultStatus.Error -> {
                result.getFieldError("email")?.let {
                    showEmailError(it)
                }
                result.getFieldError("password")?.let {
                    showPasswordError(it)
                }
            }
            else -> {
                showMessage(result.status.getMessage(resources))
            }
        }
    }

    private fun onSignUpError(error: Throwable) {
        // localizedMessage may be null, and showMessage accepts a nullable string.
        showMessage(error.localizedMessage)
        hideProgress()
    }

    private fun updateMainButtonState() {
        val login = mLoginField.text.trim().toString()
        mMainButton.setEnabled(
            Patterns.EMAIL_ADDRESS.matcher(login).matches() &&
            TextUtils.getTrimmedLength(mPasswordField.text) >= 6
        )
    }

    private fun updatePasswordStrength() {
        val strength = DeviceType.calculateStrength(mLoginField.text, mPasswordField.text)
        // The image is swapped only when the value changes. Values 1 to 5 pick their own marker,
        // and anything else, such as 0 or 7, falls back to password_0.
        if (strength != passwordStrength) {
            val resId = when (strength) {
                1 -> R.drawable.password_1
                2 -> R.drawable.password_2
                3 -> R.drawable.password_3
                4 -> R.drawable.password_4
                5 -> R.drawable.password_5
                else -> R.drawable.password_0
            }
            mPasswordStrengthView.setImageResource(resId)
        }
        passwordStrength = strength
    }

    override fun onPause() {
        super.onPause()
        // Removing the listener here balances the addListener in onResume, so the listener is not
        // registered twice across pause and resume cycles.
        hideProgress()

        viewModel.keyboardInsets.removeListener(keyboardListener)
        subscription?.dispose()
    }

    override fun onResume() {
        super.onResume()
        clearErrors()
        viewModel.keyboardInsets.addListener(keyboardListener)
    }

    fun showMessage(message: String?) {
        ToastHelper.show(context, message)
    }
}
