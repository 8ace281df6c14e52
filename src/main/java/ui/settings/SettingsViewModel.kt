/*
 * Turns three reactive streams, for login state, the user's own contact and output resolution,
 * into LiveData for the settings screen. init injects the dependencies, then subscribes to each
 * stream and registers each subscription with addDisposable. Handlers use postValue, so emissions
 * from any thread reach observers on the main thread, and rapid updates may coalesce to the latest
 * value.
 */
package ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.contacts.AccountManager
import app.contacts.ContactRepository
import app.contacts.MyContact
import app.di2.Injector
import app.media.Size2
import app.session.AppSettings
import com.bravaren.manycam.account.DisposableViewModel
import app.functional.Optional
import com.annimon.stream.OptionalBoolean
import javax.inject.Inject

class SettingsViewModel : DisposableViewModel() {
    @Inject lateinit var mAccount: AccountManager
    @Inject lateinit var mContactListStorage: ContactRepository
    @Inject lateinit var mSettings: AppSettings
    /**
     * Starts as an empty OptionalBoolean, so isLoggedIn has a value before the first emission and
     * reads it as false.
     */
    private val loginStateData = MutableLiveData(OptionalBoolean.empty())
    private val userInfoData = MutableLiveData<MyContact>()
    private val resolutionData = MutableLiveData<Size2>()

    val loginState : LiveData<OptionalBoolean> get() = loginStateData
    val userInfo : LiveData<MyContact> get() = userInfoData
    val resolution : LiveData<Size2> get() = resolutionData

    /**
     * False before the first contact arrives and whenever an absent contact was posted.
     */
    val hasUserInfo : Boolean get() = (userInfoData.value != null)
    val isLoggedIn : Boolean get() = loginStateData.value!!.orElse(false)

    init {
        // Must run before the subscriptions below, which read the injected fields.
        Injector.inject(this)
        addDisposable(mAccount.userStateStream.subscribe(this::onLoginStateChanged))
        addDisposable(mContactListStorage.observeMyContact().subscribe(this::onProfileChanged))
        addDisposable(mSettings.outputResolutionChanges.subscribe(this::onResolutionUpdated))
    }

    // Handlers -------------------------------------------------------------------------------
    private fun onLoginStateChanged(loadState: OptionalBoolean) {
        loginStateData.postValue(loadState)
    }

    private fun onProfileChanged(contact: Optional<MyContact>) {
        // An absent contact is posted as null, which the fragment shows as a missing name and
        // email.
        userInfoData.postValue(contact.orElse(null))
    }

    private fun onResolutionUpdated(size: Size2) {
        resolutionData.postValue(size)
    }
}
