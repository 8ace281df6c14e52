/*
 * Runs a three-step handshake over one websocket. onOpen sends the authorization command, a
 * successful authorization reply triggers channel_join, and a successful join reply calls
 * listener.onConnected. Replies are told apart from pushed events by the presence of a result key.
 * The closing flag, written by disconnect and read by onClosed, decides how a close is reported.
 */
package app.signaling;

import app.contacts.SocketCommands;
import app.logging.LoggerFacade;
import app.webrtc.AudioControl;
import app.webrtc.SignalingChannel;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import org.json.JSONException;
import org.json.JSONObject;

import websocket.WebSocket;
import websocket.WebSocketListener;

/**
 * The signaling transport of a peer session over the app's socket server: a websocket to the
 * server the channel names, authorized with the channel's one-time cookie, then joined to the
 * channel. Outgoing messages are channel messages of that channel; the channel messages that
 * arrive in it are handed to the listener.
 */
public class SignalingClient implements SignalingChannel {
    private static final String TAG = "SignalingClient";
    private final AudioControl channel;
    /**
     * Set by connect before the socket is created, so every socket callback finds it non-null.
     */
    private SignalingListener listener;
    private WebSocket webSocket;
    /**
     * Set by disconnect, so that the socket's close then reads as a disconnect, not a loss.
     */
    private volatile boolean closing = false;

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen() throws JSONException {
            // First step of the handshake: nothing else is sent until the authorization reply
            // reaches onReply.
            webSocket.sendText(SocketCommands.authorizationCommand(channel.getCookie(), 0));
        }

        @Override
        public void onClosed(int statusCode, String reason) {
            // A close requested through disconnect, including one that follows a refused reply,
            // gives onDisconnected. Any other close gives onConnectionLost.
            if (closing) {
                listener.onDisconnected(reason);
            } else {
                listener.onConnectionLost();
            }
        }

        @Override
        public void onMessage(String data) {
            try {
                JSONObject event = new JSONObject(data);
                String command = event.optString("command");
                // Any event with a result key counts as a reply, whatever its command. Events
                // without one are handled only when they are channel_message.
                if (event.has("result")) {
                    onReply(command, ApiStatus.parse(event));
                } else if ("channel_message".equals(command)) {
                    JSONObject message = event.getJSONObject("data");
                    // Messages that name any other channel on the same socket are dropped.
                    if (channel.getChannel().equals(message.optString("channel"))) {
                        listener.onMessage(message.getString("message"));
                    }
                }
            } catch (Exception e) {
                // Malformed JSON, a missing data or message key, and exceptions thrown by onReply
                // or by the listener all end here. The event is logged and dropped, and the socket
                // stays open.
                LoggerFacade.error(TAG, e);
            }
        }

        @Override
        public void onBinaryMessage(byte[] data) {
        }

        @Override
        public void onPong(byte[] data) {
        }
    };

    public SignalingClient(AudioControl channel) {
        this.channel = channel;
    }

    /**
     * Authorized, the client joins the channel; joined, the session is connected. Any refusal
     * closes the socket.
     */
    private void onReply(String command, ApiStatus status) throws JSONException {
        // Replies to any other command, such as the channel messages sent by send, are ignored.
        if ("authorization".equals(command) || "channel_join".equals(command)) {
            if (status != ApiStatus.Success) {
                LoggerFacade.errorFormat(TAG, "%s failed: %s", command, status);
                // disconnect sets closing first, so the close that follows reaches the listener as
                // onDisconnected.
                disconnect();
            } else if ("authorization".equals(command)) {
                // The join is sent only after authorization has succeeded; its reply comes back
                // through onReply as well.
                webSocket.sendText(SocketCommands.channelJoinCommand(channel.getChannel()));
            } else {
                listener.onConnected();
            }
        }
    }

    @Override
    public void connect(SignalingListener listener) {
        this.listener = listener;
        webSocket = new WebSocket(channel.getUrl(), socketListener);
        webSocket.connect();
    }

    @Override
    public void send(String message) {
        try {
            // Requires connect to have run first, since webSocket is created there.
            webSocket.sendText(SocketCommands.channelMessageCommand(channel.getChannel(), message));
        } catch (JSONException e) {
            // A failure to build the JSON is rethrown unchecked, so callers handle no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void disconnect() {
        // Set before close so that onClosed, which may run straight after close, already sees it.
        closing = true;
        // Null when connect was never called; in that case only the flag changes.
        if (webSocket != null) {
            webSocket.close();
        }
    }
}
