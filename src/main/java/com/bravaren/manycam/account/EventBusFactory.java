/*
 * Provider of StunHostsLoader that calls AccountModule.provideEventBus on every get and keeps
 * nothing between calls; a null from the module becomes a NullPointerException via checkNotNull.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.StunHostsLoader;
import javax.inject.Provider;

public final class EventBusFactory implements Provider<StunHostsLoader> {
    private final AccountModule module;

    public EventBusFactory(AccountModule module) {
        this.module = module;
    }

    public static EventBusFactory create(AccountModule module) {
        return new EventBusFactory(module);
    }

    public static StunHostsLoader provideEventBus(AccountModule module) {
        return Preconditions.checkNotNull(module.provideEventBus());
    }

    @Override
    public StunHostsLoader get() {
        return provideEventBus(module);
    }
}
