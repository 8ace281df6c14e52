package app.contacts;

import android.annotation.SuppressLint;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.webapi.ConnectApi;

import javax.inject.Inject;

import websocket.WebSocket;
import websocket.WebSocketListener;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two steps: an HTTP connect call returns a cookie and URL, then the websocket authorizes with
 * that cookie.
 */
public class SocketConnection {
    private static final String TAG = "r5";
    private final y7.a_2<ConnectionState> stateSubject = y7.a_2.N(ConnectionState.Disconnected);
    private final y7.b_2<JSONObject> messageSubject = y7.b_2.M();
    private final y7.b_2<byte[]> binarySubject = y7.b_2.M();
    @Inject ConnectApi connectApi;
    private String cookie;
    private g7.l_2<ConnectResult> connectCallback;
    private WebSocket webSocket;
    /**
     * Volatile because listener callbacks may run on socket threads while close() is called
     * elsewhere.
     */
    private volatile boolean closeRequested = false;
    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen() throws JSONException {
            // A close requested during the handshake is honoured once the socket opens.
            if (closeRequested) {
                closeSocket();
            } else {
                webSocket.sendText(SocketCommands.authorizationCommand(cookie, 0));
            }
        }

        @Override
        public void onClosed(int statusCode, String reason) {
            stateSubject.d(ConnectionState.Disconnected);
        }

        @Override
        public void onMessage(String data) {
            try {
                LoggerFacade.debug(TAG, "onMessage: " + data);
                JSONObject event = new JSONObject(data);
                // The authorization reply completes the connect callback; only other messages
                // reach subscribers.
                if ("authorization".equals(event.getString("command"))) {
                    ApiStatus status = ApiStatus.parse(event);
                    if (status == ApiStatus.Success) {
                        if (closeRequested) {
                            // Authorized but closing was requested, so the caller sees Canceled
                            // rather than Connected.
                            connectCallback.onSuccess(ConnectResult.Canceled);
                            closeSocket();
                        } else {
                            LoggerFacade.info(TAG, "Socket channel connected");
                            stateSubject.d(ConnectionState.Connected);
                            connectCallback.onSuccess(ConnectResult.Connected);
                        }
                    } else {
                        stateSubject.d(ConnectionState.Disconnected);
                        connectCallback.onSuccess(ConnectResult.Failed);
                        closeSocket();
                    }
                } else {
                    messageSubject.d(event);
                }
            } catch (JSONException e) {
                LoggerFacade.error(TAG, e);
            }
        }

        @Override
        public void onBinaryMessage(byte[] data) {
            binarySubject.d(data);
        }

        @Override
        public void onPong(byte[] data) {
        }
    };

    public SocketConnection() {
        Injector.inject(this);
    }

    /**
     * Sets closeRequested first so callbacks still in flight see it; with no open socket,
     * Disconnected is published here because onClosed will not come.
     */
    private void closeSocket() {
        closeRequested = true;
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.close();
            webSocket = null;
        } else {
            stateSubject.d(ConnectionState.Disconnected);
        }
    }

    private void onConnectResponse(JSONObject response) throws JSONException {
        // A close during the HTTP step ends the attempt before any websocket is created.
        if (closeRequested) {
            stateSubject.d(ConnectionState.Disconnected);
            connectCallback.onSuccess(ConnectResult.Canceled);
            return;
        }

        ApiStatus status = ApiStatus.parse(response);
        if (status != ApiStatus.Success) {
            stateSubject.d(ConnectionState.Disconnected);
            connectCallback.onSuccess(ConnectResult.Failed);
            return;
        }

        JSONObject data = response.getJSONObject("result").getJSONObject("data");

        this.cookie = data.getString("cookie");
        String url = data.getString("url");
        webSocket = new WebSocket(url, socketListener);
        webSocket.connect();
    }

    private void onConnectError(g7.l_2<ConnectResult> callback, Throwable error) {
        stateSubject.d(ConnectionState.Disconnected);
        callback.a(error);
    }

    private void doConnect(o1.b_2<String> token, g7.l_2<ConnectResult> callback) {
        this.connectCallback = callback;
        connectApi.connect(token)
                .k(this::onConnectResponse, error -> onConnectError(callback, error));
    }

    public void send(String data) {
        webSocket.sendText(data);
    }

    public void sendPing() {
        // An empty binary frame serves as the ping; the server's binary reply cancels the timeout.
        webSocket.sendBytes(new byte[0]);
    }

    @SuppressLint("CheckResult")
    public g7.k_2<ConnectResult> connect(o1.b_2<String> token) {
        // Rejects a second connect while one is in progress or established.
        if (isActive()) {
            return g7.k_2.e(new RuntimeException("Duplicate connect call"));
        }

        closeRequested = false;
        stateSubject.d(ConnectionState.Connecting);
        return g7.k_2.d(callback -> doConnect(token, callback));
    }

    public g7.a_2 close() {
        // Already disconnected completes at once without touching the socket.
        if (isDisconnected()) {
            return g7.a_2.b();
        }

        return g7.a_2.i(this::closeSocket);
    }

    public g7.g_2<JSONObject> getMessageEvents() {
        return messageSubject.t();
    }

    public g7.g_2<byte[]> getBinaryEvents() {
        return binarySubject.t();
    }

    public g7.g_2<ConnectionState> getStateEvents() {
        return stateSubject.t();
    }

    public boolean isConnected() {
        return stateSubject.O() == ConnectionState.Connected;
    }

    public boolean isConnecting() {
        return stateSubject.O() == ConnectionState.Connecting;
    }

    public boolean isActive() {
        return isConnecting() || isConnected();
    }

    public boolean isDisconnected() {
        return stateSubject.O() == ConnectionState.Disconnected;
    }

    public enum ConnectResult {
        Connected,
        Failed,
        Canceled
    }
}
