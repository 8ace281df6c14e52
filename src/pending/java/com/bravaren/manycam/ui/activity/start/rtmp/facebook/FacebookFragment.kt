/*
 * Lets the user set up a Facebook live stream (title, description, where to post, and the page,
 * group or privacy that goes with that choice) and then start it. The state lives in the
 * activity-scoped FacebookViewModel. onViewCreated wraps layout views in helper widgets and then
 * observes the view model's LiveData, whose callbacks write values back into those widgets. Clicks
 * either open a picker screen or call into the view model. The header switches between a large and
 * a small form depending on orientation and keyboard inset, and the inset is only listened to
 * between onResume and onPause.
 */
package com.bravaren.manycam.ui.activity.start.rtmp.facebook

import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.facebook.n0_2
import com.bravaren.manycam.R
import com.bravaren.manycam.data.facebook.FacebookFramework
import com.bravaren.manycam.ui.widgets.ActionButton
import com.bravaren.manycam.ui.widgets.InputField
import com.bravaren.manycam.ui.widgets.KeyboardInsetListener
import com.bravaren.manycam.ui.widgets.PrivacySelector
import common.Event
import common.NavActions
import databinding.FacebookFragmentLayoutBinding
import java.lang.ref.WeakReference
import navigation.NavControllerProvider
import org.json.JSONObject
import streaming.FacebookViewModel
import streaming.LargeHeaderView
import streaming.PrivacyOption
import streaming.ShareTarget
import streaming.SmallHeaderView
import views.OptionRow
import views.ScrollWatcher

class FacebookFragment : Fragment(R.layout.facebook_fragment_layout) {

    /**
     * Shared with the activity, so the picker screens reached through navigation can see and
     * change the same share target, privacy and target name that this fragment shows.
     */
    private val viewModel: FacebookViewModel by activityViewModels()

    private lateinit var binding: FacebookFragmentLayoutBinding
    private lateinit var scrollWatcher: ScrollWatcher

    private lateinit var largeHeader: LargeHeaderView
    private lateinit var smallHeader: SmallHeaderView

    private lateinit var streamTitleSelector: InputField
    private lateinit var streamDescriptionSelector: InputField

    private lateinit var whereToPostSelector: PrivacySelector
    private lateinit var whereToPostTargetSelector: OptionRow
    private lateinit var privacySelector: OptionRow

    /**
     * Last keyboard inset reported by the view model, in whatever unit keyboardInset reports. Any
     * value above zero means the keyboard is treated as open.
     */
    private var keyboardInsetHeight: Int = 0

    private lateinit var startStreamButton: ActionButton

    /**
     * Indexed by ShareTarget ordinal, so the resource array must list titles in the same order as
     * the enum.
     */
    private lateinit var whereToPostTitles: Array<String>
    /**
     * Indexed by PrivacyOption ordinal, with the same ordering requirement as whereToPostTitles.
     */
    private lateinit var privacyValues: Array<String>

    private val keyboardListener = object : KeyboardInsetListener {
        override fun onInsetChanged(insetHeight: Int) {
            // The inset is stored before refreshLayoutState runs, because updateHeaderLayout reads
            // keyboardInsetHeight.
            setKeyboardInsetHeight(insetHeight)
            refreshLayoutState()
        }
    }

    private fun navigateBack() {
        NavControllerProvider[this].navigateUp()
    }

    /**
     * Title and description are added only when non-empty, so a blank field leaves its key out of
     * the bundle entirely.
     */
    private fun buildShareArguments() = Bundle().also { bundle ->
        streamTitleSelector.text.takeIf { it.isNotEmpty() }
            ?.let { bundle.putString("title", it) }

        streamDescriptionSelector.text.takeIf { it.isNotEmpty() }
            ?.let { bundle.putString("description", it) }

        // Privacy is sent only for timeline posts, as a JSON string. For example, a privacy value
        // X becomes {"value":"X"}. Page and group targets carry no privacy key.
        if (viewModel.shareTarget == ShareTarget.ShareOnTimeline) {
            bundle.putString(
                "privacy",
                JSONObject().put(
                    "value",
                    viewModel.privacyOption.value
                ).toString()
            )
        }
    }

    private fun onClearFieldsClick(view: View) {
        streamTitleSelector.releaseFocus()
        streamDescriptionSelector.releaseFocus()
    }

    /**
     * Giving emptyView its own click listener makes that area consume taps, so they do not reach
     * the root view's listener that clears focus.
     */
    private fun onEmptyClick(view: View) {
        // Do nothing.
    }

    private fun onWhereToPostTargetClick(view: View) {
        // The title and description lose focus before the group or page picker opens.
        resetStreamFields()
        // The timeline target has no picker, so only group and page open a selection screen.
        when (viewModel.shareTarget) {
            ShareTarget.ShareInGroup -> NavControllerProvider[this].navigate(R.id.action_select_facebook_group)
            ShareTarget.ShareOnPage -> NavControllerProvider[this].navigate(R.id.action_select_facebook_page)
            else -> {
                // Do nothing.
            }
        }
    }

    /**
     * The typed text is pushed to the view model first, so it is stored there before startStream
     * is given the bundle built from the same fields.
     */
    private fun onStartStreamClick(view: View) {
        val streamTitle = streamTitleSelector.text
        val streamDescription = streamDescriptionSelector.text
        viewModel.updateStreamFields(streamTitle, streamDescription)
        viewModel.startStream(buildShareArguments())
    }

    private fun onErrorEvent(event: Event<String>) {
        // The hasBeenHandled check lets an event that was already shown be skipped when the
        // observer receives the current value again, for example after the view is recreated.
        if (!event.hasBeenHandled) {
            showErrorDialog(event.contentIfNotHandled)
        }
    }

    private fun onNavigateBackEvent(event: Event<*>) {
        if (!event.hasBeenHandled) {
            // The content is read and dropped. Only the navigation matters for this event.
            event.contentIfNotHandled
            navigateBack()
        }
    }

    private fun onLoginStateChanged(isLoggedIn: Boolean) {
        binding.apply {
            // When logged in, the start button and the small login button are visible and the
            // large login button is gone. When logged out, only the large login button shows and
            // the where-to-post row is disabled.
            startStreamButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
            facebookLoginButton.visibility = if (isLoggedIn) View.VISIBLE else View.GONE
            facebookLoginButtonLarge.visibility = if (isLoggedIn) View.GONE else View.VISIBLE
            whereToPostSelector.setEnabled(isLoggedIn)
        }
    }

    private fun onProfileUpdated(profile: n0_2?) {
        largeHeader.bindProfile(profile)
        smallHeader.bindProfile(profile)
    }

    private fun onStreamTitleChanged(title: String?) {
        streamTitleSelector.setText(title ?: "")
    }

    private fun onStreamDescriptionChanged(text: String?) {
        streamDescriptionSelector.setText(text ?: "")
    }

    private fun onLoginButtonClick(view: View) {
        viewModel.login(activity)
    }

    private fun onShareTargetChanged(target: ShareTarget) {
        // For example, ShareInGroup's ordinal picks the title at that same index of
        // facebook_stream_targets.
        whereToPostSelector.setValue(whereToPostTitles[target.ordinal])

        // Page and group swap the privacy row for the target row and change its title. Timeline
        // does the opposite. The row's value is filled separately by onTargetNameChanged.
        when (target) {
            ShareTarget.ShareOnPage -> {
                whereToPostTargetSelector.show()
                privacySelector.hide()
                whereToPostTargetSelector.setTitle(R.string.select_page_title)
            }
            ShareTarget.ShareInGroup -> {
                whereToPostTargetSelector.show()
                privacySelector.hide()
                whereToPostTargetSelector.setTitle(R.string.select_group_title)
            }
            ShareTarget.ShareOnTimeline -> {
                whereToPostTargetSelector.hide()
                privacySelector.show()
            }
            else -> {
                // Do nothing.
            }
        }
    }

    private fun onPrivacyChanged(privacy: PrivacyOption) {
        privacySelector.setValue(privacyValues[privacy.ordinal])
    }

    private fun onTargetNameChanged(targetName: String?) {
        whereToPostTargetSelector.setValue(targetName)
    }

    private fun onStartEnabledChanged(isEnabled: Boolean) {
        startStreamButton.setEnabled(isEnabled)
    }

    private fun onWhereToStreamClick(view: View) {
        // canSelectTarget gates both pickers, so taps on the where-to-post and privacy rows are
        // ignored while the view model does not allow a selection.
        if (viewModel.canSelectTarget()) {
            NavActions.navigate(
                NavControllerProvider[this],
                R.id.action_select_where_to_stream
            )
        }
    }

    private fun onPrivacyClick(view: View) {
        if (viewModel.canSelectTarget()) {
            NavActions.navigate(
                NavControllerProvider[this],
                R.id.action_select_facebook_privacy
            )
        }
    }

    private fun onLargeHeaderClick(view: View) {
        navigateBack()
    }

    private fun onLargeHeaderTouch(view: View) {
        // Do nothing.
    }

    private fun onSmallHeaderClick(view: View) {
        navigateBack()
    }

    private fun onSmallHeaderTouch(view: View) {
        // Do nothing.
    }

    private fun showErrorDialog(error: String?) {
        // A null message shows no dialog. The positive button has no listener, so it only
        // dismisses the dialog.
        error?.let {
            AlertDialog.Builder(context)
                .setTitle(R.string.err_title)
                .setCancelable(true)
                .setMessage(it)
                .setPositiveButton(R.string.close, null)
                .show()
        }
    }

    private fun refreshLayoutState() {
        updateHeaderLayout()
    }

    private fun setKeyboardInsetHeight(height: Int) {
        keyboardInsetHeight = height
    }

    private fun updateHeaderLayout() {
        // The small header is used in landscape or whenever the keyboard takes space. For example,
        // portrait with inset 0 shows the large header, while portrait with inset 300 or any
        // landscape state shows the small one.
        val showSmallHeader =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || keyboardInsetHeight > 0

        smallHeader.setVisible(showSmallHeader)
        largeHeader.setVisible(!showSmallHeader)
    }

    private fun resetStreamFields() {
        streamTitleSelector.releaseFocus()
        streamDescriptionSelector.releaseFocus()
    }

    /**
     * Orientation is read from resources at call time, so the header is recomputed as soon as the
     * configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateHeaderLayout()
    }

    override fun onPause() {
        super.onPause()
        // Text is saved to the view model before focus is released, so leaving the screen
        // (including to a picker) keeps what was typed.
        val streamTitle = streamTitleSelector.text
        val streamDescription = streamDescriptionSelector.text
        viewModel.updateStreamFields(streamTitle, streamDescription)
        resetStreamFields()
        // The listener is removed here and re-added in onResume, so inset changes only reach this
        // fragment while it is resumed.
        viewModel.keyboardInset.removeListener(keyboardListener)
    }

    override fun onResume() {
        super.onResume()
        viewModel.keyboardInset.addListener(keyboardListener)
        // The header is recomputed on resume because orientation or inset may have changed while
        // the listener was removed.
        updateHeaderLayout()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FacebookFragmentLayoutBinding.bind(view)
        binding.viewModel = viewModel

        // The view model receives the activity only through a WeakReference, so it does not keep
        // the activity alive.
        viewModel.setActivity(WeakReference(activity))

        // Both arrays must be loaded before whereToPostSelector is built below, since its initial
        // value is looked up in whereToPostTitles.
        whereToPostTitles = resources.getStringArray(R.array.facebook_stream_targets)
        privacyValues = resources.getStringArray(R.array.facebook_stream_privacy_values)

        // Tapping the background outside any control takes the focus from both text fields.
        view.setOnClickListener { onClearFieldsClick(it) }
        binding.emptyView.setOnClickListener { onEmptyClick(it) }

        // The standard login button gets the framework's permission list. The large button does
        // not log in directly; it calls viewModel.login.
        binding.facebookLoginButton.setPermissions(*FacebookFramework.PERMISSIONS)
        binding.facebookLoginButtonLarge.setOnClickListener { onLoginButtonClick(it) }

        val rtmpHeaderLarge = view.findViewById<View>(R.id.rtmp_header_large)
        largeHeader = LargeHeaderView(
            rtmpHeaderLarge,
            { onLargeHeaderClick(it) },
            { onLargeHeaderTouch(it) }
        )

        val rtmpHeaderSmall = view.findViewById<CardView>(R.id.rtmp_header_small)
        smallHeader = SmallHeaderView(
            rtmpHeaderSmall,
            { onSmallHeaderClick(it) },
            { onSmallHeaderTouch(it) }
        )

        streamTitleSelector =
            InputField(requireActivity(), view.findViewById(R.id.stream_title), R.string.stream_title)
        streamDescriptionSelector = InputField(
            requireActivity(),
            view.findViewById(R.id.stream_description),
            R.string.stream_description_title
        ).also {
            it.setMultiLine()
        }

        val whereToCreatePostLayout = view.findViewById<View>(R.id.where_to_post)
        whereToPostSelector = PrivacySelector(
            whereToCreatePostLayout,
            R.string.where_to_post_title,
            whereToPostTitles[viewModel.shareTarget.ordinal]
        )
        whereToCreatePostLayout.setOnClickListener { onWhereToStreamClick(it) }

        val privacyLayout = view.findViewById<View>(R.id.privacy)
        val privacyModesDivider = view.findViewById<View>(R.id.privacy_divider)
        privacySelector = OptionRow(privacyLayout, privacyModesDivider).also {
            it.setTitle(R.string.privacy_title)
        }
        privacyLayout.setOnClickListener { onPrivacyClick(it) }

        val whereToPostTargetLayout = view.findViewById<View>(R.id.where_to_post_target)
        val whereToPostTargetDivider = view.findViewById<View>(R.id.where_to_post_target_divider)
        whereToPostTargetSelector = OptionRow(
            whereToPostTargetLayout,
            whereToPostTargetDivider
        ).also {
            // The target row starts hidden. onShareTargetChanged shows it when the current target
            // is a page or group.
            it.hide()
        }
        whereToPostTargetLayout.setOnClickListener { onWhereToPostTargetClick(it) }

        val startStreamButtonLayout = view.findViewById<View>(R.id.start_stream_button)
        startStreamButton = ActionButton(startStreamButtonLayout as ViewGroup)
        startStreamButton.setOnClickListener { onStartStreamClick(it) }

        // Observers are registered only after every widget exists, because LiveData delivers its
        // current value to an active observer and these callbacks write straight into the widgets.
        // They are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        viewModel.errors.observe(viewLifecycleOwner) { onErrorEvent(it) }
        viewModel.navigateBackEvents.observe(viewLifecycleOwner) { onNavigateBackEvent(it) }
        viewModel.loginState.observe(viewLifecycleOwner) { onLoginStateChanged(it) }
        viewModel.profile.observe(viewLifecycleOwner) { onProfileUpdated(it) }
        viewModel.streamTitle.observe(viewLifecycleOwner) { onStreamTitleChanged(it) }
        viewModel.streamDescription.observe(viewLifecycleOwner) { onStreamDescriptionChanged(it) }
        viewModel.shareTargetUpdates.observe(viewLifecycleOwner) { onShareTargetChanged(it) }
        viewModel.privacyUpdates.observe(viewLifecycleOwner) { onPrivacyChanged(it) }
        viewModel.targetName.observe(viewLifecycleOwner) { onTargetNameChanged(it) }
        viewModel.startEnabled.observe(viewLifecycleOwner) { onStartEnabledChanged(it) }

        val scrollView = view.findViewById<ScrollView>(R.id.stream_setup)
        val scrollListener = ViewTreeObserver.OnScrollChangedListener {
            updateHeaderElevation(view, scrollView, rtmpHeaderSmall)
        }
        // The scroll listener is attached to the window's ViewTreeObserver only while the
        // ScrollView is attached and is removed on detach, so it is not left registered after the
        // view goes away.
        scrollView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnScrollChangedListener(scrollListener)
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
            }
        })
        scrollWatcher = ScrollWatcher(scrollView)
    }

    /**
     * Sets the small header's elevation to 5dp while the ScrollView is scrolled away from the top.
     */
    private fun updateHeaderElevation(
        view: View,
        scrollView: ScrollView,
        rtmpHeaderSmall: CardView
    ) {
        // No context means the view is not usable, so the elevation is left unchanged. The dp
        // value is converted to pixels using the display density; for example, 5dp at density 2.0
        // becomes 10px.
        view.context?.let { context ->
            rtmpHeaderSmall.cardElevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                if (scrollView.scrollY == 0) 0f else 5f,
                context.resources.displayMetrics
            )
        }
    }
}
