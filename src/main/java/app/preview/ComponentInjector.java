/*
 * Static setters that assign each package-visible injected field of a GlComponent from outside the
 * instance, one dependency per method. Each call simply overwrites the field, so a later call
 * replaces whatever an earlier one stored.
 */
package app.preview;

import android.content.Context;

import app.gl.GlResourcePool;
import app.session.AppSettings;
import app.screen.ScreenHelper;

public final class ComponentInjector {
    public static void setTextureCache(GlComponent instance, TextureCache textureCache) {
        instance.textureCache = textureCache;
    }

    public static void setContext(GlComponent instance, Context context) {
        instance.context = context;
    }

    public static void setEnvironment(GlComponent instance, ScreenHelper environment) {
        instance.environment = environment;
    }

    public static void setFrameBuffer(GlComponent instance, GlResourcePool frameBuffer) {
        instance.frameBuffer = frameBuffer;
    }

    public static void setController(GlComponent instance, AppSettings controller) {
        instance.controller = controller;
    }
}
