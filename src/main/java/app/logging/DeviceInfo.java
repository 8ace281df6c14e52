/*
 * Builds a one-line device description from android.os.Build fields as pipe-separated KEY=value
 * pairs, for example BOARD=x|BRAND=y|SUPPORTED_ABIS=a,b|...|SDK=n.
 */
package app.logging;

import android.os.Build;

public class DeviceInfo {

  public static String describeDevice() {
    try {
      StringBuilder devInfo = new StringBuilder();

      devInfo.append("BOARD").append('=').append(Build.BOARD).append('|');
      devInfo.append("BRAND").append('=').append(Build.BRAND).append('|');
      devInfo.append("SUPPORTED_ABIS").append('=');
      // ABIs are joined with commas and no trailing comma, so {a, b} gives "a,b"; an empty array
      // leaves the value empty.
      for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
        devInfo.append(Build.SUPPORTED_ABIS[i]);

        if (i < Build.SUPPORTED_ABIS.length - 1) {
          devInfo.append(',');
        }
      }

      devInfo.append('|');
      devInfo.append("DEVICE").append('=').append(Build.DEVICE).append('|');
      devInfo.append("DISPLAY").append('=').append(Build.DISPLAY).append('|');
      devInfo.append("HARDWARE").append('=').append(Build.HARDWARE).append('|');
      devInfo.append("MANUFACTURER").append('=').append(Build.MANUFACTURER).append('|');
      devInfo.append("MODEL").append('=').append(Build.MODEL).append('|');
      devInfo.append("PRODUCT").append('=').append(Build.PRODUCT).append('|');
      devInfo.append("TYPE").append('=').append(Build.TYPE).append('|');

      // SDK comes last and has no trailing pipe.
      devInfo.append("SDK").append('=').append(Build.VERSION.SDK_INT);

      return devInfo.toString();
    } catch (Exception e) {
      // Any failure while reading the fields is returned as a message instead of thrown, so
      // callers always get a string.
      return "Failed to compose device info: " + e.getMessage();
    }
  }
}
