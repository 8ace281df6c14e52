package contacts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import io.reactivex.Single;

import app.contacts.Contact;
import app.contacts.ContactRepository;
import app.contacts.OperationResult;

import app.di2.Injector;

import app.functional.Optional;
import app.functional.OptionalInt;

import javax.inject.Inject;

/**
 * Remembers the last loaded index so updateName targets the same contact.
 */
public class ContactEditViewModel extends DisposableViewModel {
    @Inject ContactRepository repository;
    private MutableLiveData<Optional<Contact>> resultData;
    private int contactIndex;

    public ContactEditViewModel() {
        Injector.inject(this);
        resultData = new MutableLiveData<>();
    }

    public LiveData<Optional<Contact>> getResultData() {
        return resultData;
    }

    public void loadContact(int contactIndex) {
        this.contactIndex = contactIndex;
        // A missing contact is still published, so the observer can clear its fields.
        Optional<Contact> contact = repository.findContactByRowId(contactIndex);
        resultData.setValue(contact);
    }

    public Single<OperationResult> updateName(String userDisplayNameValue) {
        return repository.updateContact(OptionalInt.of(contactIndex), Optional.of(userDisplayNameValue));
    }
}
