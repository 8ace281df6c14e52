/*
 * Static helpers that hand an effect registry and a preview controller to an effect selector's
 * package-private injected setters.
 */
package app.effects;

import app.preview.PreviewController;

import app.effect.EffectRegistry;

public final class EffectSelectorBinder {

    public static void setEffectLibrary(EffectSelectorFragment target, EffectRegistry effectLibrary) {
        target.setEffectLibrary(effectLibrary);
    }

    public static void setPipeline(EffectSelectorFragment target, PreviewController pipeline) {
        target.setPipeline(pipeline);
    }
}
