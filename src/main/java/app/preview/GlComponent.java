/*
 * Base for GL-side preview parts: the constructor asks Injector to fill the injected fields, and
 * the getters hand them to subclasses. A single class-wide lock guards geometry changes in
 * Overlay. A static queue lets any thread post work that drainPendingTasks later runs on the
 * thread that drains it.
 */
package app.preview;

import android.content.Context;
import android.content.res.Resources;

import app.gl.GlResourcePool;
import app.session.AppSettings;
import app.di2.Injector;
import app.screen.ScreenHelper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

public abstract class GlComponent {
    /**
     * This lock is shared by every instance, so a position change on one overlay blocks changes on
     * all others.
     */
    final static Lock glLock=new ReentrantLock();
    private final static Queue<Runnable> pendingTasks = new LinkedList<>();
    @Inject Context context;
    @Inject ScreenHelper environment;
    @Inject TextureCache textureCache;
    @Inject AppSettings controller;
    @Inject GlResourcePool frameBuffer;

    protected GlComponent() {
        // Injection runs in this constructor, so the fields are set before subclass constructors
        // run; this is why Overlay's constructor can call getEnvironment.
        Injector.injectComponent(this);
    }

    public static void post(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.add(runnable);
        }
    }

    public static void drainPendingTasks() {
        synchronized (pendingTasks) {
            // Tasks run while the queue's monitor is held, so other threads calling post wait
            // until the drain ends. If a task throws, the drain stops and the later tasks stay
            // queued.
            while (!pendingTasks.isEmpty()) {
                pendingTasks.remove().run();
            }
        }
    }

    protected Resources getResources() {
        return context.getResources();
    }

    protected ScreenHelper getEnvironment() {
        return environment;
    }

    protected GlResourcePool getFrameBuffer() {
        return frameBuffer;
    }

    protected TextureCache getTextureCache() {
        return textureCache;
    }

    protected float getDensity() {
        return environment.getDensity();
    }

    protected AppSettings getController() {
        return controller;
    }
}
