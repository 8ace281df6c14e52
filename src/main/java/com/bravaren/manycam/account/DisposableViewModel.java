/*
 * Base view model that collects RxJava disposables and disposes all of them when the view model is
 * cleared.
 */
package com.bravaren.manycam.account;

import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.Disposable;

import java.util.HashSet;
import java.util.Set;

public abstract class DisposableViewModel extends ViewModel {

    /**
     * A set, so adding the same disposable twice keeps one entry and disposes it once.
     */
    private final Set<Disposable> disposables = new HashSet<>();

    protected DisposableViewModel() {}

    @Override
    protected void onCleared() {
        super.onCleared();
        disposeAll();
    }

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public void disposeAll() {
        for (Disposable disposable : disposables) {
            disposable.dispose();
        }
        // Emptied after disposing, so later subscriptions can be added and a repeated call has
        // nothing to dispose.
        disposables.clear();
    }
}
