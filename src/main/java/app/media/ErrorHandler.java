package app.media;

import android.content.Context;

import app.functional.Optional;
import app.logging.LoggerFacade;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Application-wide error sink. Each error is logged and counted; the screens observe the count and
 * the name of the source the live pane shows, and the main screen shows the latest error's message
 * on each count.
 */
public class ErrorHandler {
    private static final String TAG = "ErrorHandler";

    private final BehaviorSubject<Integer> errorCount = BehaviorSubject.createDefault(0);
    private final BehaviorSubject<Optional<String>> activeSourceName = BehaviorSubject.createDefault(Optional.empty());
    /** The latest error's message: a text, or a string resource id while the text is null. */
    private String lastMessage;
    private int lastMessageRes;

    public ErrorHandler() {
    }

    /**
     * Shows the error given as a string resource id.
     */
    public void showError(int resId) {
        LoggerFacade.errorFormat(TAG, "error 0x%08x", resId);
        countError(null, resId);
    }

    public void showError(String message) {
        LoggerFacade.error(TAG, String.valueOf(message));
        countError(String.valueOf(message), 0);
    }

    /**
     * Records an error given as a string resource id; it reaches the user as showError's do.
     */
    public void reportError(int resId) {
        LoggerFacade.errorFormat(TAG, "reported error 0x%08x", resId);
        countError(null, resId);
    }

    public Observable<Integer> observeErrorCount() {
        return errorCount.hide();
    }

    /**
     * The name of the source the live pane shows, empty while it shows none.
     */
    public void setActiveSourceName(Optional<String> name) {
        activeSourceName.onNext(name);
    }

    public Observable<Optional<String>> observeActiveSourceName() {
        return activeSourceName.hide();
    }

    /**
     * The message of the latest error counted.
     */
    public synchronized String getLastMessage(Context context) {
        return lastMessage != null ? lastMessage : context.getString(lastMessageRes);
    }

    private synchronized void countError(String message, int resId) {
        lastMessage = message;
        lastMessageRes = resId;
        errorCount.onNext(errorCount.getValue() + 1);
    }
}
