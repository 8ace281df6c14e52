/*
 * Provider of ChatManager that asks AccountModule.provideSyncClient for a value on each get,
 * keeping nothing itself; checkNotNull throws NullPointerException on a null result.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.ChatManager;
import javax.inject.Provider;

public final class SyncClientFactory implements Provider<ChatManager> {
    private final AccountModule module;

    public SyncClientFactory(AccountModule module) {
        this.module = module;
    }

    public static SyncClientFactory create(AccountModule module) {
        return new SyncClientFactory(module);
    }

    public static ChatManager provideSyncClient(AccountModule module) {
        return Preconditions.checkNotNull(module.provideSyncClient());
    }

    @Override
    public ChatManager get() {
        return provideSyncClient(module);
    }
}
