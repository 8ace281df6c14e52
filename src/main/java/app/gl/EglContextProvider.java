/*
 * Keeps a process-wide EglBase.Context in a static field and reports each change as an Optional
 * through a BehaviorSubject, so a new observer immediately receives the latest value. setContext
 * and clearContext both run under one static lock. setContext drains the queued tasks after
 * publishing, while clearContext discards them.
 */
package app.gl;

import io.reactivex.Observable;

import java.util.LinkedList;
import java.util.Queue;

import app.functional.Optional;

import org.webrtc.EglBase;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class EglContextProvider {
    /**
     * Static, so every instance sees the same context, while each instance has its own subject and
     * task queue.
     */
    private static EglBase.Context sharedContext;
    private static final Object lock = new Object();
    private final Subject<Optional<EglBase.Context>> contextSubject = BehaviorSubject.create();
    private final Queue<Runnable> pending = new LinkedList<>();

    public static EglBase.Context getSharedContext() {
        return sharedContext;
    }

    public void clearContext() {
        synchronized (lock) {
            sharedContext = null;
            pending.clear();
            contextSubject.onNext(Optional.empty());
        }
    }

    public Observable<Optional<EglBase.Context>> observe() {
        return this.contextSubject.hide();
    }

    public void setContext(EglBase.Context context) {
        synchronized (lock) {
            sharedContext = context;
            this.contextSubject.onNext(Optional.of(context));
            while (!this.pending.isEmpty()) {
                this.pending.remove().run();
            }
        }
    }

}
