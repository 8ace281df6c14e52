/*
 * Shows the login choice screen: the email and sign-up buttons navigate to other destinations, and
 * Google sign-in and the Google Plus and Twitter logins go through a view model shared with the
 * activity. Events from the view model close the screen, show toasts for failed operations and
 * toggle the loading overlay. Social logins are reactive requests observed on the main thread. A
 * successful response gives a login token, which is built into a link and opened through a
 * navigation direction.
 */
package com.bravaren.manycam.ui.activity.start.login

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import a7.LoginSelectionFragmentBinding
import b9.Event
import b9.NavActions
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import g6.ApiResult
import o8.LoginSelectionViewModel
import o8.ResolutionViewModel
import r9.CompositeDisposable
import q9.AndroidSchedulers

class LoginSelectionFragment : Fragment(R.layout.login_selection_fragment) {
    /**
     * The instance is scoped to the activity, so the activity and its other fragments share its
     * state.
     */
    private val viewModel by activityViewModels<LoginSelectionViewModel>()
    /**
     * Holds the social login subscriptions, and onPause clears it.
     */
    private val disposables = CompositeDisposable()
    private lateinit var binding: LoginSelectionFragmentBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = LoginSelectionFragmentBinding.bind(view)
        binding.vm = viewModel

        view.setOnClickListener(this::onRootClicked)

        binding.backButton.setOnClickListener(this::onBackClicked)
        binding.emailLoginButton.setOnClickListener(this::openLoginFragment)
        binding.createAccountButton.setOnClickListener(this::openSignUpFragment)
        binding.googleSignInBtn.setOnClickListener(this::startGoogleSignIn)
        binding.googlePlusSignInBtn.setOnClickListener(this::loginWithGooglePlus)
        binding.twitterSignInBtn.setOnClickListener(this::loginWithTwitter)

        // The observers are tied to the view lifecycle, so a recreated view does not add to the
        // observers left from an earlier view.
        viewModel.navActions().observe(viewLifecycleOwner, this::onNavigationRequested)
        viewModel.operations().observe(viewLifecycleOwner, this::showOperationResult)
        viewModel.isInProgress().observe(viewLifecycleOwner, this::updateLoadingState)
    }

    override fun onPause() {
        super.onPause()

        disposables.clear()
    }

    // Consumes clicks on the root view so they don't pass through to views below.
    private fun onRootClicked(view: View) {}

    private fun onBackClicked(view: View) {
        findNavController().popBackStack()
    }

    private fun openLoginFragment(view: View) {
        NavActions.navigate(findNavController(), R.id.open_login_fragment)
    }

    private fun openSignUpFragment(view: View) {
        NavActions.navigate(findNavController(), R.id.open_sign_up_fragment)
    }

    private fun startGoogleSignIn(view: View) {
        viewModel.signInUsingGoogle(activity)
    }

    private fun loginWithGooglePlus(view: View) {
        loginViaSocial("googleplus")
    }

    private fun loginWithTwitter(view: View) {
        loginViaSocial("twitter")
    }

    /**
     * A false value is ignored, and only true pops this screen off the back stack.
     */
    private fun onNavigationRequested(shouldClose: Boolean) {
        if (shouldClose) {
            findNavController().popBackStack()
        }
    }

    private fun showOperationResult(operationResult: Event) {
        if (!operationResult.isSuccessful) {
            // The message is cast to a nullable String, so the toast may get null.
            ToastHelper.show(context, operationResult.message as String?)
        }
    }

    private fun updateLoadingState(isLoading: Boolean) {
        binding.mask.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun loginViaSocial(socialService: String) {
        disposables.add(
            viewModel.loginViaSocial(socialService)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSocialLoginResult, this::showLoginError)
        )
    }

    private fun handleSocialLoginResult(apiResponse: ApiResult) {
        // The fragment may be detached by the time the request completes, and then the result is
        // dropped.
        if (context == null) {
            return
        }

        if (!apiResponse.succeeded()) {
            ToastHelper.show(context, context?.getString(R.string.failed_to_perform_social_login, apiResponse.errorMessage()))
            return
        }

        // The token may be null and is substituted into the link format string, so a token "abc"
        // fills the format's argument.
        val loginToken = apiResponse.payload()["login_token"] as String?
        val url = requireContext().getString(R.string.social_login_link, loginToken)

        NavActions.navigateWithDirections(findNavController(), ResolutionViewModel.actionOpenSocialLogin(url))
    }

    /**
     * Request errors are shown as a toast with the throwable's localized message.
     */
    private fun showLoginError(error: Throwable) {
        ToastHelper.show(context, error.localizedMessage)
    }
}
