/*
 * SignalingClient reports an unrequested close as onConnectionLost and a requested one as
 * onDisconnected.
 */
package app.signaling;

/**
 * Events of a signaling transport to the other party: opened, a text message, lost, closed.
 */
public interface SignalingListener {
    void onConnected();

    void onMessage(String text);

    void onConnectionLost();

    void onDisconnected(String reason);
}
