/*
 * Provider of TokenStore that calls AccountModule.provideTokenStore on every get without caching;
 * a null result from the module raises a NullPointerException through checkNotNull.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import contacts.TokenStore;
import javax.inject.Provider;

public final class TokenStoreFactory implements Provider<TokenStore> {
    private final AccountModule module;

    public TokenStoreFactory(AccountModule module) {
        this.module = module;
    }

    public static TokenStoreFactory create(AccountModule module) {
        return new TokenStoreFactory(module);
    }

    public static TokenStore provideTokenStore(AccountModule module) {
        return Preconditions.checkNotNull(module.provideTokenStore());
    }

    @Override
    public TokenStore get() {
        return provideTokenStore(module);
    }
}
