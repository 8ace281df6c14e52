package app.media;

import app.functional.Optional;
import app.logging.LoggerFacade;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Application-wide error sink. Each error is logged and counted; the screens observe the count and
 * the name of the source the live pane shows.
 */
public class ErrorHandler {
    private static final String TAG = "ErrorHandler";

    private final BehaviorSubject<Integer> errorCount = BehaviorSubject.createDefault(0);
    private final BehaviorSubject<Optional<String>> activeSourceName = BehaviorSubject.createDefault(Optional.empty());

    public ErrorHandler() {
    }

    /**
     * Shows the error given as a string resource id.
     */
    public void showError(int resId) {
        LoggerFacade.errorFormat(TAG, "error 0x%08x", resId);
        countError();
    }

    public void showError(String message) {
        LoggerFacade.error(TAG, String.valueOf(message));
        countError();
    }

    /**
     * Records an error without a message of its own for the user.
     */
    public void reportError(int resId) {
        LoggerFacade.errorFormat(TAG, "reported error 0x%08x", resId);
        countError();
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

    private void countError() {
        errorCount.onNext(errorCount.getValue() + 1);
    }
}
