/*
 * Base logger that writes to android Log under one process-wide TAG, prepends a bracketed prefix
 * and drops messages below its level. The Throwable-only overloads delegate to the two-argument
 * ones, so a subclass that overrides those also covers them.
 */
package app.logging;

import android.util.Log;

import java.util.Locale;

public class Logger {

  /**
   * Static and mutable: setTag changes the tag for every logger at once, including ones already
   * created.
   */
  public static String TAG = "Example.App";

  protected final String prefix;

  private int level;

  public Logger(String prefix) {
    this(prefix, Log.DEBUG);
  }

  public Logger(String prefix, int level) {
    // For example, "net" becomes "[net] ", so messages read "[net] text".
    this.prefix = "[" + prefix + "] ";
    this.level = level;
  }

  public static void setTag(String tag) {
    TAG = tag;
  }

  public void debug(String msg) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(TAG, prefix + msg);
    }
  }

  public void debugFormat(String fmt, Object... args) {
    if (isLoggable(Log.DEBUG)) {
      // Locale.US keeps number formatting stable: %.1f of 1.5 gives "1.5" even where the default
      // locale uses a decimal comma.
      Log.d(TAG, prefix + String.format(Locale.US, fmt, args));
    }
  }

  public void error(String msg) {
    if (isLoggable(Log.ERROR)) {
      Log.e(TAG, prefix + msg);
    }
  }

  public void error(String msg, Throwable e) {
    if (isLoggable(Log.ERROR)) {
      Log.e(TAG, prefix + msg, e);
    }
  }

  public void error(Throwable e) {
    error(e.getLocalizedMessage(), e);
  }

  public void errorFormat(String msg, Object... args) {
    if (isLoggable(Log.ERROR)) {
      Log.e(TAG, prefix + String.format(Locale.US, msg, args));
    }
  }

  public void info(String msg) {
    if (isLoggable(Log.INFO)) {
      Log.i(TAG, prefix + msg);
    }
  }

  public void infoFormat(String fmt, Object... args) {
    if (isLoggable(Log.INFO)) {
      Log.i(TAG, prefix + String.format(Locale.US, fmt, args));
    }
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public boolean isLoggable(int tag) {
    // Android priorities rise from VERBOSE to ASSERT, so a level of WARN passes WARN, ERROR and
    // ASSERT and drops DEBUG and INFO.
    return tag >= level;
  }

  public void warn(String msg) {
    if (isLoggable(Log.WARN)) {
      Log.w(TAG, prefix + msg);
    }
  }

  public void warn(String msg, Throwable e) {
    if (isLoggable(Log.WARN)) {
      Log.w(TAG, prefix + msg, e);
    }
  }

  public void warn(Throwable e) {
    warn(e.getLocalizedMessage(), e);
  }

  public void warnFormat(String fmt, Object... args) {
    if (isLoggable(Log.WARN)) {
      Log.w(TAG, prefix + String.format(Locale.US, fmt, args));
    }
  }
}
