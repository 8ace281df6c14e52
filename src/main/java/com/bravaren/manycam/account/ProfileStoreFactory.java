/*
 * Provider of DeviceRepository that forwards each get to AccountModule.provideProfileStore through
 * its static method. A null result is rejected with a NullPointerException, and no instance is
 * cached here.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.DeviceRepository;
import javax.inject.Provider;

public final class ProfileStoreFactory implements Provider<DeviceRepository> {
    private final AccountModule module;

    public ProfileStoreFactory(AccountModule module) {
        this.module = module;
    }

    public static ProfileStoreFactory create(AccountModule module) {
        return new ProfileStoreFactory(module);
    }

    public static DeviceRepository provideProfileStore(AccountModule module) {
        return Preconditions.checkNotNull(module.provideProfileStore());
    }

    @Override
    public DeviceRepository get() {
        return provideProfileStore(module);
    }
}
