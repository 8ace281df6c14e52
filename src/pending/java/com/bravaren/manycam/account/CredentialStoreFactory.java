package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import contacts.DeviceInfo;
import javax.inject.Provider;

public final class CredentialStoreFactory implements Provider {
    /**
     * Only the static form is given; a null DeviceInfo from the module fails here.
     */
    public static DeviceInfo provideCredentialStore(AccountModule module) {
        return Preconditions.checkNotNull(module.provideCredentialStore());
    }

}
