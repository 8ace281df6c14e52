/*
 * Declares the base for video capturers that accept externally supplied frames and report failures
 * through an error callback.
 */
package app.webrtc;

import app.render2.CapturedFrame;

import org.webrtc.VideoCapturer;

abstract class AbstractCapturer implements VideoCapturer {
    public abstract boolean submitFrame(CapturedFrame frame);
    public abstract void startDefaultCapture();

    interface ErrorCallback {
        void onError(String reason);
    }
}
