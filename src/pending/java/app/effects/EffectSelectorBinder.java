package app.effects;

import app.core.PreviewControllerImpl;

import app.effect.EffectRegistry;

public final class EffectSelectorBinder {

    /**
     * Static entry points let the injector reach the package-private setters from outside the
     * class.
     */
    public static void setEffectLibrary(EffectSelectorFragment target, EffectRegistry effectLibrary) {
        target.setEffectLibrary(effectLibrary);
    }

    public static void setPipeline(EffectSelectorFragment target, PreviewControllerImpl pipeline) {
        target.setPipeline(pipeline);
    }
}
