/*
 * Holds the current cursor over contacts from ContactRepository and republishes it, together with
 * its row count, whenever the repository reports a contact change. It also relays connection
 * states from RemoteClient. Both streams are observed on the main thread and registered with
 * DisposableViewModel's disposables. It keeps the expanded flag for the pending list, and forwards
 * add and delete requests to the repository as Singles.
 */
package contacts;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import io.reactivex.Single;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import app.functional.Optional;
import app.functional.OptionalInt;

import javax.inject.Inject;


import api.ConnectionState;
import app.contacts.ContactRepository;
import app.contacts.OperationResult;
import app.contacts.RemoteClient;
import app.di2.Injector;

public class ContactViewModel extends DisposableViewModel {

    @Inject ContactRepository repository;
    @Inject RemoteClient sessionRepository;
    // live data
    private final MutableLiveData<Cursor> cursorData;
    private final MutableLiveData<Integer> countData;
    private final MutableLiveData<Boolean> expandedData;
    private final MutableLiveData<ConnectionState> connectionData;
    // cursor
    private Cursor contactsCursor;

    /**
     * Injector.inject must run first, because the injected fields are used right after it. The
     * first cursor is loaded here, so countData and cursorData already hold values before any
     * observer attaches.
     */
    public ContactViewModel() {
        Injector.inject(this);
        cursorData = new MutableLiveData<>();
        countData = new MutableLiveData<>();
        expandedData = new MutableLiveData<>(Boolean.FALSE);
        connectionData = new MutableLiveData<>();
        setCursor(repository.getContactsCursor());
        addDisposable(repository.observeContactChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onContactsChanged));
        addDisposable(sessionRepository.getStateEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(connectionData::setValue));
    }

    /**
     * The emitted value is ignored; any change re-queries the whole cursor.
     */
    private void onContactsChanged(OptionalInt value) {
        setCursor(repository.getContactsCursor());
    }

    /**
     * The new cursor is published before the old one is closed, so observers switch away before
     * the old one becomes unusable. The cursor passed in must be non-null, since getCount is
     * called on it.
     */
    private void setCursor(Cursor cursor) {
        var prev = contactsCursor;
        this.contactsCursor = cursor;
        countData.setValue(contactsCursor.getCount());
        cursorData.setValue(contactsCursor);
        if (prev != null) {
            prev.close();
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (contactsCursor != null) {
            contactsCursor.close();
        }
    }

    public Single<OperationResult> deleteRequest(int localContactId) {
        return repository.deleteContact(OptionalInt.of(localContactId));
    }

    public LiveData<ConnectionState> getConnectionData() {
        return connectionData;
    }

    public LiveData<Cursor> getCursorData() {
        return cursorData;
    }

    public LiveData<Integer> getCountData() {
        return countData;
    }

    public LiveData<Boolean> getExpandedData() {
        return expandedData;
    }

    public boolean hasPendingRequests() {
        return countData.getValue() != null && countData.getValue() > 0;
    }

    /**
     * Opens only when the list was closed and there are pending requests; a null value counts as
     * closed. Example: false with a count of 3 becomes true, true becomes false, and false with a
     * count of 0 stays false.
     */
    public void toggleExpanded() {
        expandedData.setValue(!(expandedData.getValue() != null ? expandedData.getValue() : Boolean.FALSE) && hasPendingRequests());
    }

    /**
     * Null arguments become empty Optionals, so callers pass null for whichever of name, email or
     * tag they do not use.
     */
    public Single<OperationResult> createContact(String name, String contactEmail, String discriminatorText) {
        return repository.addContact(Optional.ofNullable(name), Optional.ofNullable(contactEmail), Optional.ofNullable(discriminatorText));
    }
}
