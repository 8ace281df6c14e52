package app.contacts;

import com.annimon.stream.OptionalBoolean;

import io.reactivex.Observable;

import javax.inject.Inject;

/**
 * The signed-in user as the session manager sees it: true while the session store holds a token.
 */
public class UserSession {
    private final SessionStore sessionStore;

    @Inject
    public UserSession(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    public Observable<OptionalBoolean> observeUser() {
        return sessionStore.tokenStream().map(token -> OptionalBoolean.of(token.isPresent()));
    }
}
