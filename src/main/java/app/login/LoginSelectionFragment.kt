/*
 * Shows the login choice screen as a child fragment and routes each button to a way of signing in:
 * the login or sign-up child fragments, Facebook through FacebookLiveManager then
 * SocialLoginViewModel.linkToken, or Google and Twitter through connectNetwork and a browser link.
 * Both network paths first show the mask and progress bar, keep their Rx subscription in
 * loginRequest, and hide the progress in each callback they reach. The screen closes itself
 * through dismissAll once the activity-scoped view model's loggedInStream emits true.
 */
package app.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import app.di2.Injector
import app.facebook.FacebookLiveManager
import app.media.FragmentHelper
import app.topbar.ChildAwareFragment

import com.facebook.AccessToken
import com.bravaren.manycam.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import javax.inject.Inject

class LoginSelectionFragment : ChildAwareFragment() {

    companion object {
        private val selectionFragmentIdKey = "login_fragment_selection_fragment_id"

        @JvmStatic
        val selectionKey: String
            get() = selectionFragmentIdKey
    }

    @Inject
    lateinit var mFacebookFramework: FacebookLiveManager

    private lateinit var mViewModel: SocialLoginViewModel
    private lateinit var mMask: View
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mLoginFragment: LoginFragment
    private lateinit var mSignUpFragment: SignUpFragment
    /**
     * Holds only the most recent login subscription, because each new login attempt replaces it.
     */
    private var loginRequest: Disposable? = null

    init {
        // Runs at construction, before onCreateView wires up the click handlers that read
        // mFacebookFramework.
        Injector.inject(this)
    }

    override fun getScreenName(): String {
        return selectionFragmentIdKey
    }

    private fun hideProgress() {
        mMask.visibility = View.GONE
        mProgressBar.visibility = View.GONE
    }

    private fun showLoginFragment() {
        if (!mLoginFragment.isAdded) {
            addChild(mLoginFragment)
        }
    }

    private fun loginWithFacebookToken(token: AccessToken) {
        showProgress()
        // The result is observed on the main thread so the progress views can be hidden
        // from the callback; the handle is kept so onPause can dispose it.
        loginRequest = mViewModel.linkToken(token).observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
            hideProgress()
        }) { throwable ->
            showToast(throwable.localizedMessage)
            hideProgress()
        }
    }

    private fun startFacebookLogin() {
        // When a login is needed, the listener below receives the outcome of logInReadOnly;
        // otherwise the current token is used straight away.
        if (mFacebookFramework.needsLogin()) {
            mFacebookFramework.setStatusListener(object : FacebookLiveManager.StatusListener {
                override fun onLoginCancelled() {
                    // Each callback clears the listener first, so that this listener does not
                    // outlive the attempt that registered it.
                    mFacebookFramework.resetStatusListener()
                }

                override fun onLoginSucceeded() {
                    mFacebookFramework.resetStatusListener()
                    val token = AccessToken.getCurrentAccessToken()
                    // A null token ends the attempt without a message and without showing
                    // progress.
                    token?.let { loginWithFacebookToken(it) }
                }

                override fun onLoginError(message: String) {
                    mFacebookFramework.resetStatusListener()
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            })
            mFacebookFramework.logInReadOnly(requireActivity())
        } else {
            val token = AccessToken.getCurrentAccessToken()
            token?.let { loginWithFacebookToken(it) }
        }
    }

    private fun startSocialLogin(provider: String) {
        showProgress()
        loginRequest = mViewModel.connectNetwork(provider).observeOn(AndroidSchedulers.mainThread()).subscribe({ operationResult ->
            if (context == null) return@subscribe
            if (!operationResult.isSuccess()) {
                val context = context
                val error = context?.getString(
                        R.string.failed_to_perform_social_login, operationResult.result)
                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                hideProgress()
                return@subscribe
            }
            // The token from the result data is formatted into the social_login_link string to
            // build the URL that the browser opens.
            val loginToken = operationResult.data.get("login_token") as String
            val url = requireContext().getString(R.string.social_login_link, loginToken)
            val link = Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    getString(R.string.select_a_browser_title))
            // startActivity throws when no activity can handle the chooser, and that case shows a
            // toast instead of crashing.
            try {
                startActivity(link)
            } catch (e: Exception) {
                Toast.makeText(context, R.string.web_browser_not_found,
                        Toast.LENGTH_LONG).show()
            }
            hideProgress()
        }) { throwable ->
            showToast(throwable.localizedMessage)
            hideProgress()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        restoreChildren(savedInstanceState)
        // The view model is scoped to the activity, so this fragment shares one instance with the
        // other fragments of the same activity.
        mViewModel = ViewModelProvider(requireActivity())[SocialLoginViewModel::class.java]
        val rootView = inflater.inflate(R.layout.login_selection_fragment, container, false)
        // Consumes clicks so they don't reach the views underneath
        rootView.setOnClickListener { }
        // The skip button takes the same path as back: a child handles it if it can, and otherwise
        // this screen dismisses itself.
        rootView.findViewById<TextView>(R.id.skip_for_now).setOnClickListener { isBlocking() }
        rootView.findViewById<View>(R.id.login_button).setOnClickListener { showLoginFragment() }
        rootView.findViewById<View>(R.id.sign_up_button).setOnClickListener { showSignUpFragment() }
        rootView.findViewById<View>(R.id.continue_with_facebook_button).setOnClickListener { startFacebookLogin() }
        rootView.findViewById<View>(R.id.continue_with_google_button).setOnClickListener { startSocialLogin("googleplus") }
        rootView.findViewById<View>(R.id.continue_with_twitter_button).setOnClickListener { startSocialLogin("twitter") }
        mMask = rootView.findViewById(R.id.mask)
        mProgressBar = rootView.findViewById(R.id.progress_bar)
        // The lambda supplies a new instance only if findOrCreate needs one; the ids saved in
        // onSaveInstanceState use the same fragmentId keys.
        mLoginFragment = FragmentHelper.findOrCreate(LoginFragment.fragmentId, parentFragmentManager) { LoginFragment() } as LoginFragment
        mSignUpFragment = FragmentHelper.findOrCreate(SignUpFragment.fragmentId, parentFragmentManager) { SignUpFragment() } as SignUpFragment
        // The observer is tied to viewLifecycleOwner, so it stops with the view; a false value
        // leaves the screen open.
        mViewModel.loggedInStream.observe(viewLifecycleOwner, { isLoggedIn ->
            if (isLoggedIn) {
                dismissAll()
            }
        })
        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Disposing stops the callbacks that would otherwise hide the progress, so it is hidden
        // here instead.
        loginRequest?.dispose()
        hideProgress()
    }

    override fun isBlocking(): Boolean {
        // Always returns true, so the back press is consumed whether a child handled it or this
        // fragment dismissed itself.
        if (handleBackPressed()) return true
        dismiss()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mLoginFragment.id != 0) {
            outState.putInt(LoginFragment.fragmentId, mLoginFragment.id)
        }
        if (mSignUpFragment.id != 0) {
            outState.putInt(SignUpFragment.fragmentId, mSignUpFragment.id)
        }
    }

    private fun showSignUpFragment() {
        if (!mSignUpFragment.isAdded) {
            addChild(mSignUpFragment)
        }
    }

    private fun showProgress() {
        mMask.visibility = View.VISIBLE
        mProgressBar.visibility = View.VISIBLE
    }
}
