/*
 * Sets DeviceListViewModel's repository field directly, for code that fills members instead of
 * passing them to the constructor.
 */
package app.topbar;

import app.contacts.DeviceRepository;

public final class DeviceListViewModelInjector {
  public static void setRepository(DeviceListViewModel instance,
                                   DeviceRepository repository) {
    instance.repository = repository;
  }
}
