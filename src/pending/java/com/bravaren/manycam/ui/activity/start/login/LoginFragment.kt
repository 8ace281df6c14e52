/*
 * Runs a login form that submits a username and password through the LoginViewModel shared with
 * the activity. The Login button is enabled only while both fields pass the length rules.
 * Submitting shows a mask and a spinner, then handles the result on the main thread: it pops back
 * past the login selection screen, marks both fields with an error, or shows a toast. onResume
 * restores the login text, clears the password, picks which field gets focus and starts listening
 * for keyboard inset changes. onPause reverses those steps, keeps the typed login and disposes of
 * any pending request.
 */
package com.bravaren.manycam.ui.activity.start.login

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.v2
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import com.bravaren.manycam.ui.widgets.KeyboardInsetListener
import api.ApiStatus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import viewmodels.LoginViewModel
import fields.PasswordField

class LoginFragment : Fragment() {
    
    private lateinit var rootView: View
    private lateinit var loginField: InputField
    private lateinit var passwordField: PasswordField
    private lateinit var mainButton: ActionButton
    private lateinit var emptyView: View
    private lateinit var errorText: TextView
    private lateinit var mask: View
    private lateinit var progressBar: ProgressBar
    private lateinit var loginFieldUnderline: View
    private lateinit var passwordFieldUnderline: View
    /**
     * Holds the typed login between onPause and onResume; when it is null, onCreateView reloads it
     * from the view model.
     */
    private var savedLogin: String? = null
    /**
     * Kept so that onPause can dispose of a login request that is still running; once disposed,
     * neither callback runs.
     */
    private var loginSubscription: Disposable? = null

    private val viewModel: LoginViewModel by activityViewModels()

    /**
     * Default and error underline colors, applied by resetFieldErrors and showError.
     */
    private val defaultUnderlineColor = 0xFFD0E2EA.toInt()
    private val errorUnderlineColor = 0xFFFF2F2F.toInt()

    private fun resetFieldErrors() {
        errorText.visibility = View.GONE
        errorText.text = ""
        loginFieldUnderline.setBackgroundColor(defaultUnderlineColor)
        passwordFieldUnderline.setBackgroundColor(defaultUnderlineColor)
        loginField.error = false
        passwordField.error = false
    }
    
    private fun clearFieldFocus() {
        loginField.clearFocus()
        passwordField.clearFocus()
    }
    
    private fun hideProgress() {
        mask.visibility = View.GONE
        progressBar.visibility = View.GONE
    }
    
    private fun attemptLogin() {
        // The typed login is handed to the view model here, so if the view is recreated while this
        // is null, onCreateView takes the login from the view model.
        savedLogin = null
        viewModel.saveLogin(loginField.text)
        resetFieldErrors()
        clearFieldFocus()
        showProgress()
        // observeOn moves both callbacks to the main thread, because they change views.
        loginSubscription = viewModel.login(loginField.text, passwordField.text).observeOn(AndroidSchedulers.mainThread()).subscribe({
            hideProgress()
            
            when(it.status) {
                ApiStatus.Success -> {
                    // Inclusive pop removes the login selection destination and everything stacked
                    // above it.
                    findNavController().popBackStack(R.id.login_selection_fragment, true)
                }
                // An access-denied result turns both underlines red and shows the message inline
                // instead of as a toast.
                ApiStatus.AccessDenied -> showError(getString(R.string.incorrect_name_pass))
                else -> {
                    // Any other status is turned into text by the status itself and shown as a
                    // toast.
                    ToastHelper.show(context, it.status.describe(resources))
                }
            }
        }, {
            // On a stream error the spinner is hidden before the message is shown.
            hideProgress()
            ToastHelper.show(context, it.localizedMessage)
        })
    }
    
    private fun onRootClick(view: View) {
        clearFieldFocus()
    }
    
    private fun onBackClick(view: View) {
        findNavController().navigateUp()
    }
    
    private fun onLoginClick(view: View) {
        attemptLogin()
    }
  
    private fun showError(message: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = message
        loginField.error = true 
        passwordField.error = true
        loginFieldUnderline.setBackgroundColor(errorUnderlineColor)
        passwordFieldUnderline.setBackgroundColor(errorUnderlineColor)
    }
    
    private fun showProgress() {
        mask.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
    }
    
    private fun updateLoginButton() {
        // Only the password is trimmed, so a login of a single space passes, while a password of "
        // abc12 " has a trimmed length of 5 and keeps the button disabled.
        val credentialsFilled = loginField.text.isNotEmpty() && TextUtils.getTrimmedLength(passwordField.text) >= 6
        mainButton.setEnabled(credentialsFilled)
    }
    
    private val keyboardInsetListener = object : KeyboardInsetListener {
        override fun onKeyboardInsetChanged(height: Int) {
            // From API R onward the height argument is ignored. The value is the bottom inset of
            // one inset type minus the bottom inset of the other, both read from the root window
            // insets.
            val h = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val insets = rootView.rootWindowInsets
                val bottom = insets.getInsets(v2.m.d()).bottom
                insets.getInsets(v2.m.a()).bottom - bottom
            } else {
                height
            }
                
            // The spacer view's height follows the computed inset on every change.
            val params = emptyView.layoutParams
            params.height = h
            emptyView.layoutParams = params
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.login_fragment, container, false)

        //clear focus
        rootView.setOnClickListener(this::onRootClick)

        //back button
        rootView.findViewById<ImageButton>(R.id.button_back).setOnClickListener(this::onBackClick)

        //button Login
        rootView.findViewById<ViewGroup>(R.id.login_button)
        // The button starts disabled and is only enabled by updateLoginButton when a field
        // changes.
        mainButton = ActionButton(rootView.findViewById<ViewGroup>(R.id.login_button)).setOnClick(this::onLoginClick).setEnabled(false)

        emptyView = rootView.findViewById(R.id.empty_field)
        errorText = rootView.findViewById(R.id.error_text)
        mask = rootView.findViewById(R.id.mask)
        progressBar = rootView.findViewById(R.id.progress_bar)
        loginFieldUnderline = rootView.findViewById(R.id.user_name_underline)
        passwordFieldUnderline = rootView.findViewById(R.id.password_underline)

        //Setup input fields
        loginField = InputField(requireActivity(), rootView.findViewById(R.id.user_name), R.string.hint_login)
        passwordField = PasswordField(requireActivity(), rootView.findViewById(R.id.password), R.string.hint_password_2)
        passwordField.setup()
        
        //'Forgot password?' button
        rootView.findViewById<TextView>(R.id.forgot_password_button).movementMethod = LinkMovementMethod.getInstance()
        
        // A fragment instance that survives view recreation keeps its own copy of the login
        // instead of reloading it.
        if(savedLogin == null) {
            savedLogin = viewModel.savedLogin
        }

        //enable 'Login' button
        loginField.textLayout.editText.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateLoginButton()
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        
        passwordField.textLayout.editText.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateLoginButton()
            }
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        
        return rootView
    }
    
    override fun onPause() {
        super.onPause()
        // The mask is hidden here because disposing of the subscription stops its callbacks from
        // hiding it later.
        hideProgress()
        
        // This matches the addListener call in onResume, so the spacer only tracks the keyboard
        // while the fragment is resumed.
        viewModel.keyboardInsets.removeListener(keyboardInsetListener)
        
        savedLogin = loginField.text
        loginSubscription?.dispose()
    }
    
    override fun onResume() {
        super.onResume()
        resetFieldErrors()
        
        // The password is always cleared on resume, and only the login is restored.
        loginField.text = savedLogin ?: ""
        passwordField.text = ""
        
        // Focus goes to the login field when it is empty; otherwise, for example after returning
        // with a saved login, it goes to the password field.
        if(loginField.text.isEmpty()) {
            loginField.requestFocus()
        } else {
            passwordField.requestFocus()
        }
        
        viewModel.keyboardInsets.addListener(keyboardInsetListener)
    }
}
