/*
 * Defers calling iterable.iterator() until the first hasNext, next or remove call, then sends
 * every later call to that same iterator, so the iterable may still change between construction
 * and first use.
 */
package app.iter;

import java.util.Iterator;

public class LazyIterator<T> implements Iterator<T> {

    private final Iterable<? extends T> iterable;
    private Iterator<? extends T> iterator;

    public LazyIterator(Iterable<? extends T> iterable) {
        this.iterable = iterable;
    }

    @Override
    public boolean hasNext() {
        initIterator();
        return iterator.hasNext();
    }

    @Override
    public T next() {
        initIterator();
        return iterator.next();
    }

    @Override
    public void remove() {
        initIterator();
        iterator.remove();
    }

    private void initIterator() {
        if (iterator != null) {
            return;
        }
        this.iterator = iterable.iterator();
    }
}
