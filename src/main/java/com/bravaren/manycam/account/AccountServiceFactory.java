/*
 * Provider of ContactRepository that sends every get to AccountModule.provideAccountService
 * through a static method. That method turns a null result into a NullPointerException, and the
 * provider keeps no instance between calls.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.ContactRepository;
import javax.inject.Provider;

public final class AccountServiceFactory implements Provider<ContactRepository> {
    private final AccountModule module;

    public AccountServiceFactory(AccountModule module) {
        this.module = module;
    }

    public static AccountServiceFactory create(AccountModule module) {
        return new AccountServiceFactory(module);
    }

    public static ContactRepository provideAccountService(AccountModule module) {
        return Preconditions.checkNotNull(module.provideAccountService());
    }

    @Override
    public ContactRepository get() {
        return provideAccountService(module);
    }
}
