/*
 * Ties disposal to an atomically held value: dispose swaps it to null and passes the old value to
 * onDisposed, and a null value marks the object as disposed.
 */
package core.disposables;

import java.util.concurrent.atomic.AtomicReference;

import n7.b_2;

abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {
    private static final long serialVersionUID = 6537757548749041217L;

    ReferenceDisposable(T value) {
        super(b_2.e(value, "value is null"));
    }

    @Override
    public final boolean isDisposed() {
        return get() == null;
    }

    @Override
    public final void dispose() {
        if (get() != null) {
            // getAndSet lets only one of several racing callers see the non-null value, so
            // onDisposed runs at most once.
            T value = getAndSet(null);
            if (value != null) {
                onDisposed(value);
            }
        }
    }

    protected abstract void onDisposed(T value);
}
