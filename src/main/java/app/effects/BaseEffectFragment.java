/*
 * Base for the effect selectors inside the effects panel: vertical flings become swipe-up or
 * swipe-down hooks, and dismissal goes to the panel set through setPanel.
 */
package app.effects;

import android.view.MotionEvent;

import app.topbar.ChildAwareFragment;

public abstract class BaseEffectFragment extends ChildAwareFragment {

    private EffectsPanelFragment panel;

    /**
     * Screen y grows downward, so a start of 800 and an end of 500 give diffY 300; past 200 px
     * with speed over 500, that counts as a swipe up. Always returns false.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityY) {
        try {
            float diffY = e1.getY() - e2.getY();

            if (diffY > 200.0F && Math.abs(velocityY) > 500.0F) {
                onSwipeUp();
            }
            else if (diffY < -200.0F && Math.abs(velocityY) > 500.0F) {
                onSwipeDown();
            }
        }
        catch (Exception ignored) {
        }

        return false;
    }

    public boolean onSingleTap() {
        dismiss();
        return true;
    }


    public void setPanel(EffectsPanelFragment panel) {
        this.panel = panel;
    }


    @Override
    public void dismiss() {
        // Does nothing until setPanel has been called.
        if (panel != null) {
            panel.dismiss();
        }
    }

    protected void onSwipeDown() {
    }

    protected void onSwipeUp() {
    }
}
