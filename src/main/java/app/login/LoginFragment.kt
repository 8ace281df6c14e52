/*
 * Drives a username and password sign-in screen. It enables the sign-in button only while both
 * fields hold acceptable input, and on click it passes the credentials to an activity-scoped
 * LoginViewModel, whose Single result it observes on the main thread. savedLoginName carries the
 * typed username from pause to resume and is seeded from the view model's stored name when empty.
 * onResume and onPause are paired: resume restores the fields and registers the keyboard-height
 * listener, while pause removes the listener, hides the progress mask and disposes any pending
 * sign-in.
 */
package app.login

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
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import app.di2.Injector
import app.rtmp.target.PasswordField
import app.topbar.ChildAwareFragment
import com.bravaren.manycam.R
import com.bravaren.manycam.remote.webapi.ApiStatus
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import keyboard.KeyboardPopup

class LoginFragment : ChildAwareFragment() {

    companion object {
        private const val FRAGMENT_ID = "login_fragment_id"

        /**
         * Exposes the private constant so other code can refer to this screen by the same
         * identifier that getScreenName returns.
         */
        val fragmentId get() = FRAGMENT_ID
    }

    @Inject
    lateinit var keyboardHeightProvider: KeyboardHeightProvider

    private lateinit var viewModel : LoginViewModel

    private lateinit var rootView: View

    private lateinit var loginField : InputField
    private lateinit var loginFieldUnderline : View
    private lateinit var passwordField : PasswordField
    private lateinit var passwordFieldUnderline : View
    private lateinit var mainButton : ActionButton
    private lateinit var emptyView : View
    private lateinit var errorText : TextView
    private lateinit var mask : View
    private lateinit var progressBar : ProgressBar

    /**
     * Username kept from pause to resume; while null, the next onCreateView reloads it from the
     * view model's stored value.
     */
    private var savedLoginName : String? = null
    /**
     * Pending sign-in, disposed in onPause so a result that arrives after pausing never touches
     * the views.
     */
    private var loginSubscription : Disposable? = null

    /**
     * Underline colors swapped between hideErrors and showError.
     */
    private val normalUnderlineColor = 0xFFD0E2EA.toInt()

    private val errorUnderlineColor = 0xFFFF2F2F.toInt()

    /**
     * Injection runs during construction, so keyboardHeightProvider is set before onResume or
     * onPause use it.
     */
    init {
        Injector.inject(this)
    }

    /**
     * Always returns true: if handleBackPressed consumes the press nothing else happens, otherwise
     * the fragment dismisses itself. The on-screen back button takes this same path.
     */
    override fun isBlocking(): Boolean {
        if (handleBackPressed()) return true
        dismiss()
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        restoreChildren(savedInstanceState)
        // Scoped to the activity, so the view model outlives this fragment's view and is shared
        // with anything else that asks the same activity for it.
        viewModel = ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)
        rootView = inflater.inflate(R.layout.login_fragment, container, false)

        // Tapping outside the fields takes focus away from both of them.
        rootView.setOnClickListener {
            clearFieldErrors()
        }

        rootView.findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            isBlocking()
        }

        rootView.findViewById<View>(R.id.login_button)

        mainButton = ActionButton(rootView.findViewById(R.id.login_button))
                .setClickListener { attemptLogin() }
        // Starts disabled; only updateMainButton enables it, once both fields qualify.
        mainButton.setEnabled(false)

        emptyView = rootView.findViewById(R.id.empty_field)
        errorText = rootView.findViewById(R.id.error_text)
        mask = rootView.findViewById(R.id.mask)
        progressBar = rootView.findViewById(R.id.progress_bar)

        loginFieldUnderline = rootView.findViewById(R.id.user_name_underline)
        passwordFieldUnderline = rootView.findViewById(R.id.password_underline)

        loginField = InputField(requireActivity(), rootView.findViewById(R.id.user_name), R.string.hint_login)
        passwordField = PasswordField(requireActivity(), rootView.findViewById(R.id.password), R.string.hint_password_2)

        rootView.findViewById<TextView>(R.id.forgot_password_button)
                .movementMethod = LinkMovementMethod.getInstance()

        // Seeds from stored preferences only while nothing is held; after a pause, the name typed
        // on screen takes precedence.
        if (savedLoginName == null)
            savedLoginName = viewModel.getLastUserName()

        // Both watchers re-check the button on each edit of either field; their other callbacks do
        // nothing.
        loginField.holder.editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateMainButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        passwordField.holder.editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateMainButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        return rootView
    }

    /**
     * hideProgress runs first so the mask is not left covering the screen when sign-in is
     * cancelled by disposal and the user later returns.
     */
    override fun onPause() {
        super.onPause()
        hideProgress()
        keyboardHeightProvider.removeListener(keyboardHeightListener)
        savedLoginName = loginField.text
        loginSubscription?.dispose()
    }

    /**
     * The password is always reset to empty. Focus goes to the field that needs input next: an
     * empty username expands the login field, and a restored username expands the password field.
     */
    override fun onResume() {
        super.onResume()
        hideErrors()
        loginField.setTextCompact(savedLoginName)
        passwordField.setTextCompact("")

        val loginText = loginField.text
        if (loginText.isEmpty())
            loginField.expand()
        else
            passwordField.expand()

        keyboardHeightProvider.addListener(keyboardHeightListener)
    }

    override fun getScreenName(): String {
        return FRAGMENT_ID
    }

    private fun hideErrors() {
        errorText.visibility = View.GONE
        errorText.text = ""
        loginFieldUnderline.setBackgroundColor(normalUnderlineColor)
        passwordFieldUnderline.setBackgroundColor(normalUnderlineColor)
        loginField.setHighlighted(false)
        passwordField.setHighlighted(false)
    }

    private fun clearFieldErrors() {
        // Only releases focus; error visuals are reset separately by hideErrors.
        loginField.releaseFocus()
        passwordField.releaseFocus()
    }

    private fun hideProgress() {
        mask.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Clearing savedLoginName and storing the name through the view model makes preferences the
     * source for a newly created view. The mask shown here stays up until a result callback or
     * onPause hides it.
     */
    private fun attemptLogin() {

        savedLoginName = null
        viewModel.saveLastUserName(loginField.text)

        hideErrors()
        clearFieldErrors()
        showProgress()
        
        loginSubscription = viewModel.login(loginField.text, passwordField.text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideProgress()
                    // AccessDenied is shown inline and highlights both fields. Any other
                    // non-success status becomes a toast, and Success needs no change here.
                    if (it.result == ApiStatus.AccessDenied) {
                        showError(getString(R.string.incorrect_name_pass))
                    } else if (it.result != ApiStatus.Success) {
                        showToast(it.result.getMessage(resources))
                    }
                }, {
                    // A failed Single, as opposed to a non-success status, reports the throwable's
                    // localized message.
                    hideProgress()
                    showToast(it.localizedMessage)
                })
    }

    private fun showError(text: String) {
        errorText.visibility = View.VISIBLE
        errorText.text = text
        loginField.setHighlighted(true)
        passwordField.setHighlighted(true)
        loginFieldUnderline.setBackgroundColor(errorUnderlineColor)
        passwordFieldUnderline.setBackgroundColor(errorUnderlineColor)
    }

    private fun showProgress() {
        mask.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
    }

    private fun updateMainButton() {
        // The login must be non-empty, and the password must be at least 6 characters after
        // trimming leading and trailing whitespace. For example, "  abc12 " has a trimmed length
        // of 5 and keeps the button disabled.
        val isEnabled = loginField.text.isNotEmpty() && TextUtils.getTrimmedLength(passwordField.text) >= 6
        mainButton.setEnabled(isEnabled)
    }

    /**
     * Sets emptyView's height to the keyboard height. The listener is registered only between
     * onResume and onPause.
     */
    private val keyboardHeightListener = object : KeyboardPopup.OnHeightChangeListener {
        override fun onHeightChanged(initHeight: Int) {
            var height = initHeight
            // On API 30+ the height is recomputed as the difference of two bottom insets of the root window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val insets = rootView.rootWindowInsets
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                // Example: an IME inset of 900 px over a 120 px navigation bar gives 780, the part
                // the keyboard covers above the navigation bar.
                height = ime - systemBars
            }
            emptyView.also {
                it.updateLayoutParams<ViewGroup.LayoutParams> { this.height = height }
            }
        }
    }
}
