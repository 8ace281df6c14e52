/*
 * Runs a source's lifecycle as commands on one private HandlerThread. Every request method, stop,
 * reset and deactivate only posts a step there, so the subclass hooks run one at a time in posting
 * order. A normal run is: runOpen calls openSource and startThreads, runStart calls onStart, and
 * runStop calls stopSource, tells the host, then shuts the looper down after runRelease. The
 * global state stream from EncoderConfig is watched on an io thread and turned into start and
 * deactivate requests. A failure in any hook except release is logged and passed to fail, which
 * shows the error and stops the source.
 */
package app.source;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.bravaren.manycam.ActivityState;
import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.activity.start.PlaybackAction;

import app.gl.GlResourcePool;

import app.session.AppSettings;
import app.session.EncoderConfig;

import app.logging.LoggerFacade;

import app.media.ErrorHandler;

import app.screen.Orientation;
import app.screen.ScreenHelper;

import sources.MediaSource;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import app.render2.CapturedFrame;

import app.di2.Injector;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.inject.Inject;

public abstract class BaseSource extends PlaybackControlsState {

    //region Fields #############################################################

    protected final MediaSource descriptor;

    /**
     * Handler on the dedicated command thread; all posted steps run here in order, and it stops
     * taking work once shutdown quits its looper.
     */
    private final Handler handler;

    /**
     * Package-private so BaseSourceBinder can assign them; clockProvider in particular must be set
     * before the constructor subscribes to it.
     */
    @Inject AppSettings settings;
    @Inject ErrorHandler errorReporter;
    @Inject ScreenHelper renderer;
    @Inject EncoderConfig clockProvider;
    @Inject WeakReference<Context> contextRef;
    @Inject GlResourcePool listener;

    private final SourceListener host;
    /**
     * Set only when runOpen succeeds and cleared by stop on the caller's thread, so it is
     * volatile.
     */
    private volatile boolean started = false;
    protected volatile boolean active = false;
    /**
     * Set on a Paused global state when the source was inactive and had a start requested; read
     * only by the Resumed branch.
     */
    private boolean pendingResume;

    private final Disposable subscription;

    //endregion

    protected BaseSource(MediaSource descriptor, SourceListener listener) {
        this.descriptor = descriptor;
        this.host = listener;

        // Must come before the subscription below, which dereferences the injected clockProvider.
        Injector.injectBase(this);

        HandlerThread thread = new HandlerThread("Source command thread");
        thread.start();

        handler = new Handler(thread.getLooper());

        // Global state changes arrive on an io thread; onStateChange only reads the active flag
        // and posts requests back to the handler thread.
        subscription = clockProvider.getGlobalState()
                .observeOn(Schedulers.io())
                .subscribe(this::onStateChange);
    }

    //region Private implementation #############################################

    private void runResume() {
        try {
            onResume();

        } catch (Exception e) {
            LoggerFacade.error(getTag(), e);
            fail(e.getMessage());
        }
    }

    private void runPause() {
        try {
            onPause();

        } catch (Exception e) {
            LoggerFacade.error(getTag(), e);
            fail(e.getMessage());
        }
    }

    /**
     * Unlike the other run methods, an exception here is only logged and never passed to fail, so
     * releasing cannot trigger another stop.
     */
    private void runRelease() {
        try {
            onRelease();

        } catch (Exception e) {
            LoggerFacade.error(getTag(), e);
        } finally {
            Runtime.getRuntime().gc();
        }
    }

    private void onStateChange(ActivityState state) {
        switch (state) {
            case Paused:

                // Example: if Paused arrives while inactive, pendingResume becomes true and a
                // start is posted; the next Resumed then posts a deactivate. If the source was
                // already active, neither is requested.
                pendingResume = !isActive2();

                if (!isActive2()) {
                    requestStart();
                }

                break;
            case Resumed:
                if (pendingResume) {
                    requestDeactivate();
                }

                break;
        }
    }

    private void runStart() {
        // onStart is never run twice in a row; active becomes true only if onStart returns without
        // throwing.
        if (isActive2()) {
            return;
        }

        try {
            onStart();
            active = true;
        } catch (Exception e) {
            LoggerFacade.error(getTag(), e);
            fail(e.getMessage());
        }
    }

    private void runOpen() {
        // A second open request is ignored. started stays false if opening throws, so a later
        // request can try again.
        if (isStarted()) {
            return;
        }

        try {
            LoggerFacade.info(getTag(), "Starting source");
            setShowProgress(true);

            openSource();

            startThreads();

            started = true;

        } catch (OutOfMemoryError err) {
            LoggerFacade.error(getTag(), err);
            failWith(R.string.err_no_enough_memory);

        } catch (Exception e) {
            LoggerFacade.error(getTag(), e);
            fail(e.getLocalizedMessage());
        }
    }

    private void runStop() {
        try {
            LoggerFacade.info(getTag(), "Stopping source");
            stopSource();
        } catch (Exception e) {
            LoggerFacade.error(getTag(), e);
            this.errorReporter.showError(e.getMessage());
        }

        // The host is told even when stopSource threw. Shutdown then follows, so a stopped source
        // takes no further commands.
        this.host.onStateChanged(this);
        shutdown();
    }

    private void runDeactivate() {
        if (!isActive2()) {
            return;
        }

        try {
            active = false;
            onDeactivate();

        } catch (Exception e) {
            LoggerFacade.error(getTag(), e);
            fail(e.getMessage());
        }
    }

    public void shutdown() {
        // runRelease is posted before quitSafely, so it is among the messages the looper still
        // delivers; anything posted after the quit is dropped.
        handler.post(this::runRelease);
        handler.getLooper().quitSafely();
    }

    //endregion

    //region Helpers ############################################################

    protected void onResume(){}
    protected void onPause(){}
    protected void onRelease(){}

    protected Handler getHandler() {
        return handler;
    }

    protected final Context requireContext() {
        // Returns null once the Context behind the weak reference has been collected.
        return contextRef.get();
    }

    protected final ScreenHelper getRenderer() {
        return renderer;
    }

    protected final GlResourcePool getListener() {
        return listener;
    }

    protected final AppSettings getSettings() {
        return settings;
    }

    public boolean isStarted() {
        return this.started;
    }

    protected void setStarted(boolean started) {
        this.started = started;
    }

    //endregion

    //region SourceControl methods ##############################################

    @Override
    public final void deactivate() {
        // Posts runPause, which calls onPause, not runDeactivate; reset likewise posts runResume.
        handler.post(this::runPause);
    }

    public abstract String getTag();

    @Override
    public CameraType getInfo() {
        return descriptor.getType();
    }

    protected void openSource() throws IOException {}

    protected void failWith(int resId) {
        errorReporter.showError(resId);
        stop();
    }

    /**
     * stop posts runStop to the same handler, so when this is called from a hook, the stop runs
     * after the current step returns.
     */
    protected void fail(String message) {
        errorReporter.showError(message);
        stop();
    }

    public void requestStart() {
        handler.post(this::runStart);
    }

    protected void onStart() {}

    @Override
    public int hashCode() {
        // Hash follows the descriptor, so two sources over the same MediaSource hash alike.
        return this.descriptor.hashCode();
    }

    @Override
    public final void reset() {
        this.handler.post(this::runResume);
    }

    @Override
    public void pause() {
        setPlayPauseButtonState(PlaybackAction.Hide, true);
    }

    public void requestOpen() {
        handler.post(this::runOpen);
    }

    public void requestDeactivate() {
        handler.post(this::runDeactivate);
    }

    protected abstract void startThreads();

    @Override
    public void stop() {
        // Disposing first keeps global state changes from posting new requests. started is cleared
        // at once, before runStop runs on the handler thread.
        subscription.dispose();

        this.started = false;
        handler.post(this::runStop);
    }

    public boolean isActive2() {
        return active;
    }

    protected void onDeactivate() {}

    @Override
    public String toString() {
        return descriptor.getDisplayName();
    }

    protected abstract void stopSource() throws InterruptedException;

    @Override
    public final MediaSource getContext() {
        return descriptor;
    }

    //endregion

    //region Defaults ###########################################################

    @Override
    public SourceControl2 asController() {
        return this;
    }

    @Override
    public void register() {}

    @Override
    public void unregister() {}

    @Override
    public void toggle() {}

    @Override
    public void resume() {

    }

    @Override
    public CapturedFrame getRenderTarget() {
        return null;
    }

    @Override
    public void onOrientationChanged(Orientation prev) {

    }

    @Override
    public boolean onTouch(float x, float y) {
        return false;
    }

    //endregion
}
