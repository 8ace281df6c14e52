/*
 * Static setter that assigns a TextureCache's package-visible context field from outside the
 * class.
 */
package app.preview;

import android.content.Context;

public final class TextureCacheInjector {
    public static void setContext(TextureCache instance, Context context) {
        instance.context = context;
    }
}
