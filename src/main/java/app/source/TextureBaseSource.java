package app.source;

import android.os.Looper;

import app.gl.EglContextProvider;
import app.gl.GlResourcePool;
import app.render2.CapturedFrame;

import com.bravaren.manycam.ui.activity.start.SourceState;

import org.webrtc.EglBase;
import org.webrtc.ThreadUtils;

import sources.MediaSource;

/**
 * Base of the sources that draw their frames into a texture of their own. The handler thread gets
 * an EGL context shared with the preview's, so textures made there can be drawn by the preview.
 * Opening a source runs onStartSource and stopping it onStopSource, both on the handler thread.
 */
public abstract class TextureBaseSource extends BaseSource {

    private EglBase eglBase;
    private CapturedFrame outputFrame;
    private volatile CapturedFrame renderTarget;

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

    @Override
    protected void startThreads() {
        onStartSource();
    }

    @Override
    protected void stopSource() {
        onStopSource();
        release();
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

    protected abstract int getWidth();

    protected abstract int getHeight();

    /**
     * The frame to draw the next picture into, at the source's current size; null while the size
     * is unknown.
     */
    protected CapturedFrame getCapturedFrame() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (outputFrame == null || outputFrame.getWidth() != width || outputFrame.getHeight() != height) {
            if (outputFrame != null) {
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
}
