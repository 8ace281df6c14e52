/*
 * Provides factory methods for Disposable instances: a shared empty one, one wrapping a Runnable,
 * and one wrapping Functions.EMPTY_RUNNABLE.
 */
package core.disposables;

import app.util3.Functions;
import app.util3.ObjectHelper;
import internal.EmptyDisposable;

public final class Disposables {
    public static Disposable empty() {
        return EmptyDisposable.INSTANCE;
    }

    public static Disposable fromRunnable(Runnable run) {
        // Rejects a null Runnable before wrapping it.
        ObjectHelper.requireNonNullMessage(run, "run is null");
        return new RunnableDisposable(run);
    }

    public static Disposable fromEmptyRunnable() {
        return fromRunnable(Functions.EMPTY_RUNNABLE);
    }
}
