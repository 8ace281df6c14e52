/*
 * Wraps the account web calls (registration, sign-in, verification, network-token linking and
 * logout) as RxJava Single and Completable values, where each web response drives the emitter
 * handed to Single.create or Completable.create. Successful auth replies go through
 * handleAuthResponse, which stores the access token in the session store and saves a display name
 * to preferences. Every error handler on a web call clears the stored token before passing the
 * error on. Values from the token stream come back through onUserChanged, which publishes whether
 * a user is present and drops the saved name once the token is empty.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.ApiStatus;

import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.SingleEmitter;
import io.reactivex.Single;

import com.annimon.stream.OptionalBoolean;
import app.functional.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import app.di2.Injector;

import app.logging.LoggerFacade;

import app.webapi.WebApi;

import javax.inject.Inject;

import io.reactivex.subjects.BehaviorSubject;

/**
 * CheckResult is suppressed because the web calls' subscriptions are never kept or disposed here.
 */
@SuppressLint("CheckResult")
public class AccountManager {
    private static final String TAG = "AccountManager";

    /**
     * These fields are package-private so that AccountManagerInjector can assign them; they must
     * all be set before the constructor reads them.
     */
    @Inject SessionStore tokenStore;
    @Inject PushTokenSender pushTokenSender;
    @Inject Resources resources;
    @Inject SharedPreferences preferences;
    @Inject WebApi webApi;

    /**
     * Seeded from the saved preference, then given the new name on each successful auth reply.
     */
    private final BehaviorSubject<Optional<String>> userNameSubject;
    /**
     * Has no initial value, so subscribers get nothing until the token stream first emits.
     */
    private final BehaviorSubject<OptionalBoolean> activeUserSubject;

    public AccountManager() {
         // Injection must come first, because loadSavedUserName reads preferences and the next
         // lines use tokenStore.
         Injector.injectAccountManager(this);

        userNameSubject = BehaviorSubject.createDefault(loadSavedUserName());
        activeUserSubject = BehaviorSubject.create();

        // Each token value emitted, whether present or empty, is passed to onUserChanged.
        tokenStore.tokenStream().subscribe(this::onUserChanged);
    }

    /**
     * On a success status the response handler signs in again with the same credentials, so
     * registration ends with a stored token.
     */
    private void requestRegistration(String email, String password, boolean autoLogin, SingleEmitter<OperationResult> callback) {
        webApi.register(email, password, autoLogin).subscribe(
                (JSONObject json) -> onRegistrationResponse(callback, email, password, json),
                (Throwable error) -> onRegistrationError(callback, error)
        );
    }

    private void onRegistrationError(SingleEmitter<OperationResult> callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        tokenStore.setToken(Optional.empty());
        callback.onError(error);
    }

    /**
     * The token and name are stored before the subscriber sees the result, so a caller reacting to
     * success finds the session already set.
     */
    private void onSignInSuccess(SingleEmitter<OperationResult> callback, JSONObject json) throws JSONException {
        handleAuthResponse(json);
        callback.onSuccess(OperationResult.fromJson(json));
    }

    private void onSignInError(SingleEmitter<OperationResult> callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        tokenStore.setToken(Optional.empty());
        callback.onError(error);
    }

    private void signIn(String email, String password, SingleEmitter<OperationResult> callback) {
        webApi.signIn(email, password).subscribe(
                (JSONObject json) -> onSignInSuccess(callback, json),
                (Throwable error) -> onSignInError(callback, error)
        );
    }

    private void onVerificationError(SingleEmitter<OperationResult> callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        tokenStore.setToken(Optional.empty());
        callback.onError(error);
    }

    /**
     * The reply is handled like a sign-in reply: a success status stores the token and the name
     * from the response.
     */
    private void sendVerificationRequest(String email, long userId, String token, SingleEmitter<OperationResult> callback) {
        webApi.sendVerification(email, userId, token).subscribe(
                (JSONObject json) -> onVerificationSuccess(callback, json),
                (Throwable error) -> onVerificationError(callback, error)
        );
    }

    private void onVerificationSuccess(SingleEmitter<OperationResult> callback, JSONObject json) throws JSONException {
        handleAuthResponse(json);
        callback.onSuccess(OperationResult.fromJson(json));
    }

    private static void logError(Throwable error) {
        LoggerFacade.error(TAG, error);
    }

    /**
     * A failure status clears the token and fails the emitter with a localized message. A success
     * status reads result.data.token and hands it to a JsonFetcher, whose reply is handled as an
     * auth response. The subscriber gets the result without waiting for that fetch, so the token
     * may not be stored yet when it sees success.
     */
    private void onNetworkTokenReceived(SingleEmitter<OperationResult> callback, JSONObject json) throws JSONException {
        ApiStatus status = ApiStatus.parse(json);
        if (status != ApiStatus.Success) {
            tokenStore.setToken(Optional.empty());

            callback.onError(buildErrorWithResource(
                    R.string.err_failed_to_receive_obtain_network_token,
                    status));
        } else {
            String token = json.getJSONObject("result").getJSONObject("data").getString("token");
            new JsonFetcher().fetch(token).subscribe(
                    this::handleAuthResponse,
                    AccountManager::logError);
        }

        callback.onSuccess(OperationResult.fromJson(json));
    }

    private void onNetworkTokenError(SingleEmitter<OperationResult> callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        tokenStore.setToken(Optional.empty());

        callback.onError(error);
    }

    private void linkNetworkToken(String network, Optional<String> pushToken, SingleEmitter<OperationResult> callback) {
        // pushToken.get() is called with no presence check, so an empty push token fails here.
        webApi.linkNetworkToken(network, pushToken.get()).subscribe(
                (JSONObject json) -> onNetworkTokenReceived(callback, json),
                (Throwable error) -> onNetworkTokenError(callback, error)
        );
    }

    /**
     * The token is cleared whatever the status, so a rejected logout still leaves the device
     * signed out locally.
     */
    private void onLogoutResponse(CompletableEmitter callback, JSONObject json) throws JSONException {
        tokenStore.setToken(Optional.empty());
        ApiStatus status = ApiStatus.parse(json);
        if (status == ApiStatus.Success) {
            callback.onComplete();
        } else {
            callback.onError(buildErrorWithResource(
                    R.string.err_failed_to_logout,
                    status));
        }
    }

    private void onLogoutError(CompletableEmitter callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        tokenStore.setToken(Optional.empty());

        callback.onError(error);
    }

    private void logoutWithToken(Optional<String> authToken, CompletableEmitter callback) {
        webApi.logout(authToken).subscribe(
                (JSONObject json) -> onLogoutResponse(callback, json),
                (Throwable error) -> onLogoutError(callback, error)
        );
    }

    /**
     * A present token publishes true and an empty one publishes false; only the empty case touches
     * the saved name.
     */
    private void onUserChanged(Optional<String> token) {
        activeUserSubject.onNext(OptionalBoolean.of(token.isPresent()));

        if(token.isEmpty()) {
            saveUserName(Optional.empty());
        }
    }

    /**
     * A missing preference key gives null, which becomes an empty Optional.
     */
    private Optional<String> loadSavedUserName() {
        return Optional.ofNullable(preferences.getString("settings_user_name", null));
    }

    /**
     * A failure status clears the token and nothing else changes. A success status reads
     * result.data and stores access_token as the session token. The nickname becomes the display
     * name unless it is missing or equals "null" in any case (optString turns a JSON null into
     * that text); then the email field is used instead. The name is published and also persisted.
     */
    private void handleAuthResponse(JSONObject json) throws JSONException {
        ApiStatus status = ApiStatus.parse(json);
        if (status != ApiStatus.Success) {
            tokenStore.setToken(Optional.empty());
        } else {
            JSONObject data = json.getJSONObject("result").getJSONObject("data");

            tokenStore.setToken(Optional.ofNullable(data.getString("access_token")));

            String fullName = data.optString("nickname", "null");
            if("null".equalsIgnoreCase(fullName)) {
                fullName = data.getString("email");
            }

            userNameSubject.onNext(Optional.of(fullName));
            saveUserName(Optional.of(fullName));
        }
    }

    /**
     * apply() saves in the background, so a read straight after this may still see the old value.
     */
    private void saveUserName(Optional<String> fullName) {
        if(fullName.isEmpty()) {
            preferences.edit().remove("settings_user_name").apply();
        } else {
            preferences.edit().putString("settings_user_name", fullName.get()).apply();
        }
    }

    /**
     * The resource string is treated as a format whose single argument is the status message,
     * resolved through the same Resources.
     */
    private Exception buildErrorWithResource(int resourceId, ApiStatus status) {
        return new Exception(resources.getString(resourceId, status.getMessage(resources)));
    }

    /**
     * Nothing is sent until the Single is subscribed, and each subscription sends a new
     * registration request.
     */
    public Single<OperationResult> registerAsync(String email, String password, @SuppressWarnings("SameParameterValue") boolean autoLogin) {
        return Single.create(callback -> requestRegistration(email, password, autoLogin, callback));
    }

    /**
     * Used for the sign-in that follows a successful registration; it stores the session just as a
     * plain sign-in does.
     */
    private void onRefreshSuccess(SingleEmitter<OperationResult> callback, JSONObject json) throws JSONException {
        handleAuthResponse(json);
        callback.onSuccess(OperationResult.fromJson(json));
    }

    private void onRefreshError(SingleEmitter<OperationResult> callback, Throwable error) {
        LoggerFacade.error(TAG, error);
        tokenStore.setToken(Optional.empty());
        callback.onError(error);
    }

    /**
     * A failure status is delivered as a success value carrying the parsed response, not as an
     * error, so callers must inspect the OperationResult. A success status triggers a sign-in
     * whose result or error ends the Single.
     */
    private void onRegistrationResponse(SingleEmitter<OperationResult> callback, String email, String password, JSONObject json) throws JSONException {
        ApiStatus status = ApiStatus.parse(json);
        if (status != ApiStatus.Success) {
            tokenStore.setToken(Optional.empty());
            callback.onSuccess(OperationResult.fromJson(json));
        } else {
            webApi.signIn(email, password).subscribe(
                    (JSONObject m) -> onRefreshSuccess(callback, m),
                    (Throwable e) -> onRefreshError(callback, e));
        }
    }

    /**
     * The sign-in request is sent once for each subscription.
     */
    public Single<OperationResult> signInAsync(String email, String password) {
        return Single.create(callback -> signIn(email, password, callback));
    }

    public Single<OperationResult> sendVerificationAsync(String email, long userId) {
        // The push token is read when this method is called and unwrapped on subscribe; an empty
        // token fails the returned Single.
        Optional<String> token = pushTokenSender.getDeviceTokenState();
        return Single.create(callback -> sendVerificationRequest(email, userId, token.get(), callback));
    }

    /**
     * The device push token is read now, at call time; the network request waits until
     * subscription.
     */
    public Single<OperationResult> linkNetworkTokenAsync(String network) {
        Optional<String> token = pushTokenSender.getDeviceTokenState();
        return Single.create(callback -> linkNetworkToken(network, token, callback));
    }

    /**
     * With no stored token this completes at once and makes no network call.
     */
    public Completable logoutAsync() {
        Optional<String> authToken = tokenStore.getToken();
        if(authToken.isEmpty()) {
            return Completable.complete();
        }

        return Completable.create(callback -> logoutWithToken(authToken, callback));
    }

    /**
     * hide() stops callers from casting the stream back to the subject and pushing values into it.
     */
    public Observable<OptionalBoolean> getUserStateStream() {
        return activeUserSubject.hide();
    }
}
