/*
 * Logger variant that sends messages to Firebase Crashlytics as custom log lines instead of
 * logcat, dropping those below the level given at construction. Overloads that take a Throwable
 * also record it as a non-fatal exception and mirror it to android Log under the shared TAG.
 * Single-message and format overloads reach Crashlytics only.
 */
package app.logging;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogger extends Logger {

  public CrashlyticsLogger(String prefix, int level) {
    super(prefix, level);
  }

  public void debug(String msg) {
    if (isLoggable(Log.DEBUG)) {
      FirebaseCrashlytics.getInstance().log(prefix + msg);
    }
  }

  @Override
  public void debugFormat(String fmt, Object... args) {
    if (isLoggable(Log.DEBUG)) {
      // Formats with the default locale, not the Locale.US used by the base class.
      FirebaseCrashlytics.getInstance().log(String.format(prefix + fmt, args));
    }
  }

  public void error(String msg) {
    if (isLoggable(Log.ERROR)) {
      FirebaseCrashlytics.getInstance().log(prefix + msg);
    }
  }

  @Override
  public void error(String msg, Throwable e) {
    if (isLoggable(Log.ERROR)) {
      // Writes to three sinks: the text as a Crashlytics log line, the throwable as a recorded
      // exception, and logcat with the full trace.
      FirebaseCrashlytics.getInstance().log(prefix + msg);
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.e(TAG, prefix + msg, e);
    }
  }

  @Override
  public void error(Throwable e) {
    if (isLoggable(Log.ERROR)) {
      // No separate log line is written here. The localized message reaches logcat only, while
      // Crashlytics gets the exception itself.
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.e(TAG, prefix + e.getLocalizedMessage(), e);
    }
  }

  @Override
  public void errorFormat(String fmt, Object... args) {
    if (isLoggable(Log.ERROR)) {
      FirebaseCrashlytics.getInstance().log(String.format(prefix + fmt, args));
    }
  }

  public void info(String msg) {
    if (isLoggable(Log.INFO)) {
      FirebaseCrashlytics.getInstance().log(prefix + msg);
    }
  }

  @Override
  public void infoFormat(String fmt, Object... args) {
    if (isLoggable(Log.INFO)) {
      FirebaseCrashlytics.getInstance().log(String.format(prefix + fmt, args));
    }
  }

  public void warn(String msg) {
    if (isLoggable(Log.WARN)) {
      FirebaseCrashlytics.getInstance().log(prefix + msg);
    }
  }

  @Override
  public void warn(String msg, Throwable e) {
    if (isLoggable(Log.WARN)) {
      FirebaseCrashlytics.getInstance().log(prefix + msg);
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.w(TAG, prefix + msg, e);
    }
  }

  @Override
  public void warn(Throwable e) {
    if (isLoggable(Log.WARN)) {
      FirebaseCrashlytics.getInstance().recordException(e);
      Log.w(TAG, prefix + e.getLocalizedMessage(), e);
    }
  }

  @Override
  public void warnFormat(String fmt, Object... args) {
    if (isLoggable(Log.WARN)) {
      FirebaseCrashlytics.getInstance().log(String.format(prefix + fmt, args));
    }
  }
}
