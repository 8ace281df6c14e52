package ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.contacts.AccountManager
import app.contacts.ContactRepository
import app.contacts.MyContact
import app.contacts.OperationResult
import app.di2.Injector
import com.bravaren.manycam.account.DisposableViewModel
import g7.a_2
import g7.k_2
import javax.inject.Inject
import o1.b_2

/**
 * Exposes login state and the user's own contact to settings screens as read-only LiveData.
 */
class ContactsViewModel: DisposableViewModel() {

    @Inject
    lateinit var mAccount: AccountManager

    @Inject
    lateinit var mContactListStorage: ContactRepository

    private val loggedIn: MutableLiveData<Boolean> = MutableLiveData()
    private val contacts: MutableLiveData<MyContact> = MutableLiveData()

    init {
        // Fields are injected before the streams below subscribe to them.
        Injector.injectContactsViewModel(this)
        // Subscriptions are registered with addDisposable, tying their lifetime to this view
        // model.
        addDisposable(mAccount.getUserStateStream()
            .B { loggedIn.value = it.d(true) })
        addDisposable(mContactListStorage.observeMyContact()
            .B { contacts.value = it.g(null) })
    }

    fun getLoggedIn(): LiveData<Boolean> {
        return loggedIn
    }

    fun getContacts(): LiveData<MyContact> {
        return contacts
    }

    fun logout(): a_2 {
        return mAccount.logout()
    }

    /**
     * Returns the repository operation directly; the caller subscribes and handles the result.
     */
    fun refreshContacts(): k_2<OperationResult> {
        return mContactListStorage.refreshDiscriminator()
    }

    fun updateContact(
        email: String,
        firstName: String,
        lastName: String,
        userName: String
    ): k_2<OperationResult> {
        // Each profile field is wrapped by the same b_2.e call before it reaches the repository.
        return mContactListStorage.updateContactProfile(
            b_2.e(email),
            b_2.e(firstName),
            b_2.e(lastName),
            b_2.e(userName))
    }
}
