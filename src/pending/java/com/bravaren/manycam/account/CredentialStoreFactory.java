package com.bravaren.manycam.account;

import checks.NullChecks;
import contacts.DeviceInfo;
import inject.Provider;

public final class CredentialStoreFactory implements Provider {
    /**
     * Only the static form is given; a null DeviceInfo from the module fails here.
     */
    public static DeviceInfo provideCredentialStore(AccountModule module) {
        return NullChecks.requireNonNull(module.provideCredentialStore());
    }

}
