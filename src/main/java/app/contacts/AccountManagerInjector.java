/*
 * Static setters that write each injected AccountManager field directly, one setter per field, for
 * use by the injection code. They depend on those fields being package-private and on this class
 * sharing their package.
 */
package app.contacts;

import android.content.SharedPreferences;
import android.content.res.Resources;

import app.webapi.WebApi;

public final class AccountManagerInjector {
    public static void setTokenStore(AccountManager instance, SessionStore value) {
        instance.tokenStore = value;
    }

    public static void setPushTokenSender(AccountManager instance, PushTokenSender value) {
        instance.pushTokenSender = value;
    }

    public static void setResources(AccountManager instance, Resources value) {
        instance.resources = value;
    }

    public static void setPreferences(AccountManager instance, SharedPreferences value) {
        instance.preferences = value;
    }

    public static void setWebApi(AccountManager instance, WebApi value) {
        instance.webApi = value;
    }
}
