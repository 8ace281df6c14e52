/*
 * Hosts the GL preview surface and renders on GLSurfaceView's render thread. onSurfaceCreated
 * injects dependencies, publishes the EGL context and sets the GL state. onSurfaceChanged passes
 * each new size and orientation to the PreviewController. onDrawFrame paces itself to about 30
 * frames per second and asks the controller to draw through the EffectPipeline. Frames are skipped
 * until onSurfaceChanged has run once, and a failed draw sets an error flag that recoverError
 * clears by resetting the viewport.
 */
package com.bravaren.manycam.ui.widgets;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Keep;

import com.bravaren.manycam.ManyCamApplication;

import app.di2.Injector;
import app.gl.EffectPipeline;
import app.gl.EglContextProvider;
import app.logging.LoggerFacade;
import app.media.FpsCounter;
import app.preview.PreviewController;
import app.screen.Orientation;

import javax.inject.Inject;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.EglBase;

@Keep
public final class OpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Id of the thread that last ran onSurfaceCreated; 0 until then.
     */
    private static long sRenderThreadId;
    private static final String TAG = OpenGLView.class.getSimpleName();
    /**
     * Integer division: 1,000,000,000 / 30 = 33,333,333 ns between frames.
     */
    private static final long PERIOD_NS = 1000000000 / 30;

    private EffectPipeline mCanvas;
    private FpsCounter mFpsCounter;
    /**
     * While set, onDrawFrame clears the screen but does not draw.
     */
    private boolean mInnerError = false;
    private int mLastHeight;
    private int mLastWidth;
    private PreviewController mVideoLayer = null;
    private EglContextProvider mEGLContextHolder;
    private boolean mOnCreateCalled = false;
    private boolean mOnChangedCalled = false;
    /**
     * Wall-clock time of the last logged GLException, so these are logged at most once per second.
     */
    private long mLastExceptionReport = 0;
    private boolean mIsDrawBeforeCreationReported = false;

    //t0 - time stamp for previous 'onDrawFrame' call
    private long mPrevCallTimestampNs = 0;

    public OpenGLView(final Context context,
                      final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private static void abortIf(final boolean condition,
                                final String message) {
        if (condition) {
            throw new RuntimeException(message);
        }
    }

    /**
     * glGetError returns and clears one queued error flag, so each call sees at most one error.
     */
    private static void checkGlError() {
        final int error = GLES20.glGetError();
        final String message = String.format("GL ES error: 0x%s", Integer.toHexString(error));
        abortIf(error != GLES20.GL_NO_ERROR, message);
    }

    public static long getRenderThreadId() {
        return sRenderThreadId;
    }

    private void initialize() {
        // Keeps the EGL context across pause, which matters because onSurfaceCreated ignores every
        // call after the first.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(ManyCamApplication.getGlVersion());
        setRenderer(this);
        // Rendering runs continuously, and the frame rate is capped by waitForNextTimeProcessing
        // rather than by render requests.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        mFpsCounter = new FpsCounter("OpenGLView", false);
    }

    private void recoverError() {
        if (mInnerError) {
            // Resets the viewport to the view's current size and clears the flag, so the next
            // frame tries to draw again.
            GLES20.glViewport(0, 0, this.getWidth(), this.getHeight());
            mInnerError = false;
        }
    }

    /**
     * Wait for constant frame rate.
     *
     * @return true if processing is needed.
     */
    private boolean waitForNextTimeProcessing() {
        // timestamp at which the next frame is due.
        long t2 = mPrevCallTimestampNs + PERIOD_NS;
        // current time.
        long t3 = System.nanoTime();
        // actual delay.
        long delay = t2 - t3;
        // Example: a previous due time of 1,000,000,000 and a current time of 1,010,000,000 give a
        // delay of 23,333,333 ns. The thread sleeps 23 ms plus 333,333 ns and records
        // 1,033,333,333, the due time rather than the wake time, so the schedule does not drift. A
        // late frame instead restarts the schedule from now.
        if (t3 < t2) {
            try {
                long millis = delay / 1000000L;
                // Here delay is at most PERIOD_NS, so the int cast cannot overflow.
                int nanos = (int) delay % 1_000_000;
                Thread.sleep(millis, nanos);
                mPrevCallTimestampNs = t2;
            } catch (InterruptedException e) {
                // Restores the interrupt status and skips this frame.
                Thread.currentThread().interrupt();
                return false;
            }
        } else {
            mPrevCallTimestampNs = t3;
        }
        return true;
    }

    @Inject
    /*package*/
    void inject(final PreviewController controller) {
        mVideoLayer = controller;
    }

    @Inject
    /*package*/
    void injectSharedContextHolder(EglContextProvider provider) {
        mEGLContextHolder = provider;
    }

    @Override
    public void onDrawFrame(final GL10 unused) {
        // This is reported only once, and nothing is drawn until a surface size is known.
        if (!mOnChangedCalled) {
            if (!mIsDrawBeforeCreationReported) {
                LoggerFacade.error(TAG, "onDrawFrame called before onSurfaceChanged");
                mIsDrawBeforeCreationReported = true;
            }
            return;
        }

        //Wait for next portion
        if (!waitForNextTimeProcessing()) {
            return;
        }

        // The clear runs even in the error state, so a failed pipeline shows the opaque black
        // clear colour.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!mInnerError) {
            try {
                mVideoLayer.onDraw(mCanvas);
                mFpsCounter.tick();
            } catch (GLException ex) {
                long exTime = System.currentTimeMillis();
                // GL exceptions are logged at most once per second, while other exceptions are
                // logged every time.
                if (exTime - mLastExceptionReport > 1000) {
                    LoggerFacade.error(TAG, ex);
                    mLastExceptionReport = exTime;
                }
                mInnerError = true;
                recoverError();
            } catch (Exception ex) {
                LoggerFacade.error(TAG, ex);
                mInnerError = true;
                recoverError();
            }
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 unused,
                                 final int width,
                                 final int height) {
        // A repeated size is ignored. onSurfaceCreated resets both fields to 0, so the first
        // change after creation always goes through.
        if (mLastWidth == width && mLastHeight == height) {
            return;
        }
        try {
            Orientation orientation;
            // A square surface counts as portrait.
            if (width > height) {
                orientation = Orientation.LANDSCAPE;
            } else {
                orientation = Orientation.PORTRAIT;
            }
            LoggerFacade.infoFormat(TAG, "Surface changed: %dx%d, orientation: %s", width, height, orientation);
            mVideoLayer.onViewportChanged(width, height, orientation);
            mLastWidth = width;
            mLastHeight = height;
            checkGlError();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            mInnerError = true;
            recoverError();
        }
        // Set even when the controller threw, so drawing can start after any surface change.
        mOnChangedCalled = true;
    }

    @Override
    public void onSurfaceCreated(final GL10 unused,
                                 final javax.microedition.khronos.egl.EGLConfig arg1) {
        // Only the first creation is handled; later calls, such as after the EGL context is lost,
        // are logged and ignored.
        if (mOnCreateCalled) {
            LoggerFacade.error(TAG, "Duplicate onSurfaceCreate call detected!");
            return;
        }

        // Must come before the uses of mVideoLayer and mEGLContextHolder below, which are assigned
        // only through the inject methods.
        Injector.inject(this);

        sRenderThreadId = Thread.currentThread().getId();
        LoggerFacade.info(TAG, "Surface created");

        try {
            // Builds a WebRTC EglBase from the render thread's current EGL context and hands its
            // context to the provider.
            EglBase.Context context = EglBase.createEgl14(EGL14.eglGetCurrentContext(), EglBase.CONFIG_PIXEL_RGBA_BUFFER)
                    .getEglBaseContext();
            mEGLContextHolder.setContext(context);
            // Sets 2D compositing state: no depth test, face culling on, standard alpha blending
            // and an opaque black clear colour.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            mCanvas = new EffectPipeline();
            checkGlError();
            mLastWidth = 0;
            mLastHeight = 0;
            mVideoLayer.pause();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            // Unlike the other handlers, this one does not call recoverError, so drawing stays off
            // until some later recoverError call.
            mInnerError = true;
        }

        mOnCreateCalled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVideoLayer != null) {
            // Returns false before injection, which happens only once the surface is created.
            return mVideoLayer.onTouchEvent(event);
        }
        return false;
    }

    public OpenGLView(final Context context) {
        super(context);
        initialize();
    }
}
