/*
 * Handles a camera that sends a stream of JPEG images. While running, packets go through
 * JpegStreamParser, and each complete image is copied and posted to the host handler. There it is
 * decoded to a Bitmap, uploaded to a texture and drawn into a frame taken from the host, and then
 * onFrameDone is signalled. GL objects are created, used and released only in tasks posted to that
 * handler. An image that arrives while a decode is running is dropped, and audio is never
 * produced.
 */
package app.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import sources.IpCameraSource;
import app.gl.FrameBuffer;
import app.gl.GlResourcePool;
import app.gl.Matrix2;
import transform.RectTransform;
import app.render.RgbaRenderer;
import app.texture.RgbaTexture;
import app.preview.Overlay;
import app.logging.LoggerFacade;
import app.render2.CapturedFrame;
import app.audio.AudioFrame;

import java.nio.ByteBuffer;

public class JpegIpCameraSource implements CameraSource, JpegStreamParser.FrameListener {
    private int width;
    private int height;
    /**
     * Volatile because start and stop set it while onVideoFrame reads it on the packet thread.
     */
    private volatile boolean running = false;
    private final CameraHost host;
    private final JpegStreamParser parser;
    /**
     * Ensures only the first decoded image becomes the camera thumbnail.
     */
    private boolean sentFirstFrame = false;
    /**
     * Set on the handler thread during decodeJpeg and read by onFrame on the parser's thread. Only
     * images that arrive while a decode is actually running are dropped.
     */
    private volatile boolean decoding = false;
    private RgbaTexture frameTexture;
    private FrameBuffer eglSurface;
    private RgbaRenderer drawer;
    /**
     * Reused across images and reallocated only when the bitmap's byte count changes, e.g. a
     * 640x480 bitmap at 4 bytes per pixel needs 1228800.
     */
    private ByteBuffer pixelBuffer;
    private final IpCameraSource source;

    protected JpegIpCameraSource(
            final CameraHost host,
            final IpCameraSource source)
    {
        this.host = host;
        this.source = source;
        this.parser = new JpegStreamParser(this);

        // Handler posts run in order, so the renderer exists before any decode posted later.
        host.getHandler().post(this::initRenderer);
    }

    private void initRenderer() {
        drawer = new RgbaRenderer();
        eglSurface = host.getGlRenderer().createFramebuffer();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
        // Posted to the same handler, so any decodes already queued run before the GL objects are
        // released.
        host.getHandler().post(this::releaseRenderer);
    }

    @Override
    public void onVideoFrame(
            final byte[] frame,
            final int _length,
            final long _epochNanoseconds)
    {
        if(!running) {
            return;
        }

        // The parser calls onFrame from inside feed for each complete image it finds.
        parser.feed(frame, _length);
    }

    private void decodeJpeg(final byte[] _frame, final int _length) {
        decoding = true;

        try {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(_frame, 0, _length);
            if(bitmap == null) {
                return;
            }

            try {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                if(pixelBuffer == null || pixelBuffer.limit() != bitmap.getByteCount()) {

                    pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
                }

                // The position is rewound before the copy so the pixels land at the start, and
                // again after it so upload reads from the start.
                pixelBuffer.position(0);
                bitmap.copyPixelsToBuffer(pixelBuffer);
                pixelBuffer.position(0);

                if(!sentFirstFrame) {
                    source.getIpCameraDescriptor().updateThumbnail(bitmap);

                    sentFirstFrame = true;
                }
            } finally {
                bitmap.recycle();
            }

            // A new texture is requested whenever the image size differs from the current texture.
            if(frameTexture == null || frameTexture.getWidth() != bitmap.getWidth() || frameTexture.getHeight() != bitmap.getHeight()) {
                frameTexture = host.getGlRenderer().createTexture("IP Cam Inner", bitmap.getWidth(), bitmap.getHeight());
            }
            frameTexture.bind();
            frameTexture.upload(bitmap.getWidth(), bitmap.getHeight(), pixelBuffer);

            renderFrame();
        } finally {
            decoding = false;
        }
    }

    @Override
    public void onAudioFrame(
            final byte[] data,
            final int _length,
            final long _epochNanos)
    {
        if(!audioWarningLogged) {
            LoggerFacade.error("JpegIPCamDataHandler", "Unexpected audio received from jpeg camera");

            audioWarningLogged = true;
        }
    }

    /**
     * Static, so a single warning is logged across all instances in the process.
     */
    private static boolean audioWarningLogged;

    @Override
    public void onFrame(final byte[] frame, final int length) {
        if(decoding) {
            return;
        }

        // The parser reuses its buffer for the next image, so the bytes must be copied before the
        // posted decode runs.
        final byte[] frameCopy = new byte[length];

        System.arraycopy(frame, 0, frameCopy, 0, length);

        host.getHandler().post(() -> JpegIpCameraSource.this.decodeJpeg(frameCopy, length));
    }

    private void releaseRenderer() {
        final GlResourcePool renderer = host.getGlRenderer();
        renderer.releaseTexture(frameTexture);
        renderer.releaseFramebuffer(eglSurface);
    }

    private void renderFrame() {
        final CapturedFrame destination = host.acquireFrame();
        if(destination == null) {
            return;
        }

        // The viewport matches the decoded image size, not the destination's.
        GLES20.glViewport(0, 0, width, height);

        // Drawing happens only if the destination texture could be attached, but the flush, error
        // check and onFrameDone run either way.
        if(eglSurface.attachTexture(destination.getFrame())) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            drawer.drawImage(RectTransform.FLIPPED, Matrix2.IDENTITY, frameTexture);
            eglSurface.unbind();
        }
        GLES20.glFlush();

        Overlay.checkGlError("JPEG IP Cam render failed");

        host.onFrameDone();
    }

    @Override
    public void render(final long _epochNanos) {
    }

    @Override
    public AudioFrame getAudioTrack() {
        return null;
    }

    @Override
    public void flushAudio() {
    }
}
