/*
 * Declares how a loaded resource is shown on a target that exposes its current drawable and
 * accepts a new one.
 */
package app.transition;

import android.graphics.drawable.Drawable;

public interface Transition<R> {
    boolean transition(R current, TransitionTarget target);

    interface TransitionTarget {
        Drawable getDrawable();
        void setDrawable(Drawable value);
    }
}
