/*
 * Feeds captured RGBA frames into a video encoder through an EGL recordable surface and forwards
 * the encoded output to registered listeners. start launches the encoder and a named worker
 * thread, then runs the EGL setup synchronously on that worker. queueFrame accepts one frame at a
 * time, takes a reference on it and posts drawing to the worker. After each successful swap the
 * swapped flag blocks drawing until resetSwapped drains the encoder, and stop releases the codec,
 * then the EGL surface on the worker. mCodecWrapper doubles as the lock and monitor for codec and
 * surface state.
 */
package app.render2;

import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import app.gl.EglContextProvider;
import app.gl.Matrix2;
import app.gl.Mesh;
import app.media.Size2;
import app.render.RgbaRenderer;
import app.screen.Orientation;
import app.texture.RgbaTexture;

import media.codec.CodecBase;
import media.encoder.VideoEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.webrtc.EglBase;
import org.webrtc.ThreadUtils;

import render.geometry.GeometryUtils;

import transform.RectTransform;

public class StreamFeeder {
    /**
     * Each set holds four coordinate pairs; getTexCoords picks one by the angle between output and
     * frame orientation.
     */
    private static final float[] TEX_COORDS_0 = new float[]{
            0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f
    };
    private static final float[] TEX_COORDS_270 = new float[]{
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f
    };
    private static final float[] TEX_COORDS_90 = new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f
    };
    private static final float[] TEX_COORDS_180 = new float[]{
            1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f
    };
    private final VideoEncoder mCodecWrapper;
    /**
     * Guarded by locking the set itself for add, remove and every notification loop.
     */
    private final Set<FrameListener> mEncodeListeners = new HashSet();
    private final String mThreadName;
    private final Size2 mTrackSize;
    private Orientation mOrientation;
    private Orientation mOutputOrientation;
    private Size2 mOutputSize;
    /**
     * At most one frame waits here: queueFrame sets it and drawFrame on the worker clears it.
     */
    private CapturedFrame mPendingFrame;
    private RgbaRenderer mRenderer;
    private EglBase mSurfaceWrapper;
    private Mesh mTexCoords;
    private Matrix2 mTransform;
    private Handler mWorker;
    private MediaFormat outputFormat;
    /**
     * Volatile because queueFrame and stop run on caller threads while initGl and drawFrame run on
     * the worker.
     */
    private volatile boolean started = false;
    /**
     * Set after each swap; while it is true, drawFrame drops frames until resetSwapped clears it.
     */
    private volatile boolean swapped = false;

    public interface FrameListener {
        void onBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo);

        void onError(String str);

        void onFormat(MediaFormat mediaFormat);
    }

    public StreamFeeder(String name, VideoEncoder.FeederConfig config, Orientation outputOrientation) throws IOException {
        this.mThreadName = name;
        this.mTrackSize = config.getSize();
        this.mOutputOrientation = outputOrientation;
        this.mCodecWrapper = new VideoEncoder(config, new CodecBase.CodecCallback() {
            @Override
            public void onOutputBuffer(ByteBuffer outputBuffer, MediaCodec.BufferInfo info) {
                notifyBuffer(outputBuffer, info);
            }

            @Override
            public void onFormatChanged(MediaFormat format) {
                // The format is kept so that listeners added later still receive it from
                // addListener.
                StreamFeeder.this.outputFormat = format;
                notifyFormat(format);
            }

            @Override
            public void onEndOfStream() {
            }
        });
    }

    private RectF getDisplayRect() {
        Size2 translateDims = this.mOutputSize;
        // Width and height are swapped when the two orientations differ in kind. The frame is then
        // center-fitted into the track size and expressed in normalized device coordinates.
        Size2 frameDimens = Orientation.differsInKind(this.mOutputOrientation, this.mOrientation) ? translateDims.transpose() : translateDims;
        return GeometryUtils.rectToNdcRectFor(GeometryUtils.centerFitRect(frameDimens, this.mTrackSize), this.mTrackSize);
    }

    private boolean needsReconfigure(CapturedFrame frame) {
        // Reconfigure on the first frame (no orientation yet), on a size change or on an
        // orientation change, so texture coordinates are rebuilt only when needed.
        return this.mOrientation == null
                || !frame.getFrame().getSize().equals(this.mOutputSize)
                || frame.getOrientation() != this.mOrientation;
    }

    private void drawFrame(long outputPts) {
        if (!this.started || this.swapped) {
            // A dropped frame still releases the reference queueFrame took, and clearing the field
            // lets queueFrame accept the next frame.
            this.mPendingFrame.releaseRef();
            this.mPendingFrame = null;
            return;
        }

        // Holding the codec lock keeps stop and resetSwapped from draining or releasing the codec
        // during a draw.
        synchronized (this.mCodecWrapper) {
            if (needsReconfigure(this.mPendingFrame)) {
                configureFrame(this.mPendingFrame);
            }

            RgbaTexture texture = this.mPendingFrame.getFrame();
            boolean drawError = false;

            // The pending frame is released whether or not drawing succeeds
            try {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                this.mRenderer.drawImage(this.mTexCoords, this.mTransform, texture);
                // glGetError reports any error recorded since the last check, so a failure from
                // earlier GL work on this context also cancels the swap.
                int glErr = GLES20.glGetError();
                if (glErr != GLES20.GL_NO_ERROR) {
                    drawError = true;
                    notifyError(String.format(Locale.US, "Unrecoverable OpenGL error: %s", Integer.toHexString(glErr)));
                }
            } finally {
                this.mPendingFrame.releaseRef();
                this.mPendingFrame = null;
            }

            // On error nothing is swapped and swapped stays false, so the next frame is drawn
            // normally.
            if (!drawError) {
                // outputPts is passed to swapBuffers as the presentation time of this frame.
                this.mSurfaceWrapper.swapBuffers(outputPts);
                this.swapped = true;
                // Wakes a thread, if any, waiting on mCodecWrapper for the swap.
                this.mCodecWrapper.notify();
            }
        }

    }

    private void initGl() {
        synchronized (this.mCodecWrapper) {
            // Runs on the worker; the new context shares EglContextProvider's context so its
            // textures can be drawn here, and the surface wraps the encoder's input surface.
            this.mSurfaceWrapper = EglBase.create(EglContextProvider.getSharedContext(), EglBase.CONFIG_RECORDABLE);
            this.mSurfaceWrapper.createSurface(this.mCodecWrapper.getInputSurface());
            this.mSurfaceWrapper.makeCurrent();
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        this.mRenderer = new RgbaRenderer();
        this.mTransform = new Matrix2();
        // started is set last, so queueFrame accepts frames only once the renderer and transform
        // exist.
        this.started = true;
    }

    private void releaseEgl() {
        // The null check turns a repeated release, or one before initGl, into a no-op.
        if (this.mSurfaceWrapper != null) {
            this.mSurfaceWrapper.releaseSurface();
            this.mSurfaceWrapper.release();
            this.mSurfaceWrapper = null;
        }
    }

    private void notifyError(String errMsg) {
        synchronized (this.mEncodeListeners) {
            // Listeners run with the set locked; a listener that adds or removes a listener inside
            // this callback changes the set during iteration.
            for (FrameListener fl : this.mEncodeListeners) {
                fl.onError(errMsg);
            }
            return;
        }
    }

    private void notifyFormat(MediaFormat format) {
        synchronized (this.mEncodeListeners) {
            for (FrameListener fl : this.mEncodeListeners) {
                fl.onFormat(format);
            }
            return;
        }
    }

    private void notifyBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        synchronized (this.mEncodeListeners) {
            for (FrameListener fl : this.mEncodeListeners) {
                fl.onBuffer(buffer, info);
            }
            return;
        }
    }

    private void configureFrame(CapturedFrame pendingFrame) {
        // Size and orientation are stored before getDisplayRect runs, because it reads both
        // fields.
        this.mOutputSize = new Size2(pendingFrame.getFrame().getWidth(), pendingFrame.getFrame().getHeight());
        this.mOrientation = pendingFrame.getOrientation();
        // The angle between output and frame orientation selects the coordinate set, and the
        // display rect places it inside the track.
        this.mTexCoords = RectTransform.fromRectAndCoords(getDisplayRect(), getTexCoords(Orientation.angleBetween(this.mOutputOrientation, this.mOrientation)));
    }

    private static float[] getTexCoords(int cameraRotation) {
        // Any angle other than 90, 180 or 270, including 0 or a negative value, gets the unrotated
        // coordinates.
        switch (cameraRotation) {
            case 90:
                return TEX_COORDS_90;
            case 180:
                return TEX_COORDS_180;
            case 270:
                return TEX_COORDS_270;
            default:
                return TEX_COORDS_0;
        }
    }

    public void addListener(FrameListener listener) {
        // A late listener first receives the last known format, before it starts receiving
        // buffers.
        if (this.outputFormat != null) {
            listener.onFormat(this.outputFormat);
        }
        synchronized (this.mEncodeListeners) {
            this.mEncodeListeners.add(listener);
        }
    }

    public boolean isReady() {
        return this.started;
    }

    public void removeListener(FrameListener listener) {
        synchronized (this.mEncodeListeners) {
            this.mEncodeListeners.remove(listener);
        }
    }

    public void queueFrame(final CapturedFrame frame, final long tsNs) {
        // The frame is dropped untouched while not started or while an earlier frame is pending,
        // so the caller keeps sole ownership of it.
        if (!this.started || this.mPendingFrame != null) {
            return;
        }
        // The field is set before posting because drawFrame reads the field, not the argument.
        this.mPendingFrame = frame;
        // drawFrame releases this reference on every path.
        frame.addRef();
        this.mWorker.post(new Runnable() {

            @Override
            public void run() {
                drawFrame(tsNs);
            }
        });
    }

    public void start() {
        if (this.started) {
            return;
        }
        // The encoder is started first; initGl then wraps its input surface.
        this.mCodecWrapper.start();
        final HandlerThread workerThread = new HandlerThread(this.mThreadName);
        workerThread.start();
        this.mWorker = new Handler(workerThread.getLooper());
        // invokeAtFrontUninterruptibly blocks until initGl finishes on the worker, so started is
        // true when start returns.
        ThreadUtils.invokeAtFrontUninterruptibly(this.mWorker, new Runnable() {

            @Override
            public void run() {
                initGl();
            }
        });
    }

    public void stop() {
        // Clearing started first makes queueFrame and drawFrame drop frames from this point on.
        this.started = false;
        synchronized (this.mCodecWrapper) {
            if (this.mCodecWrapper.isRunning()) {
                // Drain and release happen under the codec lock, so no draw is in progress
                // meanwhile.
                this.mCodecWrapper.drain();
                this.mCodecWrapper.release();
            }
            if (this.mWorker != null) {
                // The EGL release is posted to the worker, where the context is current;
                // quitSafely still runs that task and any draw already queued before the looper
                // ends.
                this.mWorker.post(new Runnable() {

                    @Override
                    public void run() {
                        releaseEgl();
                    }
                });
                this.mWorker.getLooper().quitSafely();
            }
        }
    }

    public void resetSwapped() {
        synchronized (this.mCodecWrapper) {
            // The drain happens under the codec lock, and only then does clearing swapped allow
            // drawing again.
            this.mCodecWrapper.drain();
            this.swapped = false;
        }
    }
}
