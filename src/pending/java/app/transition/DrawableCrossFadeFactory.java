/*
 * Chooses how a Glide-loaded drawable appears. Loads served from the memory cache get
 * NoTransition, and every other source gets one lazily created CrossFadeTransition reused across
 * calls.
 */
package app.transition;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;

public class DrawableCrossFadeFactory implements TransitionFactory<Drawable> {
    private CrossFadeTransition transition;

    private final int duration;
    private final boolean crossFade;

    protected DrawableCrossFadeFactory(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    private Transition<Drawable> createTransition() {
        if (transition == null)
            transition = new CrossFadeTransition(duration, crossFade);
        return transition;
    }

    @Override
    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
        // isFirstResource is not consulted; only the data source decides.
        return dataSource == DataSource.MEMORY_CACHE
            ? NoTransition.get()
            : createTransition();
    }

    public static class Builder {
        private final int duration;
        private boolean crossFade;

        /**
         * The default duration is 300 milliseconds, and crossFade stays false because the Builder
         * never assigns it.
         */
        public Builder() { this(300); }

        public Builder(int duration) {
            this.duration = duration;
        }

        public DrawableCrossFadeFactory build() {
            return new DrawableCrossFadeFactory(duration, crossFade);
        }
    }
}
