/*
 * Combines the account's user-present stream with the billing premium flow into one observable
 * state, which is true when either side holds. Connectivity changes after the first one make the
 * billing client connect again. The other public methods pass straight through to the
 * ManyCamBilling instance built in the constructor.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import app.di2.Injector;

import app.logging.LoggerFacade;

import app.media.ObservableValue;

import network.Connectivity;

import io.reactivex.Observable;

import com.annimon.stream.OptionalBoolean;
import app.functional.Optional;

import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

public class SessionManager {
    private static final String TAG = "k2";

    @Inject AccountManager userSession;
    @Inject DeviceInfo deviceInfo;
    @Inject Connectivity connectivity;

    private final ManyCamBilling billing;
    /**
     * Starts as false, so sessionState has a value before both sources have emitted.
     */
    private final ObservableValue<Boolean> loggedInState = new ObservableValue<>(false);

    @SuppressLint("CheckResult")
    public SessionManager(Context context) {
        Injector.injectSessionManager(this);
        billing = new ManyCamBilling(context);
        // combineLatest emits only after both the user stream and the premium flow have each
        // produced a value.
        Observable.combineLatest(
                userSession.getUserStateStream(),
                billing.getPremiumFlow(),
                SessionManager::combineLoginState
        ).subscribe(loggedInState::set);
        // skip(1L) ignores the first connectivity value; each later one reconnects billing
        // whatever its content.
        connectivity.connectionState()
                .observeOn(Schedulers.io())
                .skip(1L)
                .subscribe(this::onUserRefresh, SessionManager::logError);
    }

    /**
     * Premium with no user gives true, a present user without premium gives true, and an empty
     * user state counts as logged out.
     */
    private static Boolean combineLoginState(OptionalBoolean userSession, Boolean isPremium) {
        boolean isLoggedIn = userSession.isPresent() && userSession.getAsBoolean();
        return isPremium || isLoggedIn;
    }

    private void onUserRefresh(OptionalBoolean state) {
        billing.connect();
    }

    private static void logError(Throwable error) {
        LoggerFacade.error(TAG, error);
    }

    public Observable<Boolean> sessionState() {
        return loggedInState.observe();
    }

    /**
     * Returns the billing object's pro price value, not account data.
     */
    public Optional<String> currentUser() {
        return billing.getProPrice();
    }

    /**
     * Reads only the billing premium flag, not the combined state that sessionState emits.
     */
    public boolean isLoggedIn() {
        return billing.isPremium();
    }

    public void attachActivity(Activity activity) {
        billing.launchPurchaseFlow(activity);
    }
}
