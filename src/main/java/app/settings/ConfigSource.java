package app.settings;

/**
 * Source a configuration registry is built from.
 */
public interface ConfigSource {
}
