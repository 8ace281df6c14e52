/*
 * Offers only a static call returning the module's DeviceInfo, which throws NullPointerException
 * if the module returns null.
 */
package com.bravaren.manycam.account;

import dagger.internal.Preconditions;
import app.contacts.DeviceInfo;

public final class CredentialStoreFactory {
    public static DeviceInfo provideCredentialStore(AccountModule module) {
        return Preconditions.checkNotNull(module.provideCredentialStore());
    }

}
