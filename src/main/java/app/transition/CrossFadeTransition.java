/*
 * Fades an image view's current drawable into a newly loaded one by wrapping both in a
 * TransitionDrawable and setting that on the target.
 */
package app.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class CrossFadeTransition implements Transition<Drawable> {
    private final int duration;
    private final boolean crossFade;

    public CrossFadeTransition(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    @Override
    public boolean transition(Drawable current, TransitionTarget target) {
        // When the target shows nothing, a transparent layer stands in, so the new drawable fades
        // in from empty.
        Drawable previous = target.getDrawable();
        if (previous == null)
            previous = new ColorDrawable(Color.TRANSPARENT);

        TransitionDrawable td = new TransitionDrawable(new Drawable[]{previous, current});
        // With cross-fade on, the old layer fades out while the new one fades in. With it off, the
        // old layer stays drawn beneath the new one. The duration is in milliseconds.
        td.setCrossFadeEnabled(crossFade);
        td.startTransition(duration);
        target.setDrawable(td);

        // Always reports that the transition was applied.
        return true;
    }
}
