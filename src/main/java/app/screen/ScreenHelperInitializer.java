/*
 * Lets code outside this package run ScreenHelper's package-private init.
 */
package app.screen;

import android.content.Context;

public final class ScreenHelperInitializer {

  public static void init(ScreenHelper helper, Context context) {
    helper.init(context);
  }
}
