/*
 * Keeps one Display per process. The renderer is published through a volatile field, so a renderer
 * set on one thread is seen by readers on other threads.
 */
package app.preview;

import app.gl.BaseRenderer;

/**
 * The display the preview draws on: the renderer of its output, once the controller has one.
 */
final class Display {
    private static final Display current = new Display();
    private volatile BaseRenderer renderer;

    static Display current() {
        return current;
    }

    /**
     * False until setRenderer is called with a non-null renderer.
     */
    boolean isReady() {
        return renderer != null;
    }

    BaseRenderer getRenderer() {
        return renderer;
    }

    void setRenderer(BaseRenderer renderer) {
        this.renderer = renderer;
    }
}
