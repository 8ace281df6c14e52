/*
 * Drives the main settings screen, routing taps to the sub-settings destinations, to a help link
 * in an external browser and to the login flow. onViewCreated caches the account-card views in
 * lateinit fields, then observes login state and account info from the activity-scoped view model.
 * A login-state change picks which click handler the account card gets and may show the loading or
 * signed-out look. An account update fills in name, email and initials, and starts login when the
 * view model asks for it.
 */
package com.bravaren.manycam.ui.activity.start.settings

import a7.SettingsBinding
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import b9.NavActions
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import g6.AccountInfo
import j3.LoginState
import l8.TextFormatter
import t2.NavControllerProvider
import w8.SettingsFragmentDirections
import w8.SettingsViewModel

class SettingsFragment : Fragment(R.layout.settings_fragment) {
    /**
     * View model shared with the host activity.
     */
    private val viewModel by activityViewModels<SettingsViewModel>()

    /**
     * These fields are assigned in onViewCreated before any observer is registered; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: SettingsBinding
    private lateinit var accountTopText: TextView
    private lateinit var accountBottomText: TextView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var noPhotoPlaceholder: ImageView
    private lateinit var photoText: TextView

    private fun onVersionTapped() {
    }

    private fun openSourcesSettings() {
        NavActions.navigateById(
            NavControllerProvider.findNavController(this),
            R.id.open_sources_settings_fragment
        )
    }

    private fun openOutputSettings() {
        NavActions.navigateById(
            NavControllerProvider.findNavController(this),
            R.id.open_output_settings_fragment
        )
    }

    private fun openTransitionSettings() {
        NavActions.navigateById(
            NavControllerProvider.findNavController(this),
            R.id.open_transition_settings_fragment
        )
    }

    private fun openConnectionSettings() {
        NavActions.navigateById(
            NavControllerProvider.findNavController(this),
            R.id.open_conn_settings_fragment
        )
    }

    private fun openLoginSelection() {
        NavActions.navigateById(
            NavControllerProvider.findNavController(this),
            R.id.open_login_selection_fragment
        )
    }

    private fun openBrowser() {
        val intentBase = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.how_to_link))
        )
        // The chooser makes the system show a browser picker, titled with select_a_browser_title,
        // instead of opening a default app directly.
        val intent = Intent.createChooser(
            intentBase,
            getString(R.string.select_a_browser_title)
        )

        // If no activity can handle the intent, startActivity throws, and the failure becomes a
        // toast instead of a crash.
        try {
            startActivity(intent)
        } catch (ex: Exception) {
            ToastHelper.showToast(context, R.string.web_browser_not_found)
        }
    }

    private fun onBackClick(v: View) {
        NavControllerProvider.findNavController(this).navigateUp()
    }

    private fun onRootClick(v: View) {}

    private fun startLogin() {
        // Navigates with openSettings(true) first, then asks the view model to log in. The same
        // path runs from an account-card tap and from onAccountChanged.
        NavActions.navigateByDirections(
            NavControllerProvider.findNavController(this),
            SettingsFragmentDirections.openSettings(true)
        )
        viewModel.login()
    }

    private fun onAccountClick(v: View) {
        startLogin()
    }

    private fun onSourcesClick(v: View) {
        openSourcesSettings()
    }

    private fun onOutputClick(v: View) {
        openOutputSettings()
    }

    private fun onTransitionClick(v: View) {
        openTransitionSettings()
    }

    private fun onVersionClick(v: View) {
        onVersionTapped()
    }

    private fun onConnectClick(v: View) {
        openConnectionSettings()
    }

    private fun onHelpClick(v: View) {
        openBrowser()
    }

    private fun onLoginClick(v: View) {
        openLoginSelection()
    }

    /**
     * Signed-out look: the login title on the top line, no second line, and the generic
     * placeholder in place of the spinner or initials.
     */
    private fun showSignedOutState() {
        accountTopText.isVisible = true
        accountTopText.text = getString(R.string.title_login)

        accountBottomText.isVisible = false

        noPhotoPlaceholder.isVisible = true
        loadingProgressBar.isVisible = false
        photoText.isVisible = false
    }

    private fun showLoadingState() {
        noPhotoPlaceholder.isVisible = false
        loadingProgressBar.isVisible = true
        photoText.isVisible = false

        accountTopText.isVisible = true
        accountBottomText.isVisible = false
        accountTopText.text = getString(R.string.loading)
    }

    /**
     * When logged in, the card opens the account flow, and the loading look shows only until the
     * account is loaded; after that, updateAccountInfo owns the card. When logged out, the card
     * opens login selection.
     */
    private fun bindLoginState() {
        if (viewModel.isLoggedIn()) {
            binding.accountDataView.accountDataContainer.setOnClickListener { onAccountClick(it) }

            if (!viewModel.isAccountLoaded()) {
                showLoadingState()
            }
        }
        else {
            binding.accountDataView.accountDataContainer.setOnClickListener { onLoginClick(it) }

            showSignedOutState()
        }
    }

    private fun onLoginStateChanged(loginState: LoginState) {
        bindLoginState()
    }

    /**
     * Hides the spinner first, then redraws only while logged in; when signed out, nothing else
     * changes here.
     */
    private fun updateAccountInfo(accountInfo: AccountInfo?) {
        loadingProgressBar.isVisible = false

        if (viewModel.isLoggedIn()) {
            if (accountInfo != null) {
                // The names are joined with a space, so two empty parts give " ", which is blank.
                // For example, first "Ann" and last "" give "Ann ", which is not blank and feeds
                // the initials.
                val userName = accountInfo.firstName + " " + accountInfo.lastName

                if (!userName.isBlank()) {
                    accountTopText.isVisible = true
                    accountTopText.text = userName

                    if (!accountInfo.email.isBlank()) {
                        accountBottomText.isVisible = true
                        accountBottomText.text = accountInfo.email
                    } else {
                        accountBottomText.isVisible = false
                    }

                    noPhotoPlaceholder.isVisible = false
                    photoText.isVisible = true

                    // These hex literals exceed the Int range, so Kotlin types them as Long;
                    // toInt() keeps the low 32 bits as the ARGB int that the setters take.
                    photoText.setTextColor(0xFF9013FE.toInt())
                    photoText.setBackgroundColor(0xFFF1E6FB.toInt())
                    photoText.text = TextFormatter.getInitials(userName)
                } else {
                    // With no usable name, the email takes the top line and the placeholder stays
                    // in place of initials.
                    accountTopText.isVisible = true
                    accountBottomText.isVisible = false

                    accountTopText.text = accountInfo.email

                    noPhotoPlaceholder.isVisible = true
                    photoText.isVisible = false
                }
            } else {
                // A null account while logged in means the data has not arrived yet, so the
                // spinner is shown again.
                showLoadingState()
            }
        }
    }

    private fun onAccountChanged(accountInfo: AccountInfo?) {
        updateAccountInfo(accountInfo)

        // Runs after the card is redrawn; when shouldStartLogin reports true, the full startLogin
        // path runs.
        if (viewModel.shouldStartLogin()) {
            startLogin()
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        binding = SettingsBinding.bind(v)

        binding.header.backButton.setOnClickListener { onBackClick(it) }

        accountTopText = binding.accountDataView.accountTopTextField
        accountBottomText = binding.accountDataView.accountBottomTextField
        loadingProgressBar = binding.accountDataView.loadingContactDataProgressBar
        noPhotoPlaceholder = binding.accountDataView.noPhotoPlaceholder
        photoText = binding.accountDataView.photoText

        // LinkMovementMethod makes the links inside these texts respond to taps.
        binding.firstLinksText.movementMethod = LinkMovementMethod.getInstance()
        binding.secondLinksText.movementMethod = LinkMovementMethod.getInstance()
        // The version string and the number fill the two format arguments of about_version.
        binding.versionText.text = getString(R.string.about_version, "3.0.1.11159", 11159)
        binding.versionText.setOnClickListener { onVersionClick(it) }
        binding.sourcesSettingsButton.setOnClickListener { onSourcesClick(it) }
        binding.outputSettingsButton.setOnClickListener { onOutputClick(it) }
        binding.transitionSettingsButton.setOnClickListener { onTransitionClick(it) }
        binding.connectionSettingsButton.setOnClickListener { onConnectClick(it) }
        binding.helpButton.setOnClickListener { onHelpClick(it) }

        v.setOnClickListener { onRootClick(it) }

        // Registered after the view fields are assigned, because both callbacks write to them.
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        viewModel.loginState().observe(viewLifecycleOwner) {
            onLoginStateChanged(it)
        }

        viewModel.accountInfo().observe(viewLifecycleOwner) {
            onAccountChanged(it)
        }
    }
}
