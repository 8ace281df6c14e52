package app.output;

import app.media.ErrorHandler;

import preview.PreviewRenderer;

public final class ManagerSetters {

  /**
   * Package-private fields are set from here so injection can reach them without public setters.
   */
  public static void setErrorNotifier(OutputManager manager, ErrorHandler errorNotifier) {
    manager.errorNotifier = errorNotifier;
  }

  public static void setPreviewRenderer(OutputManager manager, PreviewRenderer previewRenderer) {
    manager.previewRenderer = previewRenderer;
  }

}
