/*
 * Finds a SurfaceTexture by the name its Surface carries, records a queued frame's timestamp,
 * fires the frame-available callback, and latches that timestamp on updateTexImage for
 * getTimestamp.
 */
package host.media;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The buffer queue behind a {@link SurfaceTexture}, which Robolectric leaves out: a frame a
 * producer queues to a Surface made from the texture (see {@link ShadowRenderingMediaCodec} and
 * {@code host.camera.ShadowFrameCaptureSession}) tells
 * the texture's frame-available listener, as the native side does, and {@code updateTexImage}
 * latches it, so that {@code getTimestamp} gives its timestamp. No pixels move.
 */
@Implements(SurfaceTexture.class)
public class ShadowFrameSurfaceTexture {
    /** The live textures under the name a Surface made from one takes (the texture's toString). */
    private static final Map<String, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();

    @RealObject private SurfaceTexture texture;
    private volatile long queued;
    private volatile long latched;

    /**
     * Queues a frame with the timestamp to the texture behind the surface, if it has one.
     */
    public static void queueFrame(Surface surface, long timestampNs) {
        String name = ReflectionHelpers.getField(surface, "mName");
        WeakReference<SurfaceTexture> ref = name != null ? textures.get(name) : null;
        SurfaceTexture texture = ref != null ? ref.get() : null;
        if (texture == null) {
            return;
        }
        ((ShadowFrameSurfaceTexture) Shadow.extract(texture)).queued = timestampNs;
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, ref));
    }

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                              WeakReference<SurfaceTexture> weakSelf) {
        textures.put(texture.toString(), weakSelf);
    }

    @Implementation
    protected void nativeRelease() {
        textures.remove(texture.toString());
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        latched = queued;
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return latched;
    }
}
