/*
 * Declares callbacks for connection lifecycle events, incoming text messages and errors.
 */
package app.webrtc;

public interface ConnectionCallbacks {
    void onConnecting();
    void onDisconnecting();
    void onRetry();
    void onReset();
    void onMessage(String message);
    void onConnected();
    void onError(String reason);
}
