/*
 * Assigns the panel's injected fields directly, so code in this package can supply the context,
 * screen helper and preview controller without the injector.
 */
package output;

import android.content.Context;

import app.preview.PreviewController;

import app.screen.ScreenHelper;

public final class OutputPanelSetters {

    public static void setContext(OutputControlPanel panel, Context context){
        panel.context = context;
    }

    public static void setLayoutConfig(OutputControlPanel panel, ScreenHelper config){
        panel.layoutConfig = config;
    }

    public static void setOutputController(OutputControlPanel panel, PreviewController controller){
        panel.outputController = controller;
    }
}
