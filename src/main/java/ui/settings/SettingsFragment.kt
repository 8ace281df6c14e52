/*
 * Settings screen that shows the account row, output resolution and app version, and opens
 * sub-screens as children when a row is tapped. onCreateView inflates the layout, binds the views,
 * obtains each child fragment through the parent fragment manager and observes the activity-scoped
 * SettingsViewModel's three LiveData streams. Login-state changes reset the account row and clear
 * profileOpened. Contact changes fill in name, email and initials, and open the profile once when
 * the email is unconfirmed. Each show* method adds a child only when hasChild() is false, so a tap
 * while a child is showing does nothing.
 */
package ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import app.contacts.MyContact
import app.login.LoginSelectionFragment
import app.media.FragmentHelper
import app.media.Size2
import app.topbar.ChildAwareFragment
import com.annimon.stream.OptionalBoolean
import com.bravaren.manycam.R
import contacts.TextUtil

class SettingsFragment : ChildAwareFragment() {

    /**
     * Scoped to the activity, so the instance and its stream subscriptions outlive this fragment's
     * view and are shared with other fragments of the same activity.
     */
    private val viewModel: SettingsViewModel by activityViewModels()

    private lateinit var mAccountView: View
    private lateinit var mAccountTopText: TextView
    private lateinit var mAccountBottomText: TextView
    private lateinit var mResolutionField : TextView
    private lateinit var mLoadingProgressBar : ProgressBar
    private lateinit var mNoPhotoPlaceHolder : ImageView
    private lateinit var mPhotoText : TextView

    private lateinit var mLoginSelectionFragment: LoginSelectionFragment
    private lateinit var mOutputResolutionSelectionFragment: OutputResolutionFragment
    private lateinit var mSourcesSettingsFragment: SourcesSettingsFragment
    private lateinit var mConnectionSettingsFragment: ConnectionSettingsFragment

    /**
     * Null until the addChildFragment callback in showProfile delivers the created instance; after
     * that every later open reuses it.
     */
    private var profileFragment: ProfileFragment? = null
    /**
     * Guards the automatic profile open in onAccountChanged so it fires once, until the next
     * login-state change clears it.
     */
    private var profileOpened = false

    private fun showOutputResolutionFragment() {
        if (!hasChild())
            addChild(mOutputResolutionSelectionFragment)
    }

    private fun showSourcesSettings() {
        if (!hasChild())
            addChild(mSourcesSettingsFragment)
    }

    /**
     * Logged in with no contact yet shows a loading state. Logged in with a contact leaves the
     * fields as updateAccountInfo last set them. Logged out shows the login prompt with the
     * placeholder photo. The click listener is rebound on each call so taps follow the current
     * state.
     */
    private fun updateAccountView() {
        if (viewModel.isLoggedIn) {
            mAccountView.setOnClickListener(this::onAccountClickLoggedIn)
            if (!viewModel.hasUserInfo) {
                mNoPhotoPlaceHolder.visibility = View.GONE
                mLoadingProgressBar.visibility = View.VISIBLE
                mPhotoText.visibility = View.GONE
                mAccountTopText.visibility = View.VISIBLE
                mAccountBottomText.visibility = View.GONE
                mAccountTopText.text = getString(R.string.loading)
            }
        } else {
            mAccountTopText.visibility = View.VISIBLE
            mAccountTopText.text = getString(R.string.title_login)
            mAccountBottomText.visibility = View.GONE
            mAccountView.setOnClickListener(this::onAccountClickLoggedOut)
            mNoPhotoPlaceHolder.visibility = View.VISIBLE
            mLoadingProgressBar.visibility = View.GONE
            mPhotoText.visibility = View.GONE
        }
    }

    private fun onAccountClickLoggedIn(@Suppress("UNUSED_PARAMETER") v: View) {
        showProfile()
    }

    private fun onAccountClickLoggedOut(@Suppress("UNUSED_PARAMETER") v: View) {
        showLoginSelection()
    }

    /**
     * Reuses the back handling: a child first gets to consume it, otherwise this screen is
     * dismissed; the returned flag is not needed for a click.
     */
    private fun onCloseClick(@Suppress("UNUSED_PARAMETER") v: View) {
        isBlocking()
    }

    private fun onOutputResolutionClick(@Suppress("UNUSED_PARAMETER") v: View) {
        showOutputResolutionFragment()
    }

    private fun onSourcesClick(@Suppress("UNUSED_PARAMETER") v: View){
        showSourcesSettings()
    }

    private fun onConnectionClick(@Suppress("UNUSED_PARAMETER") v: View) {
        showConnectionSettings()
    }

    private fun onHelpClick(@Suppress("UNUSED_PARAMETER") v: View) {
        openHelpLink()
    }

    private fun onVersionClick(@Suppress("UNUSED_PARAMETER") v: View){
        onVersionClicked()
    }

    private fun newLoginSelectionFragment() : ChildAwareFragment {
        return LoginSelectionFragment()
    }

    private fun newOutputResolutionFragment() : ChildAwareFragment {
        return OutputResolutionFragment()
    }

    private fun newSourcesSettingsFragment() : ChildAwareFragment {
        return SourcesSettingsFragment()
    }

    private fun newConnectionSettingsFragment() : ChildAwareFragment {
        return ConnectionSettingsFragment()
    }

    /**
     * loadState itself is not read; updateAccountView re-reads the state from the ViewModel.
     */
    private fun onLoginStateChanged(loadState: OptionalBoolean) {
        updateAccountView()
        // Clearing the flag lets the next contact with an unconfirmed email open the profile
        // again.
        profileOpened = false
    }

    private fun onAccountChanged(info: MyContact?) {
        updateAccountInfo(info)
        // For example, a contact with emailConfirmed false opens the profile on its first
        // delivery, and later deliveries are skipped until the login state changes.
        if (info != null && !info.emailConfirmed && !profileOpened) {
            profileOpened = true
            showProfile()
        }
    }

    private fun onResolutionChanged(size: Size2) {
        mResolutionField.text = size.format('x')
    }

    private fun updateAccountInfo(info: MyContact?) {
        // The spinner is hidden even when logged out; the text and photo fields change only while
        // logged in.
        mLoadingProgressBar.visibility = View.GONE
        if (viewModel.isLoggedIn) {
            // A null info gives a blank name, as empty names do, and falls through to the email
            // branch.
            val fullName = "${info?.firstName.orEmpty()} ${info?.lastName.orEmpty()}"
            val em = info?.email

            // fullName always contains the joining space, so the blank check decides this branch.
            // For example, first name "Ann" with a null last name gives "Ann " and takes it, while
            // both null gives " " and falls to the email branch.
            if (!fullName.isBlank()) {
                mAccountTopText.visibility = View.VISIBLE
                mAccountTopText.text = fullName

                if (em == null || em.isBlank()) {
                    mAccountBottomText.visibility = View.GONE
                } else {
                    mAccountBottomText.visibility = View.VISIBLE
                    mAccountBottomText.text = em
                }

                mNoPhotoPlaceHolder.visibility = View.GONE
                mPhotoText.visibility = View.VISIBLE
                // The ARGB literals exceed Int.MAX_VALUE, so toInt keeps the bit pattern as a
                // negative Int, which is what the colour setters expect.
                mPhotoText.setTextColor(0xFF9013FE.toInt())
                mPhotoText.setBackgroundColor(0xFFF1E6FB.toInt())
                mPhotoText.text = TextUtil.initials(fullName)
            } else {
                mAccountTopText.visibility = View.VISIBLE
                mAccountBottomText.visibility = View.GONE
                // em may be null here, which leaves the top text empty.
                mAccountTopText.text = em
                mNoPhotoPlaceHolder.visibility = View.VISIBLE
                mPhotoText.visibility = View.GONE
            }
        }
    }

    private fun showConnectionSettings() {
        if (!hasChild()) {
            addChild(mConnectionSettingsFragment)
        }
    }

    private fun openHelpLink() {
        val intent = Intent.createChooser(
            Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.how_to_link))),
            getString(R.string.select_a_browser_title)
        )
        // startActivity throws when no activity can handle the intent, and the catch turns that
        // into a toast instead of a crash.
        try {
            startActivity(intent)
        } catch (ex: Exception) {
            Toast.makeText(context, R.string.web_browser_not_found, Toast.LENGTH_LONG).show()
        }
    }

    private fun showLoginSelection() {
        if (!hasChild()) {
            mLoginSelectionFragment.setDrawer(null)
            addChild(mLoginSelectionFragment)
        }
    }

    /**
     * Reuses the stored ProfileFragment when there is one. Otherwise addChildFragment is given the
     * flag argument and the id key, and the callback stores the instance it creates.
     */
    private fun showProfile() {
        if (!hasChild()) {
            if (profileFragment != null) {
                addChild(profileFragment!!)
            } else {
                addChildFragment(ProfileFragment::class.java,
                    Bundle().apply {
                        putBoolean("is_opened_from_settings", true)
                    },
                    ProfileFragment.FRAGMENT_ID
                ) {
                    onProfileFragmentCreated(it)
                }
            }
        }
    }

    private fun onProfileFragmentCreated(f: ChildAwareFragment) {
        // The cast throws if addChildFragment delivers any other type.
        profileFragment = f as ProfileFragment
    }

    private fun onVersionClicked() {
    }

    //-------------------------------------------------------------------------------------------
    // Override: Fragment
    //-------------------------------------------------------------------------------------------
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
        ): View {
        // savedInstanceState carries the child ids written by onSaveInstanceState.
        restoreChildren(savedInstanceState)
        val v = inflater.inflate(R.layout.settings_fragment, container, false)

        v.findViewById<ImageButton>(R.id.button_close).setOnClickListener(this::onCloseClick)
        mAccountView = v.findViewById(R.id.account_data)
        mAccountTopText = v.findViewById(R.id.account_top_text_field)
        mAccountBottomText = v.findViewById(R.id.account_bottom_text_field)
        mLoadingProgressBar = v.findViewById(R.id.loading_contact_data_progress_bar)
        mNoPhotoPlaceHolder = v.findViewById(R.id.no_photo_placeholder)
        mPhotoText = v.findViewById(R.id.photo_text)
        val policy = v.findViewById<TextView>(R.id.privacy_policy_button)
        policy.movementMethod = LinkMovementMethod.getInstance()
        val tos = v.findViewById<TextView>(R.id.tos_button)
        tos.movementMethod = LinkMovementMethod.getInstance()

        val ver = v.findViewById<TextView>(R.id.version)
        val ver2 = "2.5.1"
        // ver1 appends "d" to ver2; ver1 and ver3 fill the two arguments of the about_version
        // string.
        val ver1 = ver2 + "d"
        val ver3 = 11110
        ver.text = getString(R.string.about_version, ver1, ver3)

        v.findViewById<View>(R.id.output_resolution).setOnClickListener(this::onOutputResolutionClick)
        v.findViewById<View>(R.id.sources_item).setOnClickListener(this::onSourcesClick)
        v.findViewById<View>(R.id.connection_item).setOnClickListener(this::onConnectionClick)
        v.findViewById<View>(R.id.help_item).setOnClickListener(this::onHelpClick)
        v.findViewById<View>(R.id.version).setOnClickListener(this::onVersionClick)

        mResolutionField = v.findViewById(R.id.output_resolution_value)

        // The lambda supplies a fresh instance when needed; each cast throws if the key maps to a
        // fragment of another type. The keys match those used in onSaveInstanceState.
        mLoginSelectionFragment = FragmentHelper.findOrCreate(
            LoginSelectionFragment.selectionKey, parentFragmentManager
        ) {newLoginSelectionFragment()} as LoginSelectionFragment

        mOutputResolutionSelectionFragment = FragmentHelper.findOrCreate(
            OutputResolutionFragment.getFragmentId(), parentFragmentManager
        ) {newOutputResolutionFragment()} as OutputResolutionFragment

        mSourcesSettingsFragment = FragmentHelper.findOrCreate(
            SourcesSettingsFragment.getFragmentId(), parentFragmentManager
        ) {newSourcesSettingsFragment()} as SourcesSettingsFragment

        mConnectionSettingsFragment = FragmentHelper.findOrCreate(
            ConnectionSettingsFragment.id, parentFragmentManager
        ) {newConnectionSettingsFragment()} as ConnectionSettingsFragment

        // Observers are bound to viewLifecycleOwner, so they stop with the view, and a re-created
        // view gets each stream's latest value on subscribing. userInfo has no initial value, so
        // onAccountChanged first runs once a contact or null is posted.
        viewModel.loginState.observe(viewLifecycleOwner, this::onLoginStateChanged)
        viewModel.userInfo.observe(viewLifecycleOwner, this::onAccountChanged)
        viewModel.resolution.observe(viewLifecycleOwner, this::onResolutionChanged)

        return v
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A fragment that has no container id reports 0, so only children with a real id are
        // saved, each under its own key.
        if (mLoginSelectionFragment.id != 0)
            outState.putInt(LoginSelectionFragment.selectionKey, mLoginSelectionFragment.id)
        // A null profileFragment counts as 0 here, so the !! on the next line runs only when it is
        // non-null.
        if ((profileFragment?.id ?: 0) != 0)
            outState.putInt(ProfileFragment.FRAGMENT_ID, profileFragment!!.id)
        if (mOutputResolutionSelectionFragment.id != 0)
            outState.putInt(OutputResolutionFragment.getFragmentId(), mOutputResolutionSelectionFragment.id)
        if (mSourcesSettingsFragment.id != 0)
            outState.putInt(SourcesSettingsFragment.getFragmentId(), mSourcesSettingsFragment.id)
        if (mConnectionSettingsFragment.id != 0)
            outState.putInt(ConnectionSettingsFragment.id, mConnectionSettingsFragment.id)
    }

    override fun isBlocking(): Boolean {
        // A child that consumes the back action keeps this screen open; otherwise the screen is
        // dismissed before deferring to the base result.
        if (handleBackPressed()) {
            return true
        }
        dismiss()
        return super.isBlocking()
    }

    //-------------------------------------------------------------------------------------------
    // Override: ChildAwareFragment
    //-------------------------------------------------------------------------------------------
    override fun getScreenName(): String {
        return settingsId
    }

    companion object {
        /**
         * Exposes the getter as a static method to Java callers.
         */
        @JvmStatic
        val settingsId = "settings_fragment_id"
    }

}
