/*
 * Declares a registry type whose constructor accepts a ConfigSource.
 */
package app.config;

import app.settings.ConfigSource;

import java.util.HashMap;

public class DefaultRegistry {

  public DefaultRegistry(ConfigSource source) {
    new HashMap<>();
  }
}
