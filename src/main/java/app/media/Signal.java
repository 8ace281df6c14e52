/*
 * Wraps a private monitor; signal wakes at most one thread waiting on it, if there is one.
 */
package app.media;

public final class Signal {

    private final Object lock;

    public Signal(boolean signaled)
    {
        super();
        lock = new Object();
    }

    public final void signal()
    {
        synchronized (lock) {

            lock.notify();
        }
    }

    public final void setSignaled(boolean signaled)
    {

    }
}
