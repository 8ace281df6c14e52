/*
 * Wraps AccountModule.provideCacheStore as a Provider of RemoteClient. Each get calls the module
 * anew, and checkNotNull rejects a null result with a NullPointerException.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.RemoteClient;
import javax.inject.Provider;

public final class CacheStoreFactory implements Provider<RemoteClient> {
    private final AccountModule module;

    public CacheStoreFactory(AccountModule module) {
        this.module = module;
    }

    public static CacheStoreFactory create(AccountModule module) {
        return new CacheStoreFactory(module);
    }

    public static RemoteClient provideCacheStore(AccountModule module) {
        return Preconditions.checkNotNull(module.provideCacheStore());
    }

    @Override
    public RemoteClient get() {
        return provideCacheStore(module);
    }
}
