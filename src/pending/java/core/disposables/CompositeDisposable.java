/*
 * Holds a set of Disposable objects and disposes them together, using a volatile disposed flag
 * that is read before and again inside synchronized blocks. Once disposed, add disposes anything
 * offered and returns false, while clear disposes the current members but keeps the container
 * usable. remove disposes a member it takes out, whereas delete only takes it out. disposeAll runs
 * outside the lock, reports each failure to ErrorHandler and rethrows the failures after the loop.
 */
package core.disposables;

import io.reactivex.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.List;

import app.util3.ObjectHelper;
import errors.ErrorHandler;
import internal.DisposableContainer;
import util.DisposableSet;
import util.ExceptionHelper;

public final class CompositeDisposable implements Disposable, DisposableContainer {
    /**
     * Created on the first add and set to null by dispose and clear, so an empty container holds
     * no set.
     */
    DisposableSet<Disposable> disposables;

    public CompositeDisposable() {

    }

    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNullMessage(disposable, "d is null");

        // The unlocked check skips locking when already disposed, and the second check inside the
        // lock catches a dispose that happened in between.
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    DisposableSet<Disposable> set = this.disposables;
                    if (set == null) {
                        set = new DisposableSet<>();
                        this.disposables = set;
                    }

                    set.add(disposable);
                    return true;
                }
            }
        }

        // Reached only after disposal, so the late item is released instead of being kept.
        disposable.dispose();
        return false;
    }

    @Override
    public boolean remove(Disposable disposable) {
        // Disposes the item only if it was actually a member; otherwise it is left untouched.
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }

        return false;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }


    @Override
    public boolean delete(Disposable disposable) {
        ObjectHelper.requireNonNullMessage(disposable, "Disposable item is null");

        if (disposed) {
            return false;
        }

        synchronized(this) {
            if (disposed) {
                return false;
            }

            DisposableSet<Disposable> list = disposables;
            if (list != null && list.remove(disposable)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Volatile so that the unlocked fast-path reads see a dispose made on another thread.
     */
    volatile boolean disposed;

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }

        DisposableSet<Disposable> list;
        synchronized (this) {
            if (disposed) {
                return;
            }

            disposed = true;
            list = disposables;
            disposables = null;
        }

        // Runs after leaving the lock so the members' dispose code never runs while this object is
        // locked.
        disposeAll(list);
    }

    public void clear() {
        if (disposed) {
            return;
        }
        DisposableSet<Disposable> list;
        synchronized (this) {
            if (disposed) {
                return;
            }
            list = disposables;
            // Replacing the set with null, rather than emptying it, lets a later add start a new
            // set while the old members are being disposed.
            disposables = null;
        }

        disposeAll(list);
    }

    void disposeAll(DisposableSet<Disposable> set) {
        if (set == null) {
            return;
        }

        List<Throwable> errors = null;

        // Iterates over an array snapshot; the instanceof test also skips null slots.
        for (Object o : set.toArray()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable)o).dispose();
                } catch (Throwable ex) {
                    ErrorHandler.report(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }

        if (errors != null) {
            // A single failure is rethrown through ExceptionHelper.wrap, while two or more are
            // bundled, so three failing members give one CompositeException listing all three.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrap(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }
}
