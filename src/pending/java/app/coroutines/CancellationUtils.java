/*
 * Static facade that passes a CancellableContext and its cancellation cause, plus a mask and
 * marker for cancelWithDefaults, straight to CancellationSupport.
 */
package app.coroutines;

import context.CancellableContext;

import java.util.concurrent.CancellationException;

public final class CancellationUtils {
  public static void cancelWithDefaults(CancellableContext context, CancellationException cause, int defaultMask, Object marker) {
    CancellationSupport.cancelWithDefaults(context, cause, defaultMask, marker);
  }

  public static final void cancel(CancellableContext context, CancellationException cause) {
    CancellationSupport.cancel(context, cause);
  }
}
