/*
 * Extends RenderSource with what the box manager and screens use: identity, selection, emptiness
 * and enabled state, the popup state with its callback, a visibility stream, a focus point and
 * effects.
 */
package app.preview;

import android.graphics.PointF;

import app.effect.ObjectEffect;
import app.media.OrientedRect;

import io.reactivex.Observable;

import state.StateCallback;

/**
 * A box of the preview (main pane, sub pane, picture-in-picture) as the controller, the box
 * manager and the screens see it.
 */
public interface Item extends RenderSource {
    int getId();

    boolean isSelected();

    /**
     * Whether the selection may move to this box; only the static boxes of the pane take it.
     */
    default boolean isSelectable() {
        // False unless a box overrides it, so by default selection passes over a box.
        return false;
    }

    void selectAsync();

    boolean isEmpty();

    boolean isEnabled();

    boolean isInteractive();

    PopupState getState();

    StateCallback<PopupState> getStateCallback();

    Observable<Boolean> observeVisibility();

    PointF getFocusPoint();

    OrientedRect getPosition();

    void addEffect(ObjectEffect effect);
}
