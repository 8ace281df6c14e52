package app.source;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.gl.EglContextProvider;
import app.gl.GlResourcePool;
import app.render2.CapturedFrame;

import com.bravaren.manycam.ui.activity.start.PlaybackAction;
import com.bravaren.manycam.ui.activity.start.SourceState;

import org.webrtc.EglBase;
import org.webrtc.ThreadUtils;

import sources.MediaSource;

/**
 * Base of the sources that draw their frames into a texture of their own. The handler thread gets
 * an EGL context shared with the preview's, so textures made there can be drawn by the preview.
 * Opening a source runs onAttach and onStartSource and stopping it onStopSource and onDetach, all on
 * the handler thread. A source is ready once its media has started or its first frame was handed
 * to the preview.
 */
public abstract class TextureBaseSource extends BaseSource {

    private EglBase eglBase;
    private CapturedFrame outputFrame;
    private volatile CapturedFrame renderTarget;
    private volatile boolean ready;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected TextureBaseSource(MediaSource descriptor, SourceListener listener) {
        super(descriptor, listener);
        // Blocks until the context is current on the handler thread, so GL objects may be made
        // there as soon as the constructor returns.
        ThreadUtils.invokeAtFrontUninterruptibly(getHandler(), this::createEglSurface);
    }

    private void createEglSurface() {
        eglBase = EglBase.create(EglContextProvider.getSharedContext(), EglBase.CONFIG_PIXEL_RGBA_BUFFER);
        eglBase.createDummyPbufferSurface();
        eglBase.makeCurrent();
    }

    protected void onStartSource() {}

    protected void onStopSource() {}

    protected void onAttach() {}

    protected void onDetach() {}

    protected void onSourceIdle() {}

    @Override
    protected void startThreads() {
        onAttach();
        onStartSource();
    }

    @Override
    protected void stopSource() {
        onStopSource();
        onDetach();
        release();
    }

    /**
     * The source's media has started to arrive.
     */
    protected void startSource() {
        setReady(true);
    }

    /**
     * Posted to the main thread once a source has stopped: its controls go.
     */
    protected void onStopped() {
        setReady(false);
        setShowProgress(false);
        setPlayPauseButtonState(PlaybackAction.Hide, true);
    }

    public boolean isReady() {
        return ready;
    }

    protected void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isRunning() {
        return isStarted();
    }

    protected Context getAppContext() {
        return requireContext();
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Runs on the handler thread while its looper still takes messages, so what a subclass posts
     * here runs before the EGL context goes in onRelease.
     */
    protected void release() {
        renderTarget = null;
        if (outputFrame != null) {
            getResourcePool().releaseTexture(outputFrame.getFrame());
            outputFrame = null;
        }
    }

    @Override
    protected void onRelease() {
        if (eglBase != null) {
            eglBase.releaseSurface();
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * The size of the frames the source draws; 0 while unknown or when it draws none of the base's.
     */
    protected int getWidth() {
        return 0;
    }

    protected int getHeight() {
        return 0;
    }

    /**
     * The frame to draw the next picture into, at the source's current size; null while the size
     * is unknown, or while the size changed and the preview still holds the last frame.
     */
    protected CapturedFrame getCapturedFrame() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (outputFrame == null || outputFrame.getWidth() != width || outputFrame.getHeight() != height) {
            if (outputFrame != null) {
                if (outputFrame.isInUse()) {
                    return null;
                }
                // The preview fetches no more of the old frame once its texture is released.
                renderTarget = null;
                getResourcePool().releaseTexture(outputFrame.getFrame());
            }
            outputFrame = new CapturedFrame(getResourcePool().createTexture("Source output", width, height));
        }
        return outputFrame;
    }

    /**
     * Hands the frame drawn last to the preview.
     */
    protected void processFrame() {
        if (outputFrame != null) {
            outputFrame.updateTimestamp();
            renderTarget = outputFrame;
            ready = true;
        }
    }

    /**
     * Each returned frame is retained; the caller releases it.
     */
    @Override
    public CapturedFrame getRenderTarget() {
        CapturedFrame frame = renderTarget;
        if (frame != null) {
            frame.addRef();
        }
        return frame;
    }

    protected GlResourcePool getResourcePool() {
        return getListener();
    }

    protected void assertGlThread() {
        if (Looper.myLooper() != getHandler().getLooper()) {
            throw new IllegalStateException("GL objects of a source belong to its handler thread");
        }
    }

    /**
     * The controls (switching, the torch) act on a started source only. They are called from the
     * main thread too (the flash button), so this checks no thread.
     */
    protected void checkState() {
        if (!isStarted()) {
            throw new IllegalStateException("The source is not started");
        }
    }

    protected void setState(SourceState state) {
        setSourceRelatedState(state);
    }

    protected void reportError(String message) {
        errorReporter.showError(message);
    }

    protected void showError(int resId) {
        errorReporter.showError(resId);
    }
}
