package app.webrtc;

import app.signaling.SignalingListener;

/**
 * Signaling transport: connects and reports to the listener, sends messages, and closes the channel.
 */
public interface SignalingChannel {
    void connect(SignalingListener listener);
    void send(String message);
    void disconnect();
}
