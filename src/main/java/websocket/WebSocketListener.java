/*
 * Lists the events a WebSocket forwards, with text and binary messages kept apart and pong
 * payloads delivered as copied bytes.
 */
package websocket;

import org.json.JSONException;

/**
 * Callbacks of {@link WebSocket}, delivered on the socket's own thread.
 */
public interface WebSocketListener {
    void onOpen() throws JSONException;

    void onClosed(int statusCode, String reason);

    void onMessage(String data);

    void onBinaryMessage(byte[] data);

    void onPong(byte[] data);
}
