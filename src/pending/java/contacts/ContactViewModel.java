package contacts;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import g7.k_2;

import o1.b_2;
import o1.d_2;

import app.contacts.ConnectionState;
import app.contacts.ContactRepository;
import app.contacts.OperationResult;
import app.contacts.RemoteClient;
import app.di2.Injector;

public class ContactViewModel extends DisposableViewModel {

    ContactRepository repository;
    RemoteClient sessionRepository;
    // live data
    private final MutableLiveData<Cursor> cursorData;
    private final MutableLiveData<Integer> countData;
    private final MutableLiveData<Boolean> loadingData;
    private final MutableLiveData<ConnectionState> connectionData;
    // cursor
    private Cursor contactsCursor;

    public ContactViewModel() {
        Injector.inject(this);
        cursorData = new MutableLiveData<>();
        countData = new MutableLiveData<>();
        loadingData = new MutableLiveData<>(Boolean.FALSE);
        connectionData = new MutableLiveData<>();
        setCursor(repository.getAllContactsCursor());
        // Every change requeries all contacts and replaces the cursor; the change value itself is
        // ignored.
        addDisposable(repository.observeContactChanges()
                .y(i7.a_2.c())
                .B(this::onContactsChanged));
        addDisposable(sessionRepository.getStateEvents().B(connectionData::m));
    }

    private void onContactsChanged(d_2 value) {
        setCursor(repository.getAllContactsCursor());
    }

    /**
     * The new cursor is published before the previous one is closed, so observers never hold a
     * closed cursor as the current value.
     */
    private void setCursor(Cursor cursor) {
        var prev = contactsCursor;
        this.contactsCursor = cursor;
        countData.m(contactsCursor.getCount());
        cursorData.m(contactsCursor);
        if (prev != null) {
            prev.close();
        }
    }

    public k_2<OperationResult> deleteRequest(int localContactId) {
        return repository.deleteContact(d_2.d(localContactId));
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

    public LiveData<Boolean> getLoadingData() {
        return loadingData;
    }

    public boolean hasPendingRequests() {
        return countData.getValue() != null && countData.getValue() > 0;
    }

    public void toggleExpanded() {
        // Expanding is allowed only while there are pending requests; with none it always
        // collapses to false.
        loadingData.m(!(loadingData.getValue() != null ? loadingData.getValue() : Boolean.FALSE) && hasPendingRequests());
    }

    public k_2<OperationResult> createContact(String name, String contactEmail, String discriminatorText) {
        // Null arguments become empty optionals, so exactly the fields the fragment supplies are
        // sent.
        return repository.addContact(b_2.f(name), b_2.f(contactEmail), b_2.f(discriminatorText));
    }
}
