/*
 * A simple object pool. obtain reuses a recycled element or asks the factory for a new one, and
 * recycle keeps at most maxSize spare elements.
 */
package app.media;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("unused")
public class Pool<E> {

    public interface Factory<E>
    {
        E create(Object ... args);
    }

    private final int maxSize;
    private final Factory<E> factory;
    private final Queue<E> free;

    public Pool(Factory<E> factory, int size)
    {
        super();
        free = new ConcurrentLinkedQueue<>();
        this.factory = factory;
        this.maxSize = size;
    }

    /**
     * Takes a free element, or creates a new one when none remains.
     */
    public E obtain(Object ... args)
    {
        E element = free.poll();
        return element != null ? element : factory.create(args);
    }

    /**
     * Once maxSize spares are held, further elements are simply dropped; maxSize does not cap how
     * many elements obtain creates.
     */
    public void recycle(E element)
    {
        if (free.size() < maxSize)
            free.add(element);
    }
}
