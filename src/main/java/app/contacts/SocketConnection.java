/*
 * Opens an authorized websocket in two steps. connect() marks the state Connecting; once its
 * Single is subscribed, it asks connectApi for a cookie and url. It then opens the websocket and
 * sends an authorization command with the cookie when the socket opens. The reply to that command
 * settles the Single as Connected or Failed. A close during any step settles it as Canceled. The
 * closeRequested flag is checked at each step to abandon a connect. stateSubject holds the state
 * that isActive and its siblings read, and other text and binary frames pass through their own
 * subjects.
 */
package app.contacts;

import android.annotation.SuppressLint;

import app.di2.Injector;
import app.logging.LoggerFacade;
import api.ConnectionState;
import app.functional.Optional;
import app.webapi.ConnectApi;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import javax.inject.Inject;

import websocket.WebSocket;
import websocket.WebSocketListener;

import com.bravaren.manycam.remote.webapi.ApiStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {
    private static final String TAG = "SocketConnection";
    /**
     * A BehaviorSubject, so every new subscriber first receives the current state.
     */
    private final BehaviorSubject<ConnectionState> stateSubject = BehaviorSubject.createDefault(ConnectionState.Disconnected);
    private final PublishSubject<JSONObject> messageSubject = PublishSubject.create();
    private final PublishSubject<byte[]> binarySubject = PublishSubject.create();
    @Inject ConnectApi connectApi;
    private String cookie;
    /**
     * Emitter of the latest connect call, shared by the HTTP response handler and the listener
     * callbacks that settle it.
     */
    private SingleEmitter<ConnectResult> connectCallback;
    private WebSocket webSocket;
    /**
     * Volatile, so a close requested on one thread is seen by the listener and connect-response
     * handlers wherever they run.
     */
    private volatile boolean closeRequested = false;
    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen() throws JSONException {
            if (closeRequested) {
                // A close came while the socket was still opening, when closeSocket could not
                // close it; it is closed now.
                closeSocket();
            } else {
                webSocket.sendText(SocketCommands.authorizationCommand(cookie, 0));
            }
        }

        @Override
        public void onClosed(int statusCode, String reason) {
            stateSubject.onNext(ConnectionState.Disconnected);
            // Resolves a connect still awaiting authorization; ignored once already resolved.
            connectCallback.onSuccess(closeRequested ? ConnectResult.Canceled : ConnectResult.Failed);
        }

        @Override
        public void onMessage(String data) {
            try {
                LoggerFacade.debug(TAG, "onMessage: " + data);
                JSONObject event = new JSONObject(data);
                // A message without a command key throws JSONException and is only logged, which
                // leaves a pending connect to be settled when the socket closes.
                if ("authorization".equals(event.getString("command"))) {
                    ApiStatus status = ApiStatus.parse(event);
                    if (status == ApiStatus.Success) {
                        if (closeRequested) {
                            // Settled as Canceled before the socket is torn down, so the result
                            // from the following onClosed is ignored.
                            connectCallback.onSuccess(ConnectResult.Canceled);
                            closeSocket();
                        } else {
                            LoggerFacade.info(TAG, "Socket channel connected");
                            stateSubject.onNext(ConnectionState.Connected);
                            connectCallback.onSuccess(ConnectResult.Connected);
                        }
                    } else {
                        stateSubject.onNext(ConnectionState.Disconnected);
                        connectCallback.onSuccess(ConnectResult.Failed);
                        closeSocket();
                    }
                } else {
                    messageSubject.onNext(event);
                }
            } catch (JSONException e) {
                LoggerFacade.error(TAG, e);
            }
        }

        @Override
        public void onBinaryMessage(byte[] data) {
            binarySubject.onNext(data);
        }

        @Override
        public void onPong(byte[] data) {
        }
    };

    public SocketConnection() {
        Injector.inject(this);
    }

    private void closeSocket() {
        closeRequested = true;
        // An open socket is closed, and Disconnected arrives later through onClosed. With no
        // socket yet, or one still opening, the state is set right here.
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.close();
            webSocket = null;
        } else {
            stateSubject.onNext(ConnectionState.Disconnected);
        }
    }

    private void onConnectResponse(JSONObject response) throws JSONException {
        // close() was called during the HTTP request, so no websocket is opened.
        if (closeRequested) {
            stateSubject.onNext(ConnectionState.Disconnected);
            connectCallback.onSuccess(ConnectResult.Canceled);
            return;
        }

        ApiStatus status = ApiStatus.parse(response);
        if (status != ApiStatus.Success) {
            stateSubject.onNext(ConnectionState.Disconnected);
            connectCallback.onSuccess(ConnectResult.Failed);
            return;
        }

        JSONObject data = response.getJSONObject("result").getJSONObject("data");

        // Kept for the authorization command sent in onOpen.
        this.cookie = data.getString("cookie");
        String url = data.getString("url");
        webSocket = new WebSocket(url, socketListener);
        webSocket.connect();
    }

    private void onConnectError(SingleEmitter<ConnectResult> callback, Throwable error) {
        stateSubject.onNext(ConnectionState.Disconnected);
        callback.onError(error);
    }

    private void doConnect(Optional<String> token, SingleEmitter<ConnectResult> callback) {
        this.connectCallback = callback;
        connectApi.connect(token)
                .subscribe(this::onConnectResponse, error -> onConnectError(callback, error));
    }

    public void send(String data) {
        webSocket.sendText(data);
    }

    public void sendPing() {
        // An empty binary frame serves as the ping; RemoteClient treats any binary frame it
        // receives as the reply.
        webSocket.sendBytes(new byte[0]);
    }

    @SuppressLint("CheckResult")
    public Single<ConnectResult> connect(Optional<String> token) {
        // Already connecting or connected: the caller gets an error Single rather than a second
        // socket.
        if (isActive()) {
            return Single.error(new RuntimeException("Duplicate connect call"));
        }

        closeRequested = false;
        // The state changes at once, but the HTTP request starts only when the returned Single is
        // subscribed.
        stateSubject.onNext(ConnectionState.Connecting);
        return Single.create(callback -> doConnect(token, callback));
    }

    public Completable close() {
        if (isDisconnected()) {
            return Completable.complete();
        }

        // Deferred, so closeSocket runs only when the Completable is subscribed.
        return Completable.fromAction(this::closeSocket);
    }

    public Observable<JSONObject> getMessageEvents() {
        return messageSubject.hide();
    }

    public Observable<byte[]> getBinaryEvents() {
        return binarySubject.hide();
    }

    public Observable<ConnectionState> getStateEvents() {
        return stateSubject.hide();
    }

    public boolean isConnected() {
        return stateSubject.getValue() == ConnectionState.Connected;
    }

    public boolean isConnecting() {
        return stateSubject.getValue() == ConnectionState.Connecting;
    }

    public boolean isActive() {
        return isConnecting() || isConnected();
    }

    public boolean isDisconnected() {
        return stateSubject.getValue() == ConnectionState.Disconnected;
    }

    public enum ConnectResult {
        Connected,
        /**
         * Canceled means a close was requested before the connect finished.
         */
        Failed,
        Canceled
    }
}
