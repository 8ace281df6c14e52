/*
 * Takes a still photo of the current preview. A dedicated handler thread, whose EGL context shares
 * the one from EglContextProvider, is created when that context appears and quit when it goes
 * away. takePhoto() subscribes to a single preview frame and hands it to that thread. There
 * capturePhoto() draws the frame into an offscreen texture, reads the RGBA pixels back and saves
 * them as a JPEG: as a file plus a media scan before Android Q, or through a pending MediaStore
 * row from Q on. The capturing flag allows only one photo at a time.
 */
package app.output;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.bravaren.manycam.R;

import app.gl.EglContextProvider;
import app.gl.Matrix2;
import app.gl.Mesh;
import app.gl.Texture;
import app.media.ErrorHandler;
import app.media.Size2;
import app.render.RgbaRenderer;
import app.texture.RgbaTexture;
import app.logging.LoggerFacade;
import app.session.AnalyticsEvents;
import app.di2.Injector;
import preview.PreviewRenderer;
import transform.RectTransform;
import app.render2.CapturedFrame;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.disposables.DisposableContainer;
import app.functional.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import org.webrtc.EglBase;
import org.webrtc.ThreadUtils;

public class PhotoCapture {

    private static final String TAG = "PhotoCapture";

    /**
     * Volatile because takePhoto() sets it on the caller's thread while capturePhoto() clears it
     * on the handler thread.
     */
    private volatile boolean capturing = false;
    /**
     * Framebuffer object created in initGl() and reused for every capture.
     */
    private int framebuffer;
    private RgbaRenderer renderer;
    /**
     * Null until an EGL context is available and again after that context is lost; takePhoto()
     * checks it.
     */
    private Handler handler;
    private Mesh renderTarget;
    private Matrix2 textureMatrix;
    private final DisposableContainer disposables = new CompositeDisposable();

    @Inject
    Context context;

    @Inject
    PreviewRenderer videoProducer;

    @Inject
    EglContextProvider eglContextProvider;

    @Inject
    ErrorHandler errorListener;

    /**
     * Expects width*height*4 bytes. Example: the bytes 11 22 33 FF are read as 0x112233FF and
     * rotated to 0xFF112233, which is alpha FF, red 11, green 22, blue 33.
     */
    private static Bitmap toBitmap(ByteBuffer buffer, int width, int height) {
        int pixels[] = new int[width * height];
        // GL_RGBA bytes read as big-endian ints become 0xRRGGBBAA, then are rotated to the
        // 0xAARRGGBB that ARGB_8888 expects.
        buffer.order(ByteOrder.BIG_ENDIAN).asIntBuffer().get(pixels);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Integer.rotateRight(pixels[i], 8);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private String createPhotoName() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.US);
        return String.format("%s_%s.jpg", "framely", dateFormat.format(calendar.getTime()));
    }

    /**
     * The thread is created only while handler is null and is reused after that. initGl() runs at
     * the front of the thread's queue, and the caller waits until it finishes.
     */
    private void runOnGlThread(EglBase.Context context) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("Photo maker");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> initGl(context));
    }

    private boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A dummy pbuffer surface lets the shared context become current on this thread without a
     * window. The rect from (-1,1) to (1,-1) spans the whole clip space, so the draw fills the
     * attached texture.
     */
    private void initGl(EglBase.Context sharedContext) {
        EglBase eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_RGBA_BUFFER);
        eglBase.createDummyPbufferSurface();
        eglBase.makeCurrent();

        int frameBuffers[] = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        framebuffer = frameBuffers[0];

        renderer = new RgbaRenderer();
        renderTarget = RectTransform.fromRect(new RectF(-1, 1, 1, -1));
        textureMatrix = new Matrix2();
    }

    private void processFrame(CapturedFrame frame) {
        capturePhoto(frame);
    }

    private void onVideoFrame(CapturedFrame frame) {
        // addRef keeps the frame alive across the thread hop; capturePhoto() releases it on each
        // of its paths.
        frame.addRef();
        handler.post(() -> processFrame(frame));
    }

    private void reportMessage(String message) {
        errorListener.showError(message);
    }

    private void onError(Throwable tr) {
        LoggerFacade.error(TAG, tr);
        errorListener.showError(tr.getLocalizedMessage());
    }

    private void onContextReady(Optional<EglBase.Context> context) {
        if (context.isPresent()) {
            runOnGlThread(context.get());
        } else {
            if (handler != null) {
                // quitSafely lets messages that are already due run before the looper stops.
                // Clearing handler makes takePhoto() ignore requests until a new context arrives.
                handler.getLooper().quitSafely();
                handler = null;
            }
        }
    }

    /**
     * Attaches a new texture of the frame's size to the framebuffer, draws the frame into it,
     * reads it back with glReadPixels, and then saves the bytes. The inner finally releases the
     * frame and deletes the texture even on the incomplete-framebuffer return. The outer finally
     * clears capturing on every path.
     */
    private void capturePhoto(CapturedFrame frame) {
        try {
            RgbaTexture originalTexture = frame.getFrame();
            Texture texture = new RgbaTexture("Photo Maker ARGB texture", originalTexture.getWidth(), originalTexture.getHeight());

            texture.bind();

            Size2 size = originalTexture.getSize();
            byte[] pixels;
            try {
                // Four bytes per RGBA pixel, so 1920x1080 needs 8,294,400 bytes; an allocation
                // failure is reported to the user instead of propagating.
                pixels = new byte[size.getArea() * 4];
            } catch (OutOfMemoryError e) {
                reportMessage(context.getString(R.string.err_no_enough_memory_in_output));
                frame.releaseRef();
                return;
            }
            try {
                GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());

                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getHandle(), 0);

                int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    // Unbinds before returning, so later GL work on this thread does not target
                    // the incomplete framebuffer.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    reportMessage(context.getString(R.string.err_failed_to_make_photo, context.getString(R.string.err_internal_error)));
                    return;
                }

                renderer.drawImage(renderTarget, textureMatrix, originalTexture);
                GLES20.glReadPixels(0, 0, texture.getWidth(), texture.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
            } finally {
                frame.releaseRef();
                texture.delete();
            }
            // Restores the default bindings on the GL thread after the read.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                saveToFile(pixels, size.getWidth(), size.getHeight());
            } else {
                saveToMediaStore(pixels, size.getWidth(), size.getHeight());
            }

            AnalyticsEvents.reportPhotoResolution(size);
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            reportMessage(context.getString(R.string.err_failed_to_make_photo, e.getLocalizedMessage()));
        } finally {
            capturing = false;
        }
    }

    /**
     * The row is inserted under Pictures/Framely with IS_PENDING set to 1 and cleared to 0 after
     * writing, whether or not the write succeeded. The bitmap is recycled in either case, and the
     * JPEG quality here is 100.
     */
    private void saveToMediaStore(byte[] pixels, int width, int height) {
        Bitmap bitmap;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            bitmap = toBitmap(buffer, width, height);
        } catch (OutOfMemoryError e) {
            reportMessage(context.getString(R.string.err_no_enough_memory_in_output));
            return;
        }
        try {
            ContentValues values = new ContentValues();
            String name = createPhotoName();
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Framely");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

            ContentResolver resolver = context.getContentResolver();
            Uri uri = Objects.requireNonNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));

            try (OutputStream stream = Objects.requireNonNull(resolver.openOutputStream(uri))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
            } catch (Exception e) {
                LoggerFacade.warn(TAG, "Failed to save image", e);
                reportMessage(context.getString(R.string.err_failed_to_save_photo, e.getLocalizedMessage()));
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);

            resolver.update(uri, values, null, null);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Checks that storage is mounted, creates Pictures/Framely if needed, picks a name not already
     * taken, writes a JPEG at quality 90 and asks the media scanner to index it. Every early
     * return still recycles the bitmap.
     */
    private void saveToFile(byte[] pixels, int width, int height) {
        Bitmap bitmap;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(pixels);
            bitmap = toBitmap(buffer, width, height);
        } catch (OutOfMemoryError e) {
            reportMessage(context.getString(R.string.err_no_enough_memory_in_output));
            return;
        }
        try {
            if (!isStorageMounted()) {
                reportMessage(context.getString(R.string.err_external_storage_is_not_available));
                return;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Framely");
            if (!dir.exists() && !dir.mkdirs()) {
                reportMessage(context.getString(R.string.err_failed_to_create_dir));
                return;
            }
            if (!dir.canWrite()) {
                reportMessage(context.getString(R.string.err_failed_to_access_directory));
                return;
            }
            File imageFile;
            // Names change every millisecond, so repeating the call resolves a clash with a photo
            // taken in the same millisecond.
            do {
                String fileName = createPhotoName();
                imageFile = new File(dir, fileName);
            } while (imageFile.exists());

            try {
                OutputStream stream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.flush();
                stream.close();

                MediaScannerConnection.scanFile(context, new String[]{ imageFile.getPath() }, null, null);
            } catch (Exception e) {
                LoggerFacade.warn(TAG, "Failed to save image", e);
                reportMessage(context.getString(R.string.err_failed_to_save_photo, e.getLocalizedMessage()));
            }
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Ignored while a capture is running or when there is no GL thread. Only one frame is taken.
     * On a stream error the flag is cleared here; otherwise capturePhoto() clears it.
     */
    @SuppressLint("CheckResult")
    public void takePhoto() {
        if (capturing || handler == null) {
            return;
        }
        capturing = true;
        disposables.add(
                videoProducer.getOutput()
                        .take(1)
                        .subscribe(frame -> onVideoFrame(frame), error -> {
                            capturing = false;
                            onError(error);
                        })
        );
    }

    /**
     * Injection must precede the subscription, which reads eglContextProvider.
     */
    public PhotoCapture() {
        Injector.injectPhotoCapture(this);
        // Each emission from the provider starts or stops the GL thread through onContextReady().
        disposables.add(eglContextProvider.observe()
            .subscribe(optionalContext -> onContextReady(optionalContext), error -> onError(error)));
    }

}
