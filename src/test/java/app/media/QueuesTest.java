/*
 * Checks the frame queue's drop-oldest bound and the object pool's cap on kept objects.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

/** The frame queue and object pool that frames pass through. */
public class QueuesTest {

    @Test
    public void boundedQueueDropsHeadBeyondMaxSize() {
        BoundedQueue<Integer> queue = new BoundedQueue<>(2);
        queue.offer(1);
        queue.offer(2);
        queue.offer(3);
        // With a bound of 2, offering 1, 2, 3 drops the head 1, leaving 2, 3.
        assertEquals(Arrays.asList(2, 3), Arrays.asList(queue.toArray(new Integer[0])));
    }

    @Test
    public void poolReusesRecycledUpToItsSize() {
        // The factory ignores its arguments, and at most one recycled object is kept.
        Pool<Object> pool = new Pool<>(args -> new Object(), 1);
        Object a = pool.obtain();
        Object b = pool.obtain();
        pool.recycle(a);
        pool.recycle(b);                           // pool full: dropped
        assertSame(a, pool.obtain());
        // The pool is empty again after handing back a, so this obtain makes a new object rather
        // than returning the dropped b.
        assertNotSame(b, pool.obtain());
    }
}
