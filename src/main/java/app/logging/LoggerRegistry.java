/*
 * Caches one logger per prefix behind synchronized methods, creating each through a replaceable
 * factory with the current level.
 */
package app.logging;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class LoggerRegistry {
  private final Map<String, Logger> loggers = new HashMap<>();
  private LoggerFactory factory = new LoggerFactory() {
    @Override
    public Logger create(String prefix, int level) {
      // When the SDK version reads 0, this falls back to console output, and that logger takes no
      // level.
      if (Build.VERSION.SDK_INT == 0) {
        return new ConsoleLogger(prefix);
      }
      return new Logger(prefix, level);
    }
  };
  private int level = Log.DEBUG;

  synchronized Logger getLogger(String prefix) {
    Logger logger = loggers.get(prefix);
    if (logger == null) {
      logger = factory.create(prefix, level);
      loggers.put(prefix, logger);
    }
    return logger;
  }

  synchronized void setFactory(LoggerFactory factory) {
    this.factory = factory;
    // Once the cache is cleared, loggers handed out earlier no longer receive setLevel updates.
    loggers.clear();
  }

  synchronized void setLevel(int level) {
    this.level = level;
    for (Logger logger : loggers.values()) {
      logger.setLevel(level);
    }
  }
}
