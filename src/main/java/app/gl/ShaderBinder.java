/*
 * Gives code outside the injector static access to Shader's package-private context setter.
 */
package app.gl;

import android.content.Context;

public final class ShaderBinder {
    public static void bindContext(Shader shader, Context context) {
        shader.setContext(context);
    }
}
