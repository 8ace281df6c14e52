package contacts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import g7.k_2;

import app.contacts.Contact;
import app.contacts.ContactRepository;
import app.contacts.OperationResult;

import app.di2.Injector;

import o1.b_2;

/**
 * Remembers the last loaded index so updateName targets the same contact.
 */
public class ContactEditViewModel extends DisposableViewModel {
    ContactRepository repository;
    private MutableLiveData<b_2<Contact>> resultData;
    private int contactIndex;

    public ContactEditViewModel() {
        Injector.inject(this);
        resultData = new MutableLiveData<>();
    }

    public LiveData<b_2<Contact>> getResultData() {
        return resultData;
    }

    public void loadContact(int contactIndex) {
        this.contactIndex = contactIndex;
        // A missing contact is still published, so the observer can clear its fields.
        b_2<Contact> contact = repository.findContactByUserId(contactIndex);
        resultData.m(contact);
    }

    public k_2<OperationResult> updateName(String userDisplayNameValue) {
        return repository.updateContact(o1.d_2.d(contactIndex), b_2.e(userDisplayNameValue));
    }
}
