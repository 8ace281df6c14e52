/*
 * Keeps a set of registered listeners that callers can add and remove from any thread.
 */
package app.stream;

import android.content.Context;

import app.di2.Injector;

import java.util.HashSet;
import java.util.Set;

public class ListenerHub {

    @SuppressWarnings("unused")
    public interface Listener {

    }

    private final Set<Listener> listeners;

    public ListenerHub() {
        super();
        new TargetList();
        listeners = new HashSet<>();

        Injector.inject(this);
    }

    @SuppressWarnings("unused")
    public void bindContext(Context context)
    {

    }

    /**
     * All access locks on the set itself; because it is a HashSet, adding an existing listener or
     * removing an absent one changes nothing.
     */
    public void addListener(Listener listener)
    {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener)
    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
