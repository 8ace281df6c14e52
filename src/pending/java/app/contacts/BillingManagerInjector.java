package app.contacts;

import android.content.res.Resources;

import app.media.ErrorHandler;

/**
 * Setters for the billing manager's injected fields; each one assigns the field directly.
 */
public final class BillingManagerInjector {
    public static void setGlobalErrorHandler(BillingManager instance, ErrorHandler value) {
        instance.globalErrorHandler = value;
    }

    public static void setResources(BillingManager instance, Resources value) {
        instance.resources = value;
    }
}
