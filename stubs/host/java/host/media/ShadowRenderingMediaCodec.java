package host.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec (its codecs pass their input through), with what the platform's codec
 * does for a decoder configured with an output surface: an output buffer released for rendering
 * is queued to the surface with its timestamp (see {@link ShadowFrameSurfaceTexture}). GL content
 * stays blank, as everywhere under Robolectric.
 */
@Implements(MediaCodec.class)
public class ShadowRenderingMediaCodec extends ShadowMediaCodec {
    private Surface surface;

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    Object descramblerBinder, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        if (surface != null) {
            ShadowFrameSurfaceTexture.queueFrame(surface, renderTimestampNs);
        }
    }
}
