/*
 * Exposes the signed-in state and the user's own contact record as main-thread LiveData. It also
 * forwards logout, contact sync and profile edits to the injected account manager and contact
 * repository. The init block injects the fields first, then subscribes to both repository streams
 * and hands each subscription to addDisposable. The action methods return the repository's Rx
 * types without subscribing to them here.
 */
package ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.contacts.AccountManager
import app.contacts.ContactRepository
import app.contacts.MyContact
import app.contacts.OperationResult
import app.di2.Injector
import com.bravaren.manycam.account.DisposableViewModel
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import app.functional.Optional

class ContactsViewModel: DisposableViewModel() {

    @Inject
    lateinit var mAccount: AccountManager

    @Inject
    lateinit var mContactListStorage: ContactRepository

    private val loggedIn: MutableLiveData<Boolean> = MutableLiveData()
    private val contacts: MutableLiveData<MyContact> = MutableLiveData()

    init {
        // Injection has to run before the subscriptions below, because they read the lateinit
        // fields and would throw if those were still unset.
        Injector.injectContactsViewModel(this)
        // An empty Optional from the user-state stream is published as true, not false.
        addDisposable(mAccount.getUserStateStream().observeOn(AndroidSchedulers.mainThread())
            .subscribe { loggedIn.value = it.orElse(true) })
        // An empty Optional publishes null, so observers of getContacts must handle a null
        // MyContact.
        addDisposable(mContactListStorage.observeMyContact().observeOn(AndroidSchedulers.mainThread())
            .subscribe { contacts.value = it.orElse(null) })
    }

    fun getLoggedIn(): LiveData<Boolean> {
        return loggedIn
    }

    fun getContacts(): LiveData<MyContact> {
        return contacts
    }

    fun logout(): Completable {
        return mAccount.logoutAsync()
    }

    fun refreshContacts(): Single<OperationResult> {
        return mContactListStorage.syncContactList()
    }

    fun updateContact(
        email: String,
        firstName: String,
        lastName: String,
        userName: String
    ): Single<OperationResult> {
        // Each profile field is wrapped in an Optional before it reaches the repository.
        return mContactListStorage.updateContactProfile(
            Optional.of(email),
            Optional.of(firstName),
            Optional.of(lastName),
            Optional.of(userName))
    }
}
