/*
 * Logger variant that prints every message with its prefix to standard output instead of android
 * Log. No method here checks the level, so every level always prints.
 */
package app.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

class ConsoleLogger extends Logger {

  public ConsoleLogger(String prefix) {
    super(prefix);
  }

  /**
   * Renders the full stack trace, including causes, into a string. A null throwable yields an
   * empty string, so callers can append the result without a check.
   */
  public static String stackTraceToString(Throwable t) {
    if (t == null) {
      return "";
    }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    return sw.toString();
  }

  public void debug(String msg) {
    System.out.println(prefix + msg);
  }

  public void debugFormat(String fmt, Object... args) {
    // Formats with the default locale, unlike the base class, which pins Locale.US.
    System.out.println(prefix + String.format(fmt, args));
  }

  public void error(String msg) {
    System.out.println(prefix + msg);
  }

  public void error(String msg, Throwable e) {
    // A newline separates the message from the trace; a null e leaves only an empty trailing line.
    System.out.println(prefix + msg + "\n" + stackTraceToString(e));
  }

  public void error(Throwable e) {
    // The text comes from the throwable itself, and a null message prints as "null".
    error(e.getLocalizedMessage(), e);
  }

  public void errorFormat(String fmt, Object... args) {
    System.out.println(prefix + String.format(fmt, args));
  }

  public void info(String msg) {
    System.out.println(prefix + msg);
  }

  public void infoFormat(String fmt, Object... args) {
    System.out.println(prefix + String.format(fmt, args));
  }

  public void warn(String msg) {
    System.out.println(prefix + msg);
  }

  public void warn(String msg, Throwable e) {
    System.out.println(prefix + msg + "\n" + stackTraceToString(e));
  }

  public void warn(Throwable e) {
    warn(e.getLocalizedMessage(), e);
  }

  public void warnFormat(String fmt, Object... args) {
    System.out.println(prefix + String.format(fmt, args));
  }
}
