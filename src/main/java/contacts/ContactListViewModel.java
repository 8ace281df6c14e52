/*
 * Bridges the contact repository and the remote client to the contact screen. The constructor
 * subscribes to repository streams, caches the own contact and the online ids for synchronous
 * checks, and turns change events into LiveData values on the main thread. Operations hand back
 * the repository's Single or Completable for the screen to subscribe to.
 */
package contacts;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import app.functional.Optional;
import app.functional.OptionalInt;

import javax.inject.Inject;

import java.util.Set;

import api.ConnectionState;
import app.contacts.ContactRepository;
import app.contacts.MyContact;
import app.contacts.OperationResult;
import app.contacts.RemoteClient;
import app.di2.Injector;

/**
 * The contact list's state: the contacts cursor, presence, the socket's state, and the contact
 * operations by contact index (the contact's id, the cursor's first column). The socket is held
 * (acquired) while this view model lives.
 */
public class ContactListViewModel extends DisposableViewModel {

    @Inject ContactRepository repository;
    @Inject RemoteClient remoteClient;

    /**
     * Holds the time in milliseconds of the last contact change, not a count, starting at 0, so
     * each change is a new value for observers.
     */
    private final MutableLiveData<Long> contactCount = new MutableLiveData<>(0L);
    private final MutableLiveData<Integer> unreadCount = new MutableLiveData<>();
    private final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
    private Optional<MyContact> myContact = Optional.empty();
    private Set<Integer> onlineUserIds;

    public ContactListViewModel() {
        // The following lines use the @Inject fields at once, so this call must come first.
        Injector.registerSurfaceRenderer(this);
        remoteClient.acquire();
        // This subscription and the next have no observeOn, so the cached fields may be written on
        // whatever thread the repository emits on.
        addDisposable(repository.observeMyContact().subscribe(contact -> myContact = contact));
        addDisposable(repository.observeOnlineUserIds().subscribe(ids -> onlineUserIds = ids.orElse(null)));
        // A changed contact list is told by its time; a user's presence or a chat's unread count
        // by the user's id, -1 for all rows.
        addDisposable(repository.observeContactChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(change -> contactCount.setValue(System.currentTimeMillis())));
        addDisposable(repository.observeUserStatusChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userId -> unreadCount.setValue(userId.orElse(-1))));
        // A count change also sets -1, which refreshes every row.
        addDisposable(repository.observeContactCount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> unreadCount.setValue(-1)));
        addDisposable(remoteClient.getStateEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectionState::setValue));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Balances the acquire in the constructor.
        remoteClient.release();
    }

    public LiveData<Long> contactCount() {
        return contactCount;
    }

    public LiveData<Integer> unreadCount() {
        return unreadCount;
    }

    public LiveData<ConnectionState> connectionState() {
        return connectionState;
    }

    public Cursor contactsCursor() {
        return repository.getAllContactsCursor();
    }

    /** Asks the server for the contact list; the cursor follows through contactCount. */
    public void loadContacts() {
        // Both success and error are consumed, so a failed fetch does not reach RxJava's global
        // error handler.
        addDisposable(repository.fetchMyContact().subscribe(() -> { }, error -> { }));
    }

    public Completable refreshAll() {
        return repository.fetchMyContact();
    }

    /** The profile needs its names before contacts can be added. */
    public boolean needsProfile() {
        // False while the own contact is still unknown, so no profile prompt appears before it
        // loads.
        return myContact.isPresent() && myContact.get().hasEmptyFields();
    }

    public boolean isOnline(int userId) {
        // Reads the field once, so a concurrent write cannot fall between the null check and the
        // lookup; null counts as offline.
        Set<Integer> ids = onlineUserIds;
        return ids != null && ids.contains(userId);
    }

    public boolean isOutgoingCall(int callerId) {
        // False until the own contact is known; for example, own id 7 and callerId 7 give true.
        return myContact.isPresent() && myContact.get().getUserId() == callerId;
    }

    /** A call channel with the contact whose user id is given. */
    public Single<String> requestCall(int contactId) {
        // The id is sent as its decimal string, so 42 becomes "42".
        return repository.getChannel(Optional.of(Integer.toString(contactId)));
    }

    public Single<OperationResult> acceptContact(int contactIndex) {
        return repository.acceptContact(OptionalInt.of(contactIndex));
    }

    public Single<OperationResult> rejectContact(int contactIndex) {
        return repository.rejectContact(OptionalInt.of(contactIndex));
    }

    public Single<OperationResult> banContact(int contactIndex) {
        return repository.banContact(OptionalInt.of(contactIndex));
    }

    public Single<OperationResult> unblockContact(int contactIndex) {
        // Unblocking maps to the repository's unban operation.
        return repository.unbanContact(OptionalInt.of(contactIndex));
    }

    public Single<OperationResult> deleteContact(int contactIndex) {
        return repository.deleteContact(OptionalInt.of(contactIndex));
    }
}
