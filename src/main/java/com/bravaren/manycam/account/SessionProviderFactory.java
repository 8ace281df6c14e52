/*
 * Provider of SessionStore whose static provideSession calls the module's provideSessionStore on
 * every get. A null result from the module is turned into a NullPointerException by checkNotNull.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.SessionStore;
import javax.inject.Provider;

public final class SessionProviderFactory implements Provider<SessionStore> {
    private final AccountModule module;

    public SessionProviderFactory(AccountModule module) {
        this.module = module;
    }

    public static SessionProviderFactory create(AccountModule module) {
        return new SessionProviderFactory(module);
    }

    public static SessionStore provideSession(AccountModule module) {
        return Preconditions.checkNotNull(module.provideSessionStore());
    }

    @Override
    public SessionStore get() {
        return provideSession(module);
    }
}
