/*
 * Passes a Context into a ShaderEffectRenderer through its package-private setter.
 */
package app.render;

import android.content.Context;

public final class ShaderEffectBinder {

    public static void attachContext(ShaderEffectRenderer shaderEffectRenderer, Context context) {
        shaderEffectRenderer.setContext(context);
    }
}
