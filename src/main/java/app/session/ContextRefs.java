/*
 * Stores the given weak Context reference in a ContextHolder's mContext field, so the holder does
 * not keep the Context alive.
 */
package app.session;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class ContextRefs {

    public static void setContextRef(ContextHolder contextHolder, WeakReference<Context> contextRef) {
        contextHolder.mContext = contextRef;
    }
}
