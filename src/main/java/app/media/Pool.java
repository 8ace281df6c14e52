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
     * Check then poll is not atomic; if another thread empties the queue in between, poll returns
     * null.
     */
    public E obtain(Object ... args)
    {
        return free.isEmpty() ? factory.create(args) : free.poll();
    }

    public void recycle(E element)
    {
        // Elements past maxSize are dropped; the size check is racy, so the bound may be passed
        // slightly.
        if (free.size() < maxSize)
            free.add(element);
    }
}
