/*
 * Renders into an offscreen RGBA texture and publishes each finished frame to subscribers of
 * getOutput. Size and orientation changes are queued through post and take effect at the start of
 * the next render call, because render drains that queue before anything else. A render call skips
 * drawing when nobody observes the output or the current output is still in use. Otherwise it
 * recreates the texture if its size has changed, attaches it to the framebuffer made by
 * initFrameBuffer, lets the subclass draw through onRender and then emits the frame.
 * initFrameBuffer must be called before the first observed render.
 */
package app.gl;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import app.di2.Injector;
import app.render2.CapturedFrame;
import app.media.OrientedSize;
import app.media.Size2;
import app.preview.Overlay;
import app.screen.Orientation;
import app.screen.ScreenHelper;
import app.session.AppSettings;
import app.texture.RgbaTexture;

import io.reactivex.Observable;

import io.reactivex.subjects.PublishSubject;

import java.util.LinkedList;
import java.util.Queue;
import javax.inject.Inject;

public abstract class BaseRenderer {
    private FrameBuffer listener;
    private CapturedFrame currentOutput;
    /**
     * Holds tasks queued by post; both post and runPendingTasks lock on the queue itself.
     */
    private final Queue<Runnable> pending = new LinkedList<>();
    @Inject AppSettings scene;
    @Inject ScreenHelper outputTexture;
    private final Size2 size = new OrientedSize();
    protected Orientation orientation = Orientation.PORTRAIT;
    private final PublishSubject<CapturedFrame> outputSubject = PublishSubject.create();
    @Inject GlResourcePool frameBuffers;
    protected final RenderStats stats = new RenderStats();
    protected boolean dirty = false;

    @SuppressLint("CheckResult")
    public BaseRenderer() {
        Injector.inject(this);
        // The new resolution is posted rather than applied here, so it takes effect at the start
        // of the next render.
        scene.getOutputResolutionChanges().subscribe(size -> {
            this.onSizeChanged(size);
        });
    }

    /**
     * True while nothing observes the output, in which case render skips all drawing.
     */
    private boolean isReady() {
        return !this.outputSubject.hasObservers();
    }

    private void runPendingTasks() {
        synchronized (this.pending) {
            // Tasks run while the lock is held. Java monitors are reentrant, so a task that posts
            // another task on the same thread has it drained in this same loop.
            while (!this.pending.isEmpty())
                this.pending.remove().run();
        }
    }

    private CapturedFrame createOutputTexture() {
        RgbaTexture rgbaTexture = frameBuffers.createTexture("Output RGBA Texture", size.getWidth(), size.getHeight());
        CapturedFrame outputHandle = new CapturedFrame(rgbaTexture);
        outputHandle.setOrientation(orientation);
        return outputHandle;
    }

    protected void post(Runnable action) {
        synchronized (pending) {
            pending.add(action);
        }
    }

    protected abstract void onRender(EffectPipeline pipeline);

    public void render(EffectPipeline pipeline) {
        this.runPendingTasks();
        if (this.isReady())
            return;
        if (this.currentOutput == null)
            this.currentOutput = createOutputTexture();
        stats.recordPass();
        // A frame still in use is not overwritten. The call returns after being counted as a pass
        // but not as a frame, which is how input fps can exceed output fps.
        if (this.currentOutput.isInUse())
            return;
        if (!size.equals(this.currentOutput.getFrame().getSize())) {
            this.frameBuffers.releaseTexture(this.currentOutput.getFrame());
            this.currentOutput = createOutputTexture();
        }
        stats.startFrame();
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        // listener is only set by initFrameBuffer; before that call this line throws
        // NullPointerException.
        int framebufferId = this.listener.getFramebufferId();
        GLES20.glBindFramebuffer(36160, framebufferId);
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.currentOutput.getFrame().getHandle(), 0);
        int status = GLES20.glCheckFramebufferStatus(36160);
        // Any status other than 36053 unbinds and drops this frame before a reference is taken, so
        // nothing is emitted.
        if (status != 36053) {
            GLES20.glBindFramebuffer(36160, 0);
            return;
        }
        // The reference spans drawing and emission and is released only after onNext has returned.
        this.currentOutput.addRef();
        this.onRender(pipeline);
        GLES20.glBindFramebuffer(36160, 0);
        GLES20.glFlush();
        Overlay.checkGlError("Output render failed");
        stats.endFrame();
        this.currentOutput.updateTimestamp();
        this.outputSubject.onNext(this.currentOutput);
        this.currentOutput.releaseRef();
        stats.recordFrame();
    }

    public Size2 getSize() {
        return size;
    }

    public Observable<CapturedFrame> getOutput() {
        return this.outputSubject.hide();
    }

    protected AppSettings getScene() {
        return scene;
    }

    public void initFrameBuffer() {
        listener = frameBuffers.createFramebuffer();
    }

    public void setOrientation(final Orientation orientation) {
        this.post(() -> applyOrientation(orientation));
    }

    private void applyOrientation(Orientation orientation) {
        this.orientation = orientation;
        this.size.setOrientation(orientation);
        this.dirty = true;
    }

    private void onSizeChanged(Size2 size) {
        this.post(() -> applySize(size));
    }

    private void applySize(Size2 size) {
        this.size.copyOrDefault(size);
        this.size.setOrientation(orientation);
        this.dirty = true;
    }

    /**
     * Only drops the references; the framebuffer and the texture are not released here.
     */
    public void onDestroy() {
        this.listener = null;
        this.currentOutput = null;
    }
}
