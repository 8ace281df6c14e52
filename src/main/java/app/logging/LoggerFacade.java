/*
 * Static entry point for logging by prefix. Each call asks the shared registry for the logger
 * cached under that prefix, which creates it on first use, and forwards the message to it.
 * Factory, level and tag changes also pass through here and affect later calls, and a level change
 * also updates loggers already cached.
 */
package app.logging;

public class LoggerFacade {
  /**
   * One registry serves the whole process and is shared by every static method; its lookups are
   * synchronized.
   */
  private static LoggerRegistry registry = new LoggerRegistry();

  public static void debug(String prefix, String msg) {
    getLogger(prefix).debug(msg);
  }

  public static void debugFormat(String prefix, String fmt, Object... args) {
    getLogger(prefix).debugFormat(fmt, args);
  }

  public static void error(String prefix, String msg) {
    getLogger(prefix).error(msg);
  }

  public static void error(String prefix, String msg, Throwable e) {
    getLogger(prefix).error(msg, e);
  }

  public static void error(String prefix, Throwable e) {
    getLogger(prefix).error(e);
  }

  public static void errorFormat(String prefix, String fmt, Object... args) {
    getLogger(prefix).errorFormat(fmt, args);
  }

  private static Logger getLogger(String prefix) {
    return registry.getLogger(prefix);
  }

  public static void info(String prefix, String msg) {
    getLogger(prefix).info(msg);
  }

  public static void infoFormat(String prefix, String fmt, Object... args) {
    getLogger(prefix).infoFormat(fmt, args);
  }

  @SuppressWarnings("unused")
  public static void setTag(String tag) {
    Logger.setTag(tag);
  }

  @SuppressWarnings("WeakerAccess")
  public static void setFactory(LoggerFactory factory) {
    // Replacing the factory discards the cached loggers, so each prefix gets a new logger from the
    // new factory on its next call.
    registry.setFactory(factory);
  }

  @SuppressWarnings("WeakerAccess")
  public static void setLevel(int level) {
    registry.setLevel(level);
  }

  public static void warn(String prefix, String msg) {
    getLogger(prefix).warn(msg);
  }

  public static void warn(String prefix, String msg, Throwable e) {
    getLogger(prefix).warn(msg, e);
  }

  public static void warn(String prefix, Throwable e) {
    getLogger(prefix).warn(e);
  }

  public static void warnFormat(String prefix, String fmt, Object... args) {
    getLogger(prefix).warnFormat(fmt, args);
  }
}
