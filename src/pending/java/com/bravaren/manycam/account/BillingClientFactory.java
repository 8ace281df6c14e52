/*
 * Provider of BillingClient that forwards each get to the module's provideBillingClient through a
 * static method. A null result raises NullPointerException via checkNotNull, and the provider
 * keeps no instance itself.
 */
package com.bravaren.manycam.account;

import billing.BillingClient;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class BillingClientFactory implements Provider<BillingClient> {
    private final AccountModule module;

    public BillingClientFactory(AccountModule module) {
        this.module = module;
    }

    public static BillingClientFactory create(AccountModule module) {
        return new BillingClientFactory(module);
    }

    public static BillingClient provideBillingClient(AccountModule module) {
        return Preconditions.checkNotNull(module.provideBillingClient());
    }

    @Override
    public BillingClient get() {
        return provideBillingClient(module);
    }
}
