/*
 * Adapts a connector listener to the renderer host type, keeping no reference to it.
 */
package app.webrtc;

public final class ConnectionListenerAdapter implements VideoRenderer.RendererHost {
    public ConnectionListenerAdapter(WebRtcConnector.ConnectorListener handler) {
    }
}
