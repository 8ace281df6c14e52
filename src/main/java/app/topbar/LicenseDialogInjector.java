/*
 * Assigns LicenseDialog's productManager and licenseManager fields directly, one per call. The
 * dialog's constructor reads both right after its Injector.inject call.
 */
package app.topbar;

import app.contacts.AccountManager;
import app.contacts.SessionManager;

public final class LicenseDialogInjector {
  public static void setProductManager(LicenseDialog instance,
                                       AccountManager productManager) {
    instance.productManager = productManager;
  }

  public static void setLicenseManager(LicenseDialog instance,
                                       SessionManager licenseManager) {
    instance.licenseManager = licenseManager;
  }
}
