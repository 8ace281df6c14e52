/*
 * Keeps an optional active source and copies its running flow into a visibility flag. Each
 * prerender draws the source's render target into an offscreen texture through a reusable
 * framebuffer, optionally through an attached shader effect. getTexture hands out that prerendered
 * texture with an extra reference, or falls back to the source's own render target before the
 * first prerender. Effect changes and viewport resets go through post rather than running inline.
 * unsubscribe disposes the subscription, empties the holder and then releases the GL objects,
 * while clearDirty only forgets them.
 */
package app.preview;

import android.opengl.GLES20;

import app.gl.EffectPipeline;
import app.functional.Optional;
import app.gl.FrameBuffer;
import app.media.ObservableValue;
import app.media.Size2;
import app.media.OrientedSize;
import app.session.AnalyticsEvents;
import app.source.ActiveSource;
import app.render2.CapturedFrame;
import app.shaders.ShaderEffect;
import app.shaders.ShaderEffectDescriptor;
import transform.RectTransform;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

public abstract class AbstractTextureLayer extends Overlay implements RenderSource {
    /**
     * Empty Optional means no source; observers reach it through getSourceObservable, and
     * hasSource, activate and deactivateSource all read it.
     */
    protected final ObservableValue<Optional<ActiveSource>> sourceHolder =
        new ObservableValue<>(Optional.empty());
    /**
     * Starts false, then follows the source's running flow; unsubscribe forces it back to false.
     */
    protected final BehaviorSubject<Boolean> visibleFlag = BehaviorSubject.createDefault(false);
    private final OrientedSize viewport2 = new OrientedSize();
    /**
     * Transform handed to every prerender draw, so the copied texture always goes through the
     * FLIPPED mapping.
     */
    private final RectTransform blend = RectTransform.FLIPPED;
    private FrameBuffer framebuffer;
    private CapturedFrame preRenderTexture;
    private Disposable sourceSubscription;
    private ShaderEffectDescriptor attachedTarget = null;
    private int rotation;
    protected ShaderEffect targetHandle = null;

    /**
     * Zeroing the recorded size and rotation makes needsResize true for any nonzero source, so the
     * next prerender allocates a fresh texture.
     */
    private void resetViewport() {
        viewport2.withSize(0, 0);
        rotation = 0;
        releaseTextures();
    }

    private FrameBuffer getOrCreateFramebuffer() {
        if (framebuffer == null) {
            framebuffer = getFrameBuffer().createFramebuffer();
        }
        return framebuffer;
    }

    /**
     * Rebuilds the texture when it is missing or when needsResize sees a mismatch, releasing the
     * old frame first. For example, a 1280x720 source at rotation 0 against a recorded 0x0
     * viewport triggers a rebuild.
     */
    private CapturedFrame getPreRenderTexture(CapturedFrame sourceTexture) {
        if (preRenderTexture == null || needsResize(sourceTexture)) {
            if (preRenderTexture != null)
                getFrameBuffer().releaseTexture(preRenderTexture.getFrame());
            preRenderTexture = new CapturedFrame(
                getFrameBuffer().createTexture("PreRender texture",
                    sourceTexture.getWidth(), sourceTexture.getHeight()));
            preRenderTexture.setRotation(sourceTexture.getRotation());
        }
        return preRenderTexture;
    }

    /**
     * Releases the previous effect handle and reports its removal only when a descriptor was
     * recorded. A null descriptor leaves no effect, so the draw goes through without one.
     */
    private void attachTarget(ShaderEffectDescriptor nTarget) {
        if (targetHandle != null) {
            targetHandle.release();
            if (attachedTarget != null)
                AnalyticsEvents.reportEffectRemoved(attachedTarget.getName());
        }
        if (nTarget != null)
            this.targetHandle = nTarget.build();
        else
            targetHandle = null;
        attachedTarget = nTarget;
    }

    /**
     * The prerendered texture gets addRef before it is returned, so the caller owns one reference
     * and must release it.
     */
    public CapturedFrame getTexture() {
        if (preRenderTexture != null) {
            preRenderTexture.addRef();
            return preRenderTexture;
        }
        Optional<ActiveSource> source = sourceHolder.getValue();
        return source.isPresent() ? source.get().getRenderTarget(): null;
    }

    /**
     * Does nothing when there is no source or when the source has no render target yet.
     */
    public void prerender(final EffectPipeline pipeline) {
        Optional<ActiveSource> value = sourceHolder.getValue();
        if (value.isPresent()) {
            CapturedFrame sourceTexture = value.get().getRenderTarget();
            if (sourceTexture == null)
                return;
            try {
                CapturedFrame target = getPreRenderTexture(sourceTexture);
                FrameBuffer buffer = getOrCreateFramebuffer();
                // The GL viewport matches the source size so the whole source maps onto the target
                // texture.
                GLES20.glViewport(0, 0, sourceTexture.getWidth(), sourceTexture.getHeight());
                // Drawing happens only if the texture was attached; otherwise the frame is skipped
                // but the source reference is still released below.
                if (buffer.attachTexture(target.getFrame())) {
                    GLES20.glClearColor(0, 0, 0, 0);
                    pipeline.drawWithOptionalEffect(blend, sourceTexture.getFrame(), targetHandle);
                    buffer.unbind();
                    GLES20.glFlush();
                }
            } finally {
                // Releases the reference taken by getRenderTarget even when attaching fails or a
                // call throws.
                sourceTexture.releaseRef();
                logGlError("prerender");
            }
        }
    }

    protected void applyRotation(Size2 viewport, int rotation) {
        this.rotation = rotation;
        this.viewport2.withSize(viewport.getWidth(), viewport.getHeight());
    }

    /**
     * Stores the source before subscribing so visibility updates refer to a source already in the
     * holder, then starts it at once if the subclass says it is active.
     */
    @Override
    public void setSource(final ActiveSource source) {
        sourceHolder.setValue(Optional.of(source));
        sourceSubscription = source.getRunningFlow().subscribe(visibleFlag::onNext);
        if (isActive())
            activate();
    }

    /**
     * Drops the effect, texture and framebuffer without releasing or deleting them, so the next
     * prerender and the next setTarget create new ones.
     */
    @Override
    public void clearDirty() {
        super.clearDirty();
        attachedTarget = null;
        targetHandle = null;
        preRenderTexture = null;
        framebuffer = null;
    }

    @Override
    public void activate() {
        Optional<ActiveSource> source = sourceHolder.getValue();
        if (source.isPresent())
            source.get().reset();
    }

    @Override
    public boolean hasSource() {
        return sourceHolder.getValue().isPresent();
    }

    @Override
    public final ShaderEffectDescriptor getTarget() {
        return attachedTarget;
    }

    /**
     * Builds the effect later on the posted task, so getTarget may still return the old descriptor
     * right after this call.
     */
    @Override
    public final void setTarget(final ShaderEffectDescriptor target) {
        post(() -> attachTarget(target));
    }

    /**
     * Re-posts the current descriptor so a new effect handle is built for it.
     */
    @Override
    public void markDirty() {
        super.markDirty();
        if (attachedTarget != null)
            setTarget(attachedTarget);
    }

    public void deactivateSource() {
        Optional<ActiveSource> source = sourceHolder.getValue();
        if (source.isPresent())
            source.get().deactivate();
    }

    /**
     * Frees the prerender texture and deletes the framebuffer; both are recreated lazily by the
     * next prerender.
     */
    protected void releaseTextures() {
        if (preRenderTexture != null) {
            preRenderTexture.clear();
            preRenderTexture = null;
        }
        if (framebuffer != null) {
            framebuffer.delete();
            framebuffer = null;
        }
    }

    /**
     * Order matters: the subscription is disposed before visibility is forced false, so the
     * running flow cannot set it true again. The source is deactivated before the holder is
     * emptied, since afterwards it can no longer be reached.
     */
    @Override
    public void unsubscribe() {
        if (sourceSubscription != null) {
            sourceSubscription.dispose();
            sourceSubscription = null;
        }
        visibleFlag.onNext(false);
        Optional<ActiveSource> source = sourceHolder.getValue();
        if (source.isPresent() && isActive())
            source.get().deactivate();
        sourceHolder.setValue(Optional.empty());
        post(this::resetViewport);
    }

    public Observable<Optional<ActiveSource>> getSourceObservable() {
        return sourceHolder.asObservable();
    }

    protected Size2 getViewport2() { return viewport2; }

    protected int getRotation() { return rotation; }

    @Override
    public ActiveSource currentSource() { return sourceHolder.getValue().orElse(null); }

    /**
     * Compares against the size and rotation last given to applyRotation, not against the existing
     * texture.
     */
    protected boolean needsResize(CapturedFrame source) {
        return source.getRotation() != rotation ||
               source.getWidth() != viewport2.getWidth() ||
               source.getHeight() != viewport2.getHeight();
    }

    /**
     * Decides whether setSource activates the source and whether unsubscribe deactivates it.
     */
    protected abstract boolean isActive();
}
