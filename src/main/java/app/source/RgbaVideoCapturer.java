/*
 * Gives each capturer its own render thread with a current EGL context on an RGBA pbuffer surface
 * that shares the app-wide context. Subclasses post work through getHandler2 and guard it with
 * checkRenderThread. onRelease tears the surface down on that thread before stopping it.
 */
package app.source;

import android.os.Handler;
import android.os.HandlerThread;

import org.webrtc.EglBase;
import org.webrtc.ThreadUtils;

import app.gl.EglContextProvider;
import app.logging.LoggerFacade;
import sources.MediaSource;

public abstract class RgbaVideoCapturer extends BaseSource {

    private Handler handler2;
    private EglBase eglBase;


    protected RgbaVideoCapturer(MediaSource source, SourceListener listener) {
        super(source, listener);

        initRenderThread();
    }


    private void initRenderThread() {
        HandlerThread thread = new HandlerThread("RGBA Video Source Capturer");
        thread.start();
        this.handler2 = new Handler(thread.getLooper());
        // Waits for createEglSurface to finish, so the context exists before the constructor
        // returns.
        ThreadUtils.invokeAtFrontUninterruptibly(handler2, () -> createEglSurface());
    }

    private void createEglSurface() {
        try {
            eglBase = EglBase.create(EglContextProvider.getSharedContext(),
                    EglBase.CONFIG_PIXEL_RGBA_BUFFER);
            eglBase.createDummyPbufferSurface();
            // makeCurrent binds the context to the render thread, which is why GL operations must
            // run on that thread.
            eglBase.makeCurrent();
        } catch (Exception ex) {
            LoggerFacade.error(getTag(), ex);
        }
    }

    private void releaseEglSurface() {
        eglBase.releaseSurface();
        eglBase.release();
        eglBase = null;
    }

    private void stopRenderThread() {
        handler2.post(() -> releaseEglSurface());
        // quitSafely still runs messages that are already queued, so the release posted just
        // before runs before the thread ends.
        handler2.getLooper().quitSafely();
    }

    protected void checkRenderThread() {
        if (getHandler2().getLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("This operation must be performed in render thread");
        }
    }


    @Override
    protected void onRelease() {
        super.onRelease();

        stopRenderThread();
    }


    protected Handler getHandler2() {
        return handler2;
    }
}
