/*
 * Turns the user's own contact record, as ContactRepository emits it, into an email address and a
 * VerificationState. It also starts the resend and recheck requests. The awaitingVerification
 * flag, set by requestVerification, decides whether an unconfirmed record shows as NotVerified or
 * stays None.
 */
package contacts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import app.contacts.ContactRepository;
import app.contacts.MyContact;

import app.di2.Injector;

import app.functional.Optional;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import javax.inject.Inject;

public class VerifyEmailViewModel extends DisposableViewModel {

    @Inject ContactRepository repository;

    private boolean awaitingVerification = false;

    public enum VerificationState {None, NotVerified, LinkResent, Confirmed}

    private MutableLiveData<VerificationState> stateData;

    private MutableLiveData<String> emailData;

    public VerifyEmailViewModel() {
        Injector.inject(this);
        stateData = new MutableLiveData<>();
        emailData = new MutableLiveData<>();
        addDisposable(repository.observeMyContact().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onUserLoaded));
    }

    /**
     * An empty Optional changes nothing. Example: before any recheck, an unconfirmed address gives
     * None. After requestVerification, an unconfirmed record gives NotVerified. A confirmed record
     * gives Confirmed either way.
     */
    private void onUserLoaded(Optional<MyContact> value) {
        if (value.isPresent()) {
            var contact = value.get();
            emailData.setValue(contact.getEmail());
            if (contact.getEmailConfirmed()) {
                stateData.setValue(VerificationState.Confirmed);
            } else {
                stateData.setValue(awaitingVerification ? VerificationState.NotVerified : VerificationState.None);
            }
        }
    }

    /**
     * postValue queues the update for the main thread instead of setting it at once.
     */
    private void onLinkResent() {
        stateData.postValue(VerificationState.LinkResent);
    }

    public LiveData<String> getEmailData() {
        return emailData;
    }

    public LiveData<VerificationState> getStateData() {
        return stateData;
    }

    public Completable resendLink() {
        return repository.resendLink()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(this::onLinkResent);

    }

    /**
     * The flag is set before the fetch and is never reset here, so every later unconfirmed record
     * shows NotVerified.
     */
    public Completable requestVerification() {
        awaitingVerification = true;
        return repository.fetchMyContact();
    }
}
