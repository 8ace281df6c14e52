/*
 * Adapts an Android Handler to Executor: each command is posted to the handler's queue and runs
 * later on the handler's looper thread, not on the caller's thread.
 */
package app.compat;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import androidx.core.util.Preconditions;

/**
 * Provides helpers to build commonly used executors from android handlers.
 */
public final class HandlerExecutors {

    public static Executor fromHandler(Handler handler) {

        return new HandlerExecutor(handler);
    }

    private static class HandlerExecutor implements Executor {

        private final Handler handler;


        HandlerExecutor(Handler handler) {
            this.handler = Preconditions.checkNotNull(handler);
        }


        @Override
        public void execute(Runnable command) {
            // Handler.post returns false when the looper is exiting, and that case is reported as
            // a rejection, as the Executor contract expects.
            if (!handler.post(Preconditions.checkNotNull(command))) {
                throw new RejectedExecutionException(handler + " is shutting down");
            }
        }
    }
}
