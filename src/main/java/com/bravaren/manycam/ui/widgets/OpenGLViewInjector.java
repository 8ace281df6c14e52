/*
 * Static bridge that lets injection code call OpenGLView's package-private inject methods, one
 * helper per dependency.
 */
package com.bravaren.manycam.ui.widgets;

import app.gl.EglContextProvider;
import app.preview.PreviewController;

public final class OpenGLViewInjector {

    /**
     * Inject video layer(video preview controller)
     */
    public static void injectVideoLayer(final OpenGLView target,
                                        final PreviewController videoPreviewController) {
        target.inject(videoPreviewController);
    }

    /**
     * Sets the EGL context provider that onSurfaceCreated fills in.
     */
    public static void injectSharedContextHolder(final OpenGLView target,
                                                 final EglContextProvider sharedEGLContextHolder) {
        target.injectSharedContextHolder(sharedEGLContextHolder);
    }

}
