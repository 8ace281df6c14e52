package app.contacts;

import app.functional.Optional;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Login state of the session: the access token of the signed-in user, empty when signed out.
 * AccountModule gives the whole graph this one store.
 */
public class SessionStore {
    private final BehaviorSubject<Optional<String>> token = BehaviorSubject.createDefault(Optional.empty());

    public SessionStore() {
    }

    public Optional<String> getToken() {
        return token.getValue();
    }

    public void setToken(Optional<String> value) {
        token.onNext(value);
    }

    /**
     * The current token first, then every change, empty ones included.
     */
    public Observable<Optional<String>> tokenStream() {
        return token.hide();
    }

    public Observable<Optional<String>> changes() {
        return tokenStream();
    }

    public Observable<Optional<String>> observeSession() {
        return tokenStream();
    }

    /**
     * The names MainViewModel and RemoteConnection know this store by (as the access token
     * provider).
     */
    public Observable<Optional<String>> observeToken() {
        return tokenStream();
    }

    public Observable<Optional<String>> getAccessToken() {
        return tokenStream();
    }

    public void setSession(Optional<String> value) {
        setToken(value);
    }

    /**
     * The current token, once.
     */
    public Single<Optional<String>> getSession() {
        return token.firstOrError();
    }
}
