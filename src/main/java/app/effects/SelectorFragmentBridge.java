/*
 * Exposes the fragment's package-private injection setters through public static methods, so code
 * outside this package can supply the screen helper, effect catalog and preview controller.
 */
package app.effects;

import app.preview.PreviewController;
import app.effect.EffectRegistry;
import app.screen.ScreenHelper;

public final class SelectorFragmentBridge {
    public static void setLayoutState(ObjectSelectorFragment f, ScreenHelper layoutState) {
        f.setLayoutState(layoutState);
    }

    public  static void setEffectCatalog(ObjectSelectorFragment f, EffectRegistry effectCatalog) {
        f.setEffectCatalog(effectCatalog);
    }

    public static  void setSelectionCallbacks(ObjectSelectorFragment f, PreviewController callbacks) {
        f.setSelectionCallbacks(callbacks);
    }
}
