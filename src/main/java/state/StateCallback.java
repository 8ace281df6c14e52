/*
 * A generic one-method callback; the implementer decides what to do with each state it receives.
 */
package state;

/**
 * Receives the new state of a component that others follow (a popup menu's open state).
 */
public interface StateCallback<T> {
    void setState(T state);
}
