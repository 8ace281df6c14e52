/*
 * Writes StartViewModel's outputManager and videoLayer fields directly so injection code can fill
 * them. Each call overwrites the previous value.
 */
package app.topbar;

import app.output.OutputManager;
import app.preview.PreviewController;

public final class ConnectionInjector {
  public static void setSession(StartViewModel instance, OutputManager session) {
    instance.outputManager = session;
  }

  public static void setTarget(StartViewModel instance, PreviewController target) {
    instance.videoLayer = target;
  }
}
