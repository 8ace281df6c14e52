/*
 * Static setters that overwrite a PhotoCapture's injected context, preview renderer, EGL context
 * provider and error handler from outside the injector. Replacing the provider affects only later
 * reads, because the constructor has already subscribed to the injected one.
 */
package app.output;

import android.content.Context;

import app.gl.EglContextProvider;
import app.media.ErrorHandler;
import preview.PreviewRenderer;

public final class PhotoCaptureAccessor {

    public static void setContext(PhotoCapture writer, Context ctx) {
        writer.context = ctx;
    }

    public static void setVideoProducer(PhotoCapture writer, PreviewRenderer producer) {
        writer.videoProducer = producer;
    }

    public static void setEglContextProvider(PhotoCapture writer, EglContextProvider provider) {
        writer.eglContextProvider = provider;
    }

    public static void setErrorListener(PhotoCapture writer, ErrorHandler handler) {
        writer.errorListener = handler;
    }
}
