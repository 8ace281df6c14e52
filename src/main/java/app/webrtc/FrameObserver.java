/*
 * Declares callbacks for size changes and audio frames; NO_OP ignores both, for callers that need
 * a non-null observer.
 */
package app.webrtc;

import app.audio.AudioFrame;

public interface FrameObserver {
    FrameObserver NO_OP = new FrameObserver() {
        @Override
        public void onResize(int width, int height) {}

        @Override
        public void onFrame(AudioFrame frame) {}
    };

    void onResize(int width, int height);
    void onFrame(AudioFrame frame);
}
