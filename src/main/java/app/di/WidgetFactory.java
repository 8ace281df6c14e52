/*
 * Supplies the KeyboardHeightProvider from AppModule.provideBadgeView, either as an injectable
 * Provider or through the static provideWidget. Each get() calls the module again.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import com.bravaren.manycam.ui.widgets.KeyboardHeightProvider;

public final class WidgetFactory implements Provider<KeyboardHeightProvider> {
  private final AppModule module;

  public WidgetFactory(AppModule module) {
    this.module = module;
  }

  public static WidgetFactory create(AppModule module) {
    return new WidgetFactory(module);
  }

  public static KeyboardHeightProvider provideWidget(AppModule module) {
    // A null result from the module throws NullPointerException.
    return Preconditions.checkNotNull(module.provideBadgeView());
  }

  @Override
  public KeyboardHeightProvider get() {
    return provideWidget(module);
  }
}
