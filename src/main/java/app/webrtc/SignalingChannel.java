package app.webrtc;

import app.signaling.SignalingListener;

/**
 * Outbound signaling: sends messages and errors, and closes the channel.
 */
public interface SignalingChannel {
    void sendMessage(SignalingListener listener);
    void sendError(String error);
    void disconnect();
}
