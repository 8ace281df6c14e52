/*
 * Provider of PushTokenSender that calls AccountModule.provideNetworkClient on each get, storing
 * no instance itself. checkNotNull throws NullPointerException if the module ever returns null.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.PushTokenSender;
import javax.inject.Provider;

public final class NetworkClientFactory implements Provider<PushTokenSender> {
    private final AccountModule module;

    public NetworkClientFactory(AccountModule module) {
        this.module = module;
    }

    public static NetworkClientFactory create(AccountModule module) {
        return new NetworkClientFactory(module);
    }

    public static PushTokenSender provideNetworkClient(AccountModule module) {
        return Preconditions.checkNotNull(module.provideNetworkClient());
    }

    @Override
    public PushTokenSender get() {
        return provideNetworkClient(module);
    }
}
