/*
 * Exercises ThreadPool after init with two ThreadConfig entries, each pairing a CommandType code
 * with a thread name; the tests use that name to tell which thread ran a task. Tasks are submitted
 * by code. The scheduler is expected to deliver on the Helper thread, and unknown codes or
 * repeated configs must throw.
 */
package threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bravaren.manycam.CommandType;

import io.reactivex.Observable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dispatch by command code: each id has its own thread. */
@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    private static ThreadPool start() {
        // Every test calls init before getInstance, so each one starts from the same two threads.
        ThreadPool.init(new ThreadConfigList(new ThreadConfig[]{
                new ThreadConfig(CommandType.Helper.code, "helper"),
                new ThreadConfig(CommandType.VideoLayerCommand.code, "video")}));
        return ThreadPool.getInstance();
    }

    @Test
    public void taskRunsOnItsThreadAndInlineWhenSubmittedFromThere() throws Exception {
        ThreadPool pool = start();
        AtomicReference<String> ranOn = new AtomicReference<>();
        AtomicBoolean nestedRanBeforeSubmitReturned = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);

        pool.submitRunnable(CommandType.VideoLayerCommand.code, () -> {
            ranOn.set(Thread.currentThread().getName());
            AtomicBoolean nested = new AtomicBoolean();
            // Submitted from the video thread to its own code, the nested task runs inline before
            // submitRunnable returns; if it were queued instead, nested would still be false when
            // read on the next line.
            pool.submitRunnable(CommandType.VideoLayerCommand.code, () -> nested.set(true));
            nestedRanBeforeSubmitReturned.set(nested.get());
            done.countDown();
        });

        // Waits on the latch rather than on the pool, and fails after five seconds instead of
        // hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("video", ranOn.get());
        assertTrue(nestedRanBeforeSubmitReturned.get());
    }

    @Test
    public void schedulerDeliversOnHelperThread() {
        start();
        String name = Observable.just(1)
                .observeOn(ThreadPool.getScheduler())
                .map(i -> Thread.currentThread().getName())
                .blockingFirst();
        assertEquals("helper", name);
    }

    @Test
    public void unknownOrNegativeIdAndDuplicateConfigAreErrors() {
        ThreadPool pool = start();
        // 7 is neither of the two codes configured in start.
        assertThrows(RuntimeException.class, () -> pool.submitRunnable(7, () -> { }));
        assertThrows(RuntimeException.class, () -> pool.submit(-1, () -> null));
        assertThrows(RuntimeException.class, () -> pool.getLooper(7));
        // Two configs with the same code, 1, are refused by init itself.
        assertThrows(RuntimeException.class, () -> ThreadPool.init(new ThreadConfigList(new ThreadConfig[]{
                new ThreadConfig(1, "a"), new ThreadConfig(1, "b")})));
    }
}
