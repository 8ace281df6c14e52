/*
 * Dagger provider for PhotoCapture that calls RenderModule.provideTracker and rejects null. get
 * caches nothing, so each call runs the module method, which creates a new capture object.
 */
package app.render2;

import app.output.PhotoCapture;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class TrackerFactory implements Provider {
    private final RenderModule module;

    public TrackerFactory(RenderModule module) {
        this.module = module;
    }

    public static TrackerFactory create(RenderModule module) {
        return new TrackerFactory(module);
    }

    public static PhotoCapture provideTracker(RenderModule instance) {
        return Preconditions.checkNotNull(instance.provideTracker());
    }

    @Override
    public PhotoCapture get() {
        return provideTracker(this.module);
    }
}
