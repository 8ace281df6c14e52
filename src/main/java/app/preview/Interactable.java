/*
 * Declares what a touch handler needs from an object on the preview: its geometry, hit tests,
 * moving, viewport updates and drawing through an EffectPipeline.
 */
package app.preview;

import app.gl.EffectPipeline;
import app.media.OrientedRect;
import app.screen.Orientation;

/**
 * An object on the preview that the touch handler can find under a finger, drag, scale and draw.
 * Objects that cannot be dragged or scaled keep the defaults.
 */
interface Interactable {
    OrientedRect getPosition();

    float getWidth();

    float getHeight();

    void translate(float dx, float dy);

    boolean contains(float x, float y);

    /**
     * Hit test used by the touch handler; by default the same as contains.
     */
    default boolean contains2(float x, float y) {
        // An implementer can override contains2 so that the touch hit area differs from contains.
        return contains(x, y);
    }

    void onViewportChanged(int width, int height, Orientation orientation);

    default boolean isDraggable() {
        // False unless an implementer overrides it, so dragging is opt-in.
        return false;
    }

    default void onDragStart() {
    }

    default void onDragEnd() {
    }

    /**
     * Does nothing unless an implementer overrides it.
     */
    default void applyScale(float scale) {
    }

    void draw(EffectPipeline pipeline);

    void markDirty();

    void prepare();
}
