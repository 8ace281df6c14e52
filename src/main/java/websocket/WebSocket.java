/*
 * Adapts a Java-WebSocket client to the WebSocketListener callbacks and turns binary frames and
 * pong payloads into byte arrays. The anonymous client subclass is built once per instance and
 * owns the single connection. connect, send and close just forward to it, and every event reaches
 * the listener on the library's socket thread.
 */
package websocket;

import app.logging.LoggerFacade;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

import java.net.URI;
import java.nio.ByteBuffer;

/**
 * A websocket to one URL over Java-WebSocket's client, reporting to a {@link WebSocketListener}.
 * connect() returns at once; the listener hears onOpen when the handshake is done.
 */
public class WebSocket {
    private static final String TAG = "WebSocket";
    private final WebSocketListener listener;
    private final WebSocketClient client;

    public WebSocket(String url, WebSocketListener listener) {
        this.listener = listener;
        this.client = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The listener's onOpen may throw JSONException, so it is logged here rather than
                // escaping into the library's thread.
                try {
                    WebSocket.this.listener.onOpen();
                } catch (JSONException e) {
                    LoggerFacade.error(TAG, e);
                }
            }

            @Override
            public void onMessage(String message) {
                WebSocket.this.listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                WebSocket.this.listener.onBinaryMessage(toArray(bytes));
            }

            @Override
            public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata frame) {
                // The superclass's handling runs first, then the listener gets a copy of the
                // payload.
                super.onWebsocketPong(conn, frame);
                WebSocket.this.listener.onPong(toArray(frame.getPayloadData()));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                WebSocket.this.listener.onClosed(code, reason);
            }

            @Override
            public void onError(Exception e) {
                // Java-WebSocket follows a failed connect or a broken socket with onClose.
                LoggerFacade.error(TAG, e);
            }
        };
    }

    /**
     * Copies the bytes between position and limit through a duplicate, so the caller's buffer
     * position stays where the library left it. An empty frame gives a zero-length array.
     */
    private static byte[] toArray(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }

    public void connect() {
        client.connect();
    }

    public boolean isOpen() {
        return client.isOpen();
    }

    public void sendText(String text) {
        client.send(text);
    }

    public void sendBytes(byte[] data) {
        client.send(data);
    }

    public void close() {
        client.close();
    }
}
