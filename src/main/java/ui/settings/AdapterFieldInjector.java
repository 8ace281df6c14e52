/*
 * Assigns the device repository field of a DeviceListViewModel from this same package.
 */
package ui.settings;

import app.contacts.DeviceRepository;

public final class AdapterFieldInjector {

    public static void inject(DeviceListViewModel model,
                              DeviceRepository dependency) {
        model.mDeviceListStorage = dependency;
    }
}
