package com.bravaren.manycam.account;

import checks.NullChecks;
import app.contacts.StunHostsLoader;
import inject.Provider;

/**
 * Returns a new StunHostsLoader on every get(); provider name differs from the type.
 */
public final class EventBusFactory implements Provider<StunHostsLoader> {
    private final AccountModule module;

    public EventBusFactory(AccountModule module) {
        this.module = module;
    }

    public static EventBusFactory create(AccountModule module) {
        return new EventBusFactory(module);
    }

    public static StunHostsLoader provideEventBus(AccountModule module) {
        // Fails fast if the module gives back null.
        return NullChecks.requireNonNull(module.provideEventBus());
    }

    @Override
    public StunHostsLoader get() {
        return provideEventBus(module);
    }
}
