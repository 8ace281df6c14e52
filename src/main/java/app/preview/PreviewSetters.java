/*
 * Static setters that assign each injected field of a PreviewController from outside the instance;
 * they reach its package-private fields because both classes are in app.preview.
 */
package app.preview;

import android.content.Context;

import app.session.AppSettings;
import preview.PreviewRenderer;

public final class PreviewSetters {
    public static void setStateListener(PreviewController controller, TextureCache value) {
        controller.stateListener = value;
    }

    public static void setContext(PreviewController controller, Context value) {
        controller.context = value;
    }

    public static void setRenderer(PreviewController controller, PreviewRenderer value) {
        controller.renderer = value;
    }

    public static void setAppModel(PreviewController controller, AppSettings value) {
        controller.appModel = value;
    }
}
