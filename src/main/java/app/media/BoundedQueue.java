package app.media;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A bounded {@link ConcurrentLinkedQueue}.
 * </p>
 * This class size is not atomic, so intermediate states can be observed on concurrent access
 */

public class BoundedQueue<K> extends ConcurrentLinkedQueue<K> {

    private int maxSize = 0;

    public BoundedQueue(int aMaxSize) {
        maxSize = aMaxSize;
    }

    @Override
    public boolean offer(K k) {
        boolean offered = super.offer(k);
        if (size() > maxSize)
            poll();
        return offered;
    }
}
