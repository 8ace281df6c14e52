// Stand-in for WebRTC's org.webrtc.EglRenderer (the media engine is not rebuilt here): a VideoSink that
// draws each texture frame with a GlDrawer onto an EGL surface, on its own render thread.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

public class EglRenderer implements VideoSink {
    private final String name;
    private final Object handlerLock = new Object();
    private Handler renderThreadHandler;
    private EglBase eglBase;
    private RendererCommon.GlDrawer drawer;
    private boolean mirror;

    public EglRenderer(String name) {
        this.name = name;
    }

    /** Starts the render thread and creates its EGL context sharing with sharedContext. */
    public void init(final EglBase.Context sharedContext, final int[] configAttributes,
                     RendererCommon.GlDrawer drawer, boolean usePresentationTimeStamp) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                throw new IllegalStateException(name + "Already initialized");
            }
            this.drawer = drawer;
            final HandlerThread renderThread = new HandlerThread(name + "EglRenderer");
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());
            ThreadUtils.invokeAtFrontUninterruptibly(renderThreadHandler,
                    () -> eglBase = EglBase.create(sharedContext, configAttributes));
        }
    }

    public void createEglSurface(final Surface surface) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                renderThreadHandler.postAtFrontOfQueue(() -> {
                    if (eglBase != null && !eglBase.hasSurface()) {
                        eglBase.createSurface(surface);
                        eglBase.makeCurrent();
                    }
                });
            }
        }
    }

    public void setMirror(final boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            frame.retain();
            renderThreadHandler.post(() -> renderFrame(frame));
        }
    }

    private void renderFrame(VideoFrame frame) {
        try {
            if (eglBase == null || !eglBase.hasSurface() || !(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
                return;
            }
            VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
            android.graphics.Matrix drawMatrix = new android.graphics.Matrix(buffer.getTransformMatrix());
            if (mirror) {
                drawMatrix.preScale(-1f, 1f, 0.5f, 0.5f);
            }
            float[] texMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(drawMatrix);
            int viewportWidth = eglBase.surfaceWidth();
            int viewportHeight = eglBase.surfaceHeight();
            if (buffer.getType() == VideoFrame.TextureBuffer.Type.OES) {
                drawer.drawOes(buffer.getTextureId(), texMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
                        0, 0, viewportWidth, viewportHeight);
            } else {
                drawer.drawRgb(buffer.getTextureId(), texMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
                        0, 0, viewportWidth, viewportHeight);
            }
            eglBase.swapBuffers();
        } finally {
            frame.release();
        }
    }

    /** Releases the drawer and the EGL context on the render thread, then stops it. */
    public void release() {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            ThreadUtils.invokeAtFrontUninterruptibly(renderThreadHandler, () -> {
                if (drawer != null) {
                    drawer.release();
                    drawer = null;
                }
                if (eglBase != null) {
                    eglBase.detachCurrent();
                    eglBase.release();
                    eglBase = null;
                }
            });
            renderThreadHandler.getLooper().quitSafely();
            renderThreadHandler = null;
        }
    }
}
