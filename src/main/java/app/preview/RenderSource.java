/*
 * Pairs a bound ActiveSource with an optional ShaderEffectDescriptor target, each with its own
 * getter and setter, plus activate and unsubscribe.
 */
package app.preview;

import app.shaders.ShaderEffectDescriptor;
import app.source.ActiveSource;

/**
 * A layer that shows one bound source, optionally through an attached effect target.
 */
interface RenderSource {
    void setSource(ActiveSource source);

    ActiveSource currentSource();

    boolean hasSource();

    void activate();

    void unsubscribe();

    ShaderEffectDescriptor getTarget();

    void setTarget(ShaderEffectDescriptor target);
}
