/*
 * Runs the screen for setting up a YouTube stream: title, description, privacy, Google sign-in and
 * the start button. All state lives in the activity-scoped YoutubeViewModel; onViewCreated wraps
 * the bound views in helper widgets and observes the view model's LiveData to keep them in step.
 * Keyboard-inset and scroll listeners are attached in onResume and detached in onPause. Whether
 * the compact or full header shows depends on the keyboard inset and the screen orientation.
 */
package com.bravaren.manycam.ui.activity.start.rtmp.youtube

import databinding.YoutubeFragmentBinding
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import util.NavActions
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import com.bravaren.manycam.ui.widgets.KeyboardInsetListener
import com.bravaren.manycam.ui.widgets.PrivacySelector
import navigation.NavControllerProvider
import streaming.LargeHeader
import streaming.SmallHeader
import streaming.YoutubeViewModel

class YoutubeFragment : Fragment(R.layout.youtube_fragment_layout) {

    /**
     * Assigned in onViewCreated; onResume, onPause and updateHeaders read them, so they must not
     * run before the view has been created.
     */
    private lateinit var streamTitleSelector: InputField
    private lateinit var streamDescriptionSelector: InputField
    private lateinit var privacySelector: PrivacySelector
    private lateinit var startButton: ActionButton
    private lateinit var largeHeader: LargeHeader
    private lateinit var smallHeader: SmallHeader
    /**
     * Indexed by the privacy value's ordinal, so the string array's order must match the enum's
     * order.
     */
    private lateinit var privacyNames: Array<String>

    /**
     * Last offset reported by the keyboard listener; 0 means no keyboard inset, and updateHeaders
     * reads it.
     */
    private var keyboardInsetHeight = 0

    /**
     * Scoped to the host activity, so its state outlives this fragment's view and is shared with
     * any fragment of that activity that requests the same type.
     */
    private val viewModel: YoutubeViewModel by activityViewModels()
    private lateinit var binding: YoutubeFragmentBinding

    /**
     * Lifts the small header only once content has scrolled: scrollY 0 gives 0dp, any other value
     * gives 5dp, converted to pixels (5dp is 10px at density 2). It does nothing while the
     * fragment has no context.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        context?.let { ctx ->
            view?.findViewById<CardView>(R.id.rtmp_header_small)?.cardElevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                if (binding.scrollView.scrollY == 0) 0f else 5f,
                ctx.resources.displayMetrics
            )
        }
    }

    /**
     * Registered with viewModel.insetListeners only between onResume and onPause.
     */
    private val keyboardListener = object : KeyboardInsetListener {
        override fun onInsetChanged(offset: Int) {
            keyboardInsetHeight = offset
            updateHeaders()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = YoutubeFragmentBinding.bind(view)
        binding.viewModel = viewModel
        privacyNames = resources.getStringArray(R.array.youtube_stream_privacy_names)

        // Giving the blocker a listener makes it consume taps, so they do not fall through to
        // views beneath it.
        binding.clickBlocker.setOnClickListener { /* do nothing */ }
        // A tap on the background resets both input fields and dismisses the login placeholder.
        binding.root.setOnClickListener {
            streamTitleSelector.clear()
            streamDescriptionSelector.clear()
            binding.loginButtonPlaceholder.isVisible = false
        }

        startButton = ActionButton(binding.startStreamButton)
        // Clears any old error first; an empty title shows the banner and returns before
        // startStream. Any exception from reading the fields or starting the stream becomes a
        // toast.
        startButton.setOnClickListener {
            hideError()
            try {
                val title = streamTitleSelector.getText()
                if (title.isEmpty()) {
                    showError(getString(R.string.empty_title_error))
                    return@setOnClickListener
                }

                val description = streamDescriptionSelector.getText()
                viewModel.startStream(title, description)
            } catch (e: Exception) {
                ToastHelper.show(context, e.message)
            }
        }

        val largeHeaderView = view.findViewById<View>(R.id.rtmp_header_large)
        // Both headers get the same back and login callbacks; the login callback reveals the
        // placeholder that back presses, background taps and resumes hide again.
        largeHeader = LargeHeader(
            largeHeaderView,
            { popBack() },
            { binding.loginButtonPlaceholder.isVisible = true })

        val smallHeaderView =
            view.findViewById<CardView>(R.id.rtmp_header_small)
        smallHeader = SmallHeader(
            smallHeaderView,
            { popBack() },
            { binding.loginButtonPlaceholder.isVisible = true })

        // The same button signs out when logged in and starts sign-in otherwise; its label is kept
        // in step by the signedIn observer.
        binding.signButton.setOnClickListener {
            if (viewModel.isLoggedIn()) {
                viewModel.signOut()
            } else {
                viewModel.signIn(activity)
            }
        }

        binding.signInButton.setOnClickListener {
            viewModel.signIn(activity)
        }

        streamTitleSelector = InputField(requireActivity(), binding.streamTitle.root, R.string.stream_title)
        streamDescriptionSelector = InputField(requireActivity(), binding.streamDescription.root, R.string.stream_description_title).also {
            it.setup()
        }

        // Shows the first privacy name until the privacy LiveData emits.
        privacySelector = PrivacySelector(binding.privacy.root, R.string.privacy_title, privacyNames[0])
        binding.privacy.root.setOnClickListener {
            resetSelectors()
            NavActions.navigate(NavControllerProvider.findNavController(this), R.id.action_select_youtube_privacy)
        }

        // A null title or description is shown as an empty field.
        viewModel.streamTitle.observe(viewLifecycleOwner) { title ->
            streamTitleSelector.setText(title ?: "")
        }

        viewModel.streamDescription.observe(viewLifecycleOwner) { description ->
            streamDescriptionSelector.setText(description ?: "")
        }

        viewModel.privacy.observe(viewLifecycleOwner) { privacy ->
            privacySelector.setValue(privacyNames[privacy.ordinal])
        }

        viewModel.headerState.observe(viewLifecycleOwner) { state ->
            largeHeader.setState(state)
            smallHeader.setState(state)
        }

        // Any sign-in change hides the placeholder and switches the sign button label.
        viewModel.signedIn.observe(viewLifecycleOwner) { loggedIn ->
            binding.loginButtonPlaceholder.isVisible = false
            binding.signedIn = loggedIn
            setSignButtonText(if (loggedIn) R.string.google_sign_out else R.string.google_sign_in)
        }

        // hasBeenHandled stops one-shot events from replaying when the view is recreated and
        // re-observes; getContentIfNotHandled marks the event handled, and its content is ignored
        // here.
        viewModel.popBackEvent.observe(viewLifecycleOwner) { event ->
            if (!event.hasBeenHandled) {
                event.getContentIfNotHandled()
                popBack()
            }
        }

        viewModel.helpEvent.observe(viewLifecycleOwner) { event ->
            if (!event.hasBeenHandled) {
                showHelpDialog(event.getContentIfNotHandled())
            }
        }

        viewModel.toastEvent.observe(viewLifecycleOwner) { event ->
            if (!event.hasBeenHandled) {
                ToastHelper.show(context, event.getContentIfNotHandled())
            }
        }

        // Back first hides the login placeholder, else cancels a sign-in in progress, else pops.
        // The callback is tied to viewLifecycleOwner, so it goes away with the view.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.loginButtonPlaceholder.isVisible) {
                    binding.loginButtonPlaceholder.isVisible = false
                } else if (viewModel.isSigningIn()) {
                    viewModel.cancelSignIn()
                } else {
                    popBack()
                }
            }
        })
    }

    /**
     * Rechecks the headers because landscape alone forces the small header.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateHeaders()
    }

    override fun onPause() {
        super.onPause()
        // The draft is saved from the fields' current text before resetSelectors runs.
        viewModel.saveDraft(streamTitleSelector.getText(), streamDescriptionSelector.getText())
        // Detaching here and attaching in onResume keeps the listeners active only while the
        // fragment is resumed.
        viewModel.insetListeners.remove(keyboardListener)
        binding.scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        resetSelectors()
    }

    override fun onResume() {
        super.onResume()
        hideError()
        viewModel.insetListeners.add(keyboardListener)
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        binding.loginButtonPlaceholder.isVisible = false
        // The inset or orientation may have changed while paused.
        updateHeaders()
    }

    /**
     * The event's string is only shown as the message; Help opens the link from a string resource
     * through a chooser, and if no activity can handle it the error banner is shown instead.
     */
    private fun showHelpDialog(url: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(url)
            .setNegativeButton(R.string.close) { _, _ -> /* do nothing */ }
            .setPositiveButton(R.string.help) { _, _ ->
                activity?.let {
                    val intent = Intent.createChooser(
                        Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_streaming_howto))),
                        getString(R.string.select_a_browser_title)
                    )
                    try {
                        startActivity(intent)
                    } catch (err: ActivityNotFoundException) {
                        showError(getString(R.string.web_browser_not_found))
                    }
                }
            }
            .show()
    }

    /**
     * Only the first direct TextView child is relabelled; nested views are not searched, and with
     * no TextView child nothing changes.
     */
    private fun setSignButtonText(stringId: Int) {
        for (index in 0 until binding.signButton.childCount) {
            val view = binding.signButton.getChildAt(index)
            if (view is TextView) {
                view.text = requireContext().getString(stringId)
                break
            }
        }
    }

    /**
     * Exactly one header is visible. Portrait with inset 0 shows the large header; portrait with
     * inset 300 or any landscape layout shows the small one.
     */
    private fun updateHeaders() {
        val smallHeaderVisible = keyboardInsetHeight > 0 || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        smallHeader.setVisible(smallHeaderVisible)
        largeHeader.setVisible(!smallHeaderVisible)
    }

    private fun popBack() {
        NavControllerProvider.findNavController(this).popBackStack()
    }

    private fun resetSelectors() {
        streamTitleSelector.clear()
        streamDescriptionSelector.clear()
    }

    /**
     * Sets the banner to a fixed error color and flags the title field; hideError undoes each step
     * with the other color.
     */
    private fun showError(message: String) {
        binding.apply {
            errorText.isVisible = true
            errorText.text = message
            errorBanner.root.setBackgroundColor(-53457)
        }
        streamTitleSelector.setError(true)
    }

    private fun hideError() {
        binding.apply {
            errorText.isVisible = false
            errorText.text = null
            errorBanner.root.setBackgroundColor(-3087638)
        }
        streamTitleSelector.setError(false)
    }
}
