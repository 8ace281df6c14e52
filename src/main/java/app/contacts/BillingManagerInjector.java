/*
 * Static setters that write the error handler and resources fields of a ManyCamBilling instance
 * directly.
 */
package app.contacts;

import android.content.res.Resources;

import app.media.ErrorHandler;

public final class BillingManagerInjector {
    public static void setGlobalErrorHandler(ManyCamBilling instance, ErrorHandler value) {
        instance.mGlobalErrorHandler = value;
    }

    public static void setResources(ManyCamBilling instance, Resources value) {
        instance.mRes = value;
    }
}
