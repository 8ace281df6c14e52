package app.gl;

import g7.g_2;

import java.util.LinkedList;
import java.util.Queue;

import o1.b_2;

import org.webrtc.EglBase;

import y7.a_2;
import y7.d_2;

/**
 * Keeps one static EGL context shared by all instances and publishes changes as optional values.
 */
public class EglContextProvider {
    private static EglBase.Context sharedContext;
    private static final Object lock = new Object();
    private final d_2<b_2<EglBase.Context>> contextSubject = a_2.M();
    private final Queue<Runnable> pending = new LinkedList<>();

    public static EglBase.Context getSharedContext() {
        return sharedContext;
    }

    /**
     * Queued tasks are dropped, not run, when the context is cleared.
     */
    public void clearContext() {
        synchronized (lock) {
            sharedContext = null;
            pending.clear();
            contextSubject.d(b_2.a());
        }
    }

    public g_2<b_2<EglBase.Context>> observe() {
        return this.contextSubject.t();
    }

    /**
     * Publishes the context, then runs queued tasks under the lock, in queue order.
     */
    public void setContext(EglBase.Context context) {
        synchronized (lock) {
            sharedContext = context;
            this.contextSubject.d(b_2.e(context));
            while (!this.pending.isEmpty()) {
                this.pending.remove().run();
            }
        }
    }

}
