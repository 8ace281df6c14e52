/*
 * Static setters that write four dependencies into a ContactRepositoryTarget's package-visible
 * fields, one per method. Each assigns the given value as is, with no check and no return value.
 */
package app.contacts;

import android.content.SharedPreferences;

import app.network.Session;
import app.webapi.ProfileApi;

public final class ContactRepositoryInjector {

    public static void setRepository(final ContactRepositoryTarget target, final AuthRepository repository) {
        target.authRepository = repository;
    }

    public static void setSession(final ContactRepositoryTarget target, final Session session) {
        target.session = session;
    }

    public static void setPreferences(final ContactRepositoryTarget target, final SharedPreferences preferences) {
        target.preferences = preferences;
    }

    public static void setProfileApi(final ContactRepositoryTarget target, final ProfileApi profileApi) {
        target.profileApi = profileApi;
    }
}
