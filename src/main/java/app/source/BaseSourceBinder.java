/*
 * Static setters that each assign one injected field of a BaseSource directly; they reach the
 * package-private fields because the binder shares the package.
 */
package app.source;

import android.content.Context;

import app.gl.GlResourcePool;

import app.session.AppSettings;
import app.session.EncoderConfig;

import app.media.ErrorHandler;

import app.screen.ScreenHelper;

import java.lang.ref.WeakReference;

public final class BaseSourceBinder {

    /**
     * The BaseSource constructor subscribes to clockProvider right after Injector.injectBase, so
     * this value has to be in place by then.
     */
    public static void setClockProvider(BaseSource o, EncoderConfig v) {
      o.clockProvider = v;
    }

    public static void setContext(BaseSource o, WeakReference<Context> v) {
      o.contextRef = v;
    }

    public static void setRenderer(BaseSource o, ScreenHelper v) {
      o.renderer = v;
    }

    public static void setErrorReporter(BaseSource o, ErrorHandler v) {
      o.errorReporter = v;
    }

    public static void setListener(BaseSource o, GlResourcePool v) {
      o.listener = v;
    }

    public static void setSettings(BaseSource o, AppSettings v) {
      o.settings = v;
    }

}
