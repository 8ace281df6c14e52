package contacts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravaren.manycam.account.DisposableViewModel;

import app.contacts.ContactRepository;
import app.contacts.MyContact;

import app.di2.Injector;

import o1.b_2;

public class VerifyEmailViewModel extends DisposableViewModel {

    ContactRepository repository;

    /**
     * Set by requestVerification, so an unconfirmed contact loaded afterwards shows NotVerified
     * rather than None.
     */
    private boolean awaitingVerification = false;

    public enum VerificationState {None, NotVerified, LinkResent, Confirmed}

    private MutableLiveData<VerificationState> stateData;

    private MutableLiveData<String> emailData;

    public VerifyEmailViewModel() {
        Injector.inject(this);
        stateData = new MutableLiveData<>();
        emailData = new MutableLiveData<>();
        addDisposable(repository.observeMyContact().B(this::onUserLoaded));
    }

    private void onUserLoaded(b_2<MyContact> value) {
        // Empty values are ignored, leaving the last state and e-mail unchanged.
        if (value.d()) {
            var contact = value.h();
            emailData.m(contact.getEmail());
            if (contact.isEmailConfirmed()) {
                stateData.m(VerificationState.Confirmed);
            } else {
                stateData.m(awaitingVerification ? VerificationState.NotVerified : VerificationState.None);
            }
        }
    }

    private void onLinkResent() {
        // posted rather than set directly, since the completion callback may run off the main
        // thread.
        stateData.p(VerificationState.LinkResent);
    }

    public LiveData<String> getEmailData() {
        return emailData;
    }

    public LiveData<VerificationState> getStateData() {
        return stateData;
    }

    public g7.a_2 resendLink() {
        return repository.resendLink()
                .j(i7.a_2.c())
                .f(this::onLinkResent);

    }

    public g7.a_2 requestVerification() {
        awaitingVerification = true;
        return repository.fetchMyContact();
    }
}
