// Stand-in for WebRTC's org.webrtc.ThreadUtils (the media engine is not rebuilt here): the helper the
// app uses to run a task on a Handler's thread and wait for it.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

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
        awaitUninterruptibly(barrier);
        if (thrown[0] != null) {
            RuntimeException runtimeException = new RuntimeException(thrown[0]);
            runtimeException.setStackTrace(concatStackTraces(thrown[0].getStackTrace(), runtimeException.getStackTrace()));
            throw runtimeException;
        }
    }

    public static void awaitUninterruptibly(final CountDownLatch latch) {
        boolean wasInterrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
    }

    static StackTraceElement[] concatStackTraces(StackTraceElement[] inner, StackTraceElement[] outer) {
        final StackTraceElement[] combined = new StackTraceElement[inner.length + outer.length];
        System.arraycopy(inner, 0, combined, 0, inner.length);
        System.arraycopy(outer, 0, combined, inner.length, outer.length);
        return combined;
    }

}
