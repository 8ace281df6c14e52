/*
 * Runs the account sign-up screen: it inflates the layout, wraps the email and password views in
 * field helpers, and re-checks the form on each keystroke, so the button is enabled only for a
 * well-formed email plus a password of at least six trimmed characters. Pressing the button calls
 * attemptSignUp, which sends the values through the activity-scoped view model and, back on the
 * main thread, marks the failing field or shows a toast. A keyboard-height listener is added in
 * onResume and removed in onPause, and it resizes a spacer view. onPause also disposes any pending
 * request.
 */
package app.login

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import app.media.PasswordStrength
import app.topbar.ChildAwareFragment
import app.di2.Injector
import app.rtmp.target.PasswordField
import com.bravaren.manycam.R
import com.bravaren.manycam.remote.webapi.ApiStatus
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import keyboard.KeyboardPopup

class SignUpFragment : ChildAwareFragment() {
    /**
     * Expected to be set by the injector call in init, because onResume and onPause both use it.
     */
    @Inject
    internal lateinit var keyboardHeightProvider: KeyboardHeightProvider

    private lateinit var viewModel: SignUpFragmentViewModel
    private lateinit var rootView: View
    private lateinit var emptyView: View

    /** these are the actual visual controls for email and password on the screen  */
    private lateinit var loginField: InputField
    private lateinit var passwordField: PasswordField

    private lateinit var mainButton: ActionButton
    private lateinit var passwordStrengthView: ImageView
    /**
     * Holds the last strength level that was drawn, so the marker image is replaced only when the
     * level changes. It starts at 0.
     */
    private var passwordStrength = 0
    private lateinit var keepMeUpdatedCheckBox: AppCompatCheckBox
    private lateinit var errorText: TextView
    private lateinit var mask: View
    private lateinit var progressBar: ProgressBar
    /**
     * Holds the subscription of the sign-up request in flight. onPause disposes it, so its
     * callbacks are not run after the screen pauses.
     */
    private var signUpDisposable: Disposable? = null

    override fun getScreenName(): String = fragmentId


    // the underlines below change color after a field validation error
    private lateinit var loginFieldUnderline: View
    private lateinit var passwordFieldUnderline: View

    /**
     * These ARGB colors go on the underlines: resetErrors sets normalColor, and the show*Error
     * methods set errorColor.
     */
    private val normalColor: Int = 0xFFD0E2EA.toInt()
    private val errorColor: Int = 0xFFFF2F2F.toInt()

    init {
        Injector.injectSignUpFragment(this)
    }

    /**
     * If handleBackPressed consumes the event, the method returns there. Otherwise the fragment
     * dismisses itself. Both paths report true.
     */
    override fun isBlocking(): Boolean {
        if (handleBackPressed()) return true
        dismiss()
        return true
    }

    /**
     * Runs before each attempt and on resume, so messages and red underlines from an earlier
     * attempt do not linger.
     */
    private fun resetErrors() {
        errorText.visibility = View.GONE
        errorText.text = ""

        loginFieldUnderline.setBackgroundColor(normalColor)
        passwordFieldUnderline.setBackgroundColor(normalColor)
        loginField.setHighlighted(false)
        passwordField.setHighlighted(false)
    }

    /**
     * Releases the focus of both input fields.
     */
    private fun clearFieldHighlights() {
        loginField.releaseFocus()
        passwordField.releaseFocus()
    }

    private fun hideProgress() {
        mask.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Shares the single errorText with showPasswordError. When both fields fail, the password
     * message, which is set later, is the one left visible, while both underlines turn red.
     */
    private fun showLoginError(errorString: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = errorString
        loginField.setHighlighted(true)
        loginFieldUnderline.setBackgroundColor(errorColor)
    }

    private fun showPasswordError(errorString: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = errorString
        passwordField.setHighlighted(true)
        passwordFieldUnderline.setBackgroundColor(errorColor)
    }

    private fun showProgress() {
        mask.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Old errors are cleared and the progress mask is shown before the field values are read and
     * sent.
     */
    private fun attemptSignUp() {
        resetErrors()
        clearFieldHighlights()
        showProgress()
        val userName = loginField.text
        val password = passwordField.text
        val keepMeUpdated = keepMeUpdatedCheckBox.isChecked
        // Results are observed on the main thread because the callbacks touch views. A Success
        // result matches neither when-branch, so only the progress is hidden.
        signUpDisposable = viewModel.signUp(userName, password, keepMeUpdated)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { signUpResult ->
                    hideProgress()

                    when {
                        // For an Error result, messages are looked up under the "email" and
                        // "password" keys. A key with no message gives null, and that field stays
                        // unmarked.
                        signUpResult.result === ApiStatus.Error -> {
                            run {
                                signUpResult.getFirstString("email")?.let { showLoginError(it) }
                                signUpResult.getFirstString("password")?.let { showPasswordError(it) }
                            }
                        }
                        // Any other status that is not Success is shown as a toast with its
                        // resource-based message.
                        signUpResult.result !== ApiStatus.Success -> {
                            showToast(signUpResult.result.getMessage(resources))
                        }
                    }
                },
                { error ->
                    showToast(error.localizedMessage)
                    hideProgress()
                })
    }

    /**
     * Sizes emptyView to the keyboard. On API 30 and above, the reported height is replaced by the
     * IME bottom inset minus the system-bar bottom inset. For example, an IME inset of 900 and a
     * bar inset of 126 give 774.
     */
    private val keyboardHeightListener: KeyboardPopup.OnHeightChangeListener =
        object : KeyboardPopup.OnHeightChangeListener {
            override fun onHeightChanged(keyboardHeight: Int) {
                var insetsHeight = keyboardHeight
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val rootWindowInsets = rootView.rootWindowInsets
                    val systemBarsInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val imeInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.ime())
                    insetsHeight = imeInsets.bottom - systemBarsInsets.bottom
                }
                val layoutParams = emptyView.layoutParams
                layoutParams.height = insetsHeight
                emptyView.layoutParams = layoutParams
            }
        }

    /**
     * restoreChildren runs before inflation. The view model comes from requireActivity, so it is
     * scoped to the activity rather than to this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        restoreChildren(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(SignUpFragmentViewModel::class.java)
        rootView = inflater.inflate(R.layout.sign_up_fragment, container, false)

        // Clicking outside the input fields releases their focus.
        rootView.setOnClickListener {
            clearFieldHighlights()
        }

        val button = rootView.findViewById<ImageButton>(R.id.button_back)
        button.setOnClickListener { isBlocking() }

        errorText = rootView.findViewById(R.id.error_text)
        loginField = InputField(requireActivity(), rootView.findViewById(R.id.user_name), R.string.hint_email)
        passwordField = PasswordField(requireActivity(), rootView.findViewById(R.id.password), R.string.hint_password_2)
        emptyView = rootView.findViewById(R.id.empty_field)

        loginField.expand()
        mask = rootView.findViewById(R.id.mask)
        progressBar = rootView.findViewById(R.id.progress_bar)

        loginFieldUnderline = rootView.findViewById(R.id.user_name_underline)
        passwordFieldUnderline = rootView.findViewById(R.id.password_underline)

        val signUpButton = rootView.findViewById<ViewGroup>(R.id.sign_up_button)
        mainButton = ActionButton(signUpButton).setClickListener {
            attemptSignUp()
        }
        passwordStrengthView = rootView.findViewById(R.id.password_strength_marker)
        keepMeUpdatedCheckBox = rootView.findViewById(R.id.keep_me_updated_checkbox)
        val message = rootView.findViewById<TextView>(R.id.by_creating_account_message)
        // LinkMovementMethod makes the links inside this message clickable.
        message.movementMethod = LinkMovementMethod.getInstance()

        // Revalidate the form while the user types
        loginField.holder.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                updateSubmitButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        passwordField.holder.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                updatePasswordStrength()
                updateSubmitButton()
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        return rootView
    }

    /**
     * The email is trimmed before it is matched against the platform email pattern. The password
     * is checked only after the email matches, and its trimmed length must be at least 6. For
     * example, "  abcde " trims to 5 and keeps the button disabled.
     */
    private fun updateSubmitButton() {
        val login = loginField.text
        val isEmailValid = if (Patterns.EMAIL_ADDRESS.matcher(login.trim()).matches()) {
            val password = passwordField.text
            TextUtils.getTrimmedLength(password) >= 6
        } else {
            false
        }
        mainButton.setEnabled(isEmailValid)
    }

    /**
     * Both the email and the password are passed to PasswordStrength.evaluate. Levels 1–5 pick the
     * matching drawable, and any other value, including 0, shows password_0.
     */
    private fun updatePasswordStrength() {
        val userName = loginField.text
        val password = passwordField.text
        val strength = PasswordStrength.evaluate(userName, password)
        if (strength != passwordStrength) {
            passwordStrengthView.setImageResource(
                when (strength) {
                    1 -> R.drawable.password_1
                    2 -> R.drawable.password_2
                    3 -> R.drawable.password_3
                    4 -> R.drawable.password_4
                    5 -> R.drawable.password_5
                    else -> R.drawable.password_0
                })
        }
        passwordStrength = strength
    }

    /**
     * A request disposed here never reaches its own hideProgress, so the progress is hidden
     * directly in this method.
     */
    override fun onPause() {
        super.onPause()
        hideProgress()
        keyboardHeightProvider.removeListener(keyboardHeightListener)
        if (null != signUpDisposable) {
            signUpDisposable!!.dispose()
        }
    }

    /**
     * Pairs with onPause, so the keyboard listener is registered only while the fragment is
     * resumed.
     */
    override fun onResume() {
        super.onResume()
        resetErrors()
        keyboardHeightProvider.addListener(keyboardHeightListener)
    }

    companion object {
        /**
         * This id is also the screen name that getScreenName returns.
         */
        val fragmentId: String = "sign_up_fragment_id"
    }
}
