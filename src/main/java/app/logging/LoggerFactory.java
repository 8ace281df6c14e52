/*
 * Creates the logger that the registry caches for a prefix and level.
 */
package app.logging;

public interface LoggerFactory {
  Logger create(String prefix, int level);
}
