/*
 * Keeps the signed-in Google account and turns GoogleFramework's reactive sign-in, sign-out and
 * broadcast operations into calls on one YoutubeCallbacks screen. connect() creates the framework
 * lazily and subscribes to its account stream, so every entry point that needs the framework must
 * run it first. onAccountChanged updates the cached account that isSignedOut and getAccount read.
 * Errors from every operation go through reportError, which chooses a resource id or a message to
 * show.
 */
package youtube;

import android.app.Activity;
import android.content.Intent;

import app.functional.Optional;
import app.logging.LoggerFacade;

import com.bravaren.manycam.data.google.GoogleFramework;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.lang.ref.WeakReference;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The YouTube account behind YoutubeFragment: Google sign-in and the live broadcast, both done by
 * GoogleFramework, which is made on the first sign-in call from that activity's application
 * context. Outcomes go to the screen's callbacks; with none set they are dropped.
 */
public class YoutubeAccountController {

    private static final String TAG = YoutubeAccountController.class.getSimpleName();

    private GoogleFramework framework;
    private YoutubeCallbacks callbacks;
    private GoogleSignInAccount account;
    private Disposable pendingSignIn;

    /**
     * Idempotent: the framework and its account subscription are created once per controller,
     * however many sign-in calls arrive.
     */
    private void connect(Activity activity) {
        if (framework != null) {
            return;
        }
        framework = new GoogleFramework(new WeakReference<>(activity.getApplicationContext()));
        // The subject replays the signed-out state first; the callbacks hear only changes.
        framework.observeAccount().subscribe(this::onAccountChanged);
    }

    /**
     * Fires onSignedIn for every emission that carries an account, but onSignedOut only on a real
     * change from an account to none. For example, an empty emission while already signed out
     * stays silent. The cached account is updated even when no callbacks are set, so isSignedOut
     * stays correct.
     */
    private void onAccountChanged(Optional<GoogleSignInAccount> changed) {
        GoogleSignInAccount previous = account;
        account = changed.orElse(null);
        if (callbacks == null) {
            return;
        }
        if (account != null) {
            callbacks.onSignedIn();
        } else if (previous != null) {
            callbacks.onSignedOut();
        }
    }

    private void reportError(Throwable error) {
        LoggerFacade.error(TAG, error);
        if (callbacks == null) {
            return;
        }
        // Chooses the most specific text: a resource id the framework attached, then the Google
        // API's detail message, and otherwise the throwable's localized message.
        if (error instanceof GoogleFramework.ResourceIdBasedException) {
            callbacks.showErrorResource(((GoogleFramework.ResourceIdBasedException) error).getResId());
        } else if (error instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) error).getDetails() != null) {
            // The API's own message, without the HTTP status line and the JSON around it
            callbacks.showErrorMessage(((GoogleJsonResponseException) error).getDetails().getMessage());
        } else {
            callbacks.showErrorMessage(error.getLocalizedMessage());
        }
    }

    public void setCallbacks(YoutubeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isSignedOut() {
        return account == null;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    /**
     * Without the user (interactive false) only the saved account is restored, by the framework's
     * silent sign-in; with the user, the screen is first asked for the accounts permission and
     * then calls continueSignIn.
     */
    public void signIn(Activity activity, boolean interactive) {
        if (activity == null) {
            return;
        }
        // For a non-interactive call, connecting is all that happens; nothing is requested from
        // the user.
        connect(activity);
        if (interactive && callbacks != null) {
            callbacks.onAccountPermissionNeeded();
        }
    }

    public void continueSignIn(Activity activity) {
        connect(activity);
        if (callbacks != null) {
            callbacks.onSignInStarted();
        }
        // The subscription is kept so cancelSignIn can dispose it. onSignInFinished follows the
        // earlier onSignInStarted only when the framework's sign-in completes; an error goes to
        // reportError instead.
        pendingSignIn = framework.signIn(activity).subscribe(() -> {
            if (callbacks != null) {
                callbacks.onSignInFinished();
            }
        }, this::reportError);
    }

    /**
     * Stops waiting for the sign-in screen's answer; a broadcast being made still finishes (the
     * screen drops its stream request).
     */
    public void cancelSignIn() {
        if (pendingSignIn != null) {
            pendingSignIn.dispose();
            pendingSignIn = null;
        }
    }

    public void signOut() {
        if (framework != null) {
            framework.signOut().subscribe(() -> LoggerFacade.info(TAG, "Signed out of Google"), this::reportError);
        }
    }

    /**
     * Creates the broadcast and its stream; the screen then gets the stream name and the
     * ingestion address, in that order.
     */
    public void startBroadcast(String title, String description, String privacy) {
        if (callbacks != null) {
            callbacks.onSignInStarted();
        }
        // Results are observed on the main thread, so the callbacks run there wherever the
        // framework does its work.
        framework.createIngestion(title, description, privacy)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ingestion -> {
                    if (callbacks != null) {
                        callbacks.onSignInFinished();
                        // The ingestion pair is swapped here: its second element is passed as the
                        // stream name and its first as the ingestion address.
                        callbacks.onStreamRequested(ingestion.getSecond(), ingestion.getFirst());
                    }
                }, this::reportError);
    }

    /**
     * Activity results are forwarded only once the framework exists; before any sign-in call they
     * are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (framework != null) {
            framework.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface YoutubeCallbacks {
        void onSignedIn();

        void onSignedOut();

        void onAccountPermissionNeeded();

        void onSignInStarted();

        void onSignInFinished();

        void onStreamRequested(String streamName, String ingestionAddress);

        void showErrorMessage(String error);

        void showErrorResource(int res);
    }
}
