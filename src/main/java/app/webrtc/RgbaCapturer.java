/*
 * Feeds already-rendered RGBA GL textures into WebRTC as video frames. initialize starts a
 * dedicated handler thread and blocks while an EGL context sharing the app's GL context is made
 * current there. submitFrame takes one frame at a time, adds a reference and posts the wrapping
 * work to that thread. The reference is dropped when WebRTC releases the texture buffer, which
 * reopens submitFrame. The capturing flag gates both acceptance and delivery, and stopCapture
 * releases EGL on the handler thread before its looper exits.
 */
package app.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import app.gl.EglContextProvider;
import app.gl.Matrix2;
import app.gl.Texture;
import app.logging.LoggerFacade;
import app.render2.CapturedFrame;

import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

class RgbaCapturer extends AbstractCapturer {
    private static final String TAG = "i1";
    /**
     * Volatile because it is written on caller threads and read on the handler thread in
     * renderFrame.
     */
    private volatile boolean capturing;
    private CapturerObserver observer;
    private EglBase eglBase;
    private Matrix transformMatrix;
    private YuvConverter yuvConverter;
    private Handler handler;
    /**
     * Non-null while a frame is in flight; submitFrame refuses new frames until the buffer release
     * callback clears it.
     */
    private CapturedFrame pendingFrame;
    private final ErrorCallback errorCallback;

    RgbaCapturer(ErrorCallback callback) {
        // Starting as true means frames are accepted as soon as initialize has created the
        // handler, even before startCapture.
        capturing = true;
        errorCallback = callback;
    }

    @Override
    public void startDefaultCapture() {
        startCapture(0, 0, 0);
    }

    /**
     * Runs on the handler thread. The dummy pbuffer surface lets the context be made current
     * without a window surface, and a failure is reported through the callback instead of being
     * thrown.
     */
    private void initGl() {
        try {
            eglBase = EglBase.create(EglContextProvider.getSharedContext(),
                    EglBase.CONFIG_PIXEL_RGBA_BUFFER);
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();

            Matrix2 matrix = new Matrix2();
            transformMatrix = RendererCommon.convertMatrixToAndroidGraphicsMatrix(matrix.values);

            yuvConverter = new YuvConverter();
        } catch (Exception error) {
            LoggerFacade.error(TAG, error);
            errorCallback.onError(error.getLocalizedMessage());
        }
    }

    private void renderFrame(CapturedFrame frame) {
        try {
            Texture texture = pendingFrame.getFrame();
            // WebRTC calls this when the last reference to the texture buffer goes away, which
            // frees the frame slot.
            Runnable releaseCallback = () -> releaseFrame();
            VideoFrame.TextureBuffer buffer = new TextureBufferImpl(
                    texture.getWidth(), texture.getHeight(),
                    VideoFrame.TextureBuffer.Type.RGB,
                    frame.getFrame().getHandle(), transformMatrix, handler, yuvConverter, releaseCallback);
            VideoFrame videoFrame = new VideoFrame(buffer, 0, frame.getTimestamp());
            if (capturing) {
                observer.onFrameCaptured(videoFrame);
            }
            // Drops this method's own reference; if the observer kept the frame, the release
            // callback fires only after it lets go. If capturing was false, the frame is not
            // delivered but the slot is still freed here.
            videoFrame.release();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            // Any failure stops capture, so submitFrame keeps returning false until startCapture
            // sets the flag again.
            capturing = false;
            pendingFrame.releaseRef();
            pendingFrame = null;
            errorCallback.onError(e.getLocalizedMessage());
        }
    }

    /**
     * Posted to the handler thread so the EGL context is released on the thread where it is
     * current.
     */
    private void releaseEgl() {
        eglBase.releaseSurface();
        eglBase.release();
        eglBase = null;
    }

    private void releaseFrame() {
        pendingFrame.releaseRef();
        pendingFrame = null;
    }

    @Override
    public boolean submitFrame(CapturedFrame frame) {
        // When two frames arrive back to back, the first returns true and the second false until
        // the first buffer is released.
        if (capturing && pendingFrame == null) {
            pendingFrame = frame;
            frame.addRef();
            handler.post(() -> renderFrame(frame));
            return true;
        }
        return false;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                           Context applicationContext,
                           CapturerObserver capturerObserver) {
        observer = capturerObserver;
        HandlerThread thread = new HandlerThread("WebRTC RGBA Capturer");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Blocks until initGl has run, so the EGL objects exist before initialize returns.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, this::initGl);
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // The size and rate arguments are ignored; frame dimensions come from each submitted
        // texture.
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        capturing = false;
        handler.post(this::releaseEgl);
        // quitSafely lets already-posted messages, including releaseEgl, run before the looper
        // exits.
        handler.getLooper().quitSafely();
        observer.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void dispose() {
        capturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
