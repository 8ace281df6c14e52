/*
 * Defines the contract for releasing a resource and asking whether that has happened.
 */
package core.disposables;

public interface Disposable {
    void dispose();

    boolean isDisposed();
}
