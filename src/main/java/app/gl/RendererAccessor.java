/*
 * Static setters that write the package-private injected fields of a BaseRenderer directly, so
 * code outside the injector can supply the settings, screen helper and resource pool.
 */
package app.gl;

import app.screen.ScreenHelper;
import app.session.AppSettings;

public final class RendererAccessor {
    public static void setOutputTexture(BaseRenderer renderer, ScreenHelper output) {
        renderer.outputTexture = output;
    }

    public static void setFrameBuffers(BaseRenderer renderer, GlResourcePool frameBuffers) {
        renderer.frameBuffers = frameBuffers;
    }

    public static void setScene(BaseRenderer renderer, AppSettings scene) {
        renderer.scene = scene;
    }
}
