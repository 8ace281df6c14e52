// Stand-in for WebRTC's thread helper (the media engine itself is not rebuilt here): it runs a task
// on a Handler's thread for real.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

/**
 * The wrapped exception here carries only its own stack trace; WebRTC's version also appends the
 * caller's trace to it.
 */
public class ThreadUtils {
    /**
     * Runs runner on handler's thread, ahead of anything already queued, and waits for it to finish.
     * Runs inline when already on that thread. Interrupts while waiting are deferred until it returns.
     */
    public static void invokeAtFrontUninterruptibly(final Handler handler, final Runnable runner) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runner.run();
            return;
        }
        final RuntimeException[] thrown = new RuntimeException[1];
        final CountDownLatch barrier = new CountDownLatch(1);
        handler.postAtFrontOfQueue(() -> {
            try {
                runner.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
            barrier.countDown();
        });
        boolean wasInterrupted = false;
        while (true) {
            try {
                barrier.await();
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
    }
}
