/*
 * Runs one remote-control session over a signaling channel. Incoming JSON messages are parsed and
 * sent by type to the ready, SDP, ICE and remote-control handlers. The peer listener sends local
 * SDP and ICE candidates back and maps peer states to ConnectorListener calls. Remote-control
 * replies feed three Rx streams: access results, forwarded commands and preset state. The subclass
 * picked by create handles channel open and ready and applies remote SDP. Call connect first;
 * preset and playlist requests need the session token granted by an access request.
 */
package app.webrtc;

import android.content.Context;

import com.bravaren.manycam.R;

import app.contacts.DeviceInfo;
import app.contacts.SocketCommands;
import app.contacts.StunHost;
import app.di2.Injector;
import app.logging.LoggerFacade;
import app.signaling.SignalingClient;
import app.signaling.SignalingListener;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteConnector {
    protected static final String TAG = "r1";
    /**
     * Copied in the constructor, so later changes to the caller's list don't affect it.
     */
    protected final List<StunHost> iceServers;
    protected final FrameObserver frameObserver;
    protected final SessionLogger surfaceProvider;
    /**
     * BehaviorSubject replays the last access result to late subscribers, while the command stream
     * is a PublishSubject, so commands published before anyone subscribes are lost.
     */
    protected final BehaviorSubject<Boolean> accessGrantedSubject = BehaviorSubject.create();
    /**
     * Holds the latest preset state and replays it to new subscribers; it is fed both directly and
     * from a held notification.
     */
    protected final BehaviorSubject<JSONObject> presetsSubject = BehaviorSubject.create();
    protected final PublishSubject<JSONObject> commandSubject = PublishSubject.create();
    protected WebRtcConnector peer;
    @Inject WeakReference<Context> context;
    @Inject DeviceInfo deviceInfo;
    private final SignalingChannel transport;
    private final ConnectorListener listener;
    private String sessionToken;
    /**
     * Volatile so that a change made by connect or disconnect is seen by the signaling callback on
     * whatever thread it runs.
     */
    private volatile boolean closed = false;
    /**
     * The most recent presets notification, held back while preset requests are outstanding.
     */
    private JSONObject pendingNotification;
    /**
     * Number of sent make_preset_active requests not yet answered.
     */
    private final AtomicInteger pendingRequests = new AtomicInteger(0);
    private final SignalingListener signalingListener = new SignalingListener() {
        @Override
        public void onConnected() {
            RemoteConnector.this.onSignalingOpen();
        }

        @Override
        public void onMessage(String text) {
            try {

                // Messages that arrive after disconnect are ignored.
                if (closed) {
                    return;
                }

                SignalMessage command = SignalMessage.parse(new JSONObject(text));
                if (command == null) {
                    LoggerFacade.errorFormat(TAG, "Error parse command: %s", text);
                    return;
                }
                // valueOf throws for an unknown or missing type name, and the generic catch below
                // turns that into a disconnect and an error report.
                CommandType type = CommandType.valueOf(command.getType());
                switch (type) {
                    case Ready:
                        onReady(command.getData());
                        break;
                    case Sdp:
                        onSdp(command.getData());
                        break;
                    case ICECandidate:
                        onIceCandidate(command.getData());
                        break;
                    case RemoteControl:
                        onRemoteControl(command.getData());
                        break;
                }

            } catch (JSONException e) {
                // A malformed message ends the whole session, not just this message.
                LoggerFacade.error(TAG, e);
                disconnect();
                notifyError(String.format(Locale.US, "Failed to parse json string: %s", e.getMessage()));
            } catch (Exception ex) {
                LoggerFacade.error(TAG, ex);
                disconnect();
                notifyError(ex.getMessage());
            }
        }

        @Override
        public void onConnectionLost() {
            // Losing the signaling connection also stops the peer connection.
            RemoteConnector.this.disconnect();
        }

        @Override
        public void onDisconnected(String reason) {
            listener.onSignalingDisconnected(reason);
        }
    };
    /**
     * Local SDP and ICE produced by the peer are sent to the remote side. Send failures are only
     * reported through notifyError; nothing here disconnects.
     */
    protected final WebRtcConnector.ConnectorListener peerListener = new WebRtcConnector.ConnectorListener() {
        @Override
        public void onError(String text) {
            notifyError(text);
        }

        @Override
        public void onDescriptionReady(String descriptionString) {

            try {
                sendSdp(descriptionString);
            } catch (Exception e) {
                notifyError(e.getMessage());
            }
        }

        @Override
        public void onLocalIceCandidate(int sdpMLineIndex, String sdpMid, String sdp) {
            try {
                sendIceCandidate(sdpMLineIndex, sdpMid, sdp);
            } catch (Exception e) {
                notifyError(e.getMessage());
            }
        }

        @Override
        public void onStateChanged(WebRtcConnector.ConnectionState state) {
            switch (state) {
                case Connecting:
                    listener.onConnecting();
                    break;
                case Connected:
                    listener.onConnected();
                    break;
                case Disconnecting:
                    listener.onDisconnecting();
                    break;
                case Disconnected:
                    listener.onDisconnected();
                    break;
            }
        }
    };

    protected RemoteConnector(SignalingChannel transport, List<StunHost> iceServers,
                              ConnectorListener listener, FrameObserver frameObserver,
                              SessionLogger surfaceProvider) {
        Injector.injectConnector(this);

        this.transport = transport;
        this.iceServers = new ArrayList<>(iceServers);
        this.listener = listener;
        this.frameObserver = frameObserver;
        this.surfaceProvider = surfaceProvider;
    }

    public static RemoteConnector create(AudioControl control, List<StunHost> iceServers,
                                         int webrtcApiVersion, boolean secureConnection, ConnectorListener listener,
                                         FrameObserver frameObserver,
                                         SessionLogger surfaceProvider) {

        SignalingClient signalingClient = new SignalingClient(control);

        // Mode 1 selects the SDP offer session, mode 2 the socket session
        if (control.getMode() == 1) {
            return new SdpOfferSession(signalingClient, iceServers, webrtcApiVersion, secureConnection,
                    listener, frameObserver, surfaceProvider);
        } else if (control.getMode() == 2) {
            return new RemoteSocketSession(signalingClient, iceServers, webrtcApiVersion, secureConnection,
                    listener, frameObserver, surfaceProvider);
        } else {
            // Any other mode fails at once instead of returning null.
            throw new RuntimeException(String.format(Locale.US,
                    "Failed to create connector, unexpected number received: %d", control.getMode()));
        }
    }

    /**
     * The sdp field holds a JSON object encoded as a string. Each key is copied with its string
     * value into a flat map for applySdp, so {"type":"offer","sdp":"v=0..."} becomes two entries.
     */
    private void onSdp(JSONObject command) throws JSONException {
        String sdp = command.getString("sdp");
        JSONObject json = new JSONObject(sdp);
        Iterator<String> iterator = json.keys();
        Map<String, String> map = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, json.getString(key));
        }

        applySdp(map);
    }

    /**
     * Candidates that arrive before a peer exists are dropped, not queued.
     */
    private void onIceCandidate(JSONObject command) throws JSONException {
        int sdpMLineIndex = command.getInt("mLineIndex");
        String sdpMid = command.getString("mid");
        String sdp = command.getString("sdp");
        if (peer != null) {
            peer.addIceCandidate(sdpMLineIndex, sdpMid, sdp);
        }
    }

    private void onRemoteControl(JSONObject data) throws JSONException {
        // The command is itself a JSON string inside the data field, so it is parsed a second
        // time. Commands with any other name are ignored.
        final JSONObject command = new JSONObject(data.getString("data"));
        switch (command.getString("command")) {
            case "notification":
                handleNotification(command);
                break;

            case "make_preset_active":
                // the response ends a pending preset request and may release a held notification
                finishPendingRequest();
                commandSubject.onNext(command);
                break;
            case "activate_playlist_item":
                commandSubject.onNext(command);
                break;

            case "request_for_access":
                // Only a status of success stores the token. Any other status publishes false and
                // leaves an earlier token in place.
                if ("success".equals(command.getString("status"))) {
                    sessionToken = command.getString("session_token");
                    accessGrantedSubject.onNext(true);
                } else {
                    accessGrantedSubject.onNext(false);
                }
                break;
        }
    }

    private void handleNotification(JSONObject notification) throws JSONException {
        // while preset requests are pending, the notification is kept for later
        if (pendingRequests.get() > 0) {
            // Only presets_state_changed is held, and a newer one replaces an older one; other
            // types that arrive meanwhile are dropped. For example, with two requests pending,
            // notifications A then B arrive and B is held. The first reply leaves the count at 1,
            // and the second reply publishes B.
            if ("presets_state_changed".equals(notification.getString("type"))) {
                pendingNotification = notification;
            }
            return;
        }

        // Notification types other than presets_state_changed are ignored.
        switch (notification.getString("type")) {
            case "presets_state_changed":
                presetsSubject.onNext(notification.getJSONObject("data"));
                break;
        }
    }

    private void finishPendingRequest() throws JSONException {
        // The held notification is published only when the last pending request is answered. It is
        // cleared once published. A reply with no matching
        // request can drive the count below zero.
        if (pendingRequests.decrementAndGet() == 0 && pendingNotification != null) {
            JSONObject held = pendingNotification;
            pendingNotification = null;
            presetsSubject.onNext(held.getJSONObject("data"));
        }
    }

    /**
     * Receives the remote description as the flat key/value map built by onSdp.
     */
    protected abstract void applySdp(Map<String, String> sdp);

    /**
     * Announces this device with protocol version 11 and the device id, plus, when given, a
     * one-element list naming the supported remote-control mode.
     */
    protected void sendReady(String remoteControl) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("version", 11);
        data.put("device_id", deviceInfo.getId());
        if (remoteControl != null) {
            data.put("remote_control_support", new JSONArray().put(remoteControl));
        }
        SignalMessage command = new SignalMessage(CommandType.Ready.toString(), data);
        transport.send(command.toJson().toString());
    }

    /**
     * Errors here are reported rather than thrown, so the peer listener's own catch never sees
     * them.
     */
    private void sendSdp(String sdp) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdp", sdp);
            SignalMessage command = new SignalMessage(CommandType.Sdp.toString(), data);
            transport.send(command.toJson().toString());

        } catch (Exception e) {
            notifyError(e.getMessage());
        }
    }

    private void sendIceCandidate(int sdpMLineIndex, String sdpMid, String sdp) throws JSONException {
        // ICE messages are built by SocketCommands instead of being wrapped in a SignalMessage
        // like the other outgoing types.
        String str = SocketCommands.iceCandidateMessage(sdpMLineIndex, sdpMid, sdp);
        transport.send(str);
    }

    protected abstract void onSignalingOpen();

    protected abstract void onReady(JSONObject data);

    /**
     * The reply is handled in onRemoteControl and published on accessGrantedStream.
     */
    protected void requestAccess() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("command", "request_for_access");
        data.put("access_key", "");
        sendRemoteControl(data);
    }

    /**
     * Every remote-control payload is sent as a JSON string inside a RemoteControl message with
     * version 1, matching how replies are parsed a second time on arrival.
     */
    private void sendRemoteControl(JSONObject data) throws JSONException {
        JSONObject remoteControl = new JSONObject();
        remoteControl.put("data", data.toString());
        remoteControl.put("version", 1);

        SignalMessage request = new SignalMessage(CommandType.RemoteControl.toString(), remoteControl);
        transport.send(request.toJson().toString());
    }

    public Completable makePresetActiveAsync(int presetIndex) {
        // The token check happens when this method is called, not when the Completable is
        // subscribed, and each subscription sends one request.
        if (sessionToken == null) {
            return Completable.error(new Exception("Session token is empty"));
        }
        // The counter goes up when the result is subscribed, and comes down again if sending
        // fails.
        return Completable.fromAction(() -> {
            pendingRequests.incrementAndGet();
            try {
                makePresetActive(presetIndex);
            } catch (Exception e) {
                // Balancing the count here can also publish a held notification if this was the
                // last outstanding request.
                finishPendingRequest();
                throw e;
            }
        });
    }

    private void makePresetActive(int presetIndex) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("command", "make_preset_active");
        data.put("session_token", sessionToken);
        JSONObject cmdData = new JSONObject();
        cmdData.put("index", presetIndex);
        // Activation always uses the cut effect.
        cmdData.put("effect_type", "cut");
        data.put("data", cmdData);

        sendRemoteControl(data);
    }

    public Completable activatePlaylistItemAsync(int playItemIndex, int pipIndex, int mediaId) {
        if (sessionToken == null) {
            return Completable.error(new Exception("Session token is empty"));
        }
        // Unlike preset requests, playlist activations are not counted, so they never hold back
        // notifications; their replies go to commandStream.
        return Completable.fromAction(() -> activatePlaylistItem(playItemIndex, pipIndex, mediaId));
    }

    private void activatePlaylistItem(int playItemIndex, int pipIndex, int mediaId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("command", "activate_playlist_item");
        data.put("session_token", sessionToken);

        JSONObject cmdData = new JSONObject();
        cmdData.put("index", playItemIndex);
        cmdData.put("pip_number", pipIndex);
        cmdData.put("id", mediaId);

        data.put("data", cmdData);

        sendRemoteControl(data);
    }

    /**
     * closed is set before the transport is shut down, so messages still arriving are ignored.
     */
    public void disconnect() {
        closed = true;
        transport.disconnect();
        if (peer != null) {
            peer.stopConnection();
        }
    }

    public Observable<Boolean> accessGrantedStream() {
        // hide exposes the subject only as an Observable, so callers can't push values into it.
        return accessGrantedSubject.hide();
    }

    public Observable<JSONObject> commandStream() {
        return commandSubject.hide();
    }

    public Observable<JSONObject> presetsStream() {
        return presetsSubject.hide();
    }

    /**
     * Errors from parsing, sending and the peer all go to the single ConnectorListener.
     */
    protected void notifyError(String error) {
        listener.onError(error);
    }

    public void connect() {
        try {
            transport.connect(signalingListener);

            // closed is cleared only after transport.connect returns without throwing. A failure
            // leaves the connector closed and reports an error built from a string resource.
            closed = false;
        } catch (Exception e) {
            closed = true;
            LoggerFacade.error(TAG, e);
            notifyError(context.get().getString(R.string.err_failed_to_connect_remote_service, e.getMessage()));
        }
    }

    /**
     * Names must match the type strings in signaling messages exactly, because parsing uses
     * valueOf and sending uses toString.
     */
    public enum CommandType {
        Sdp,
        Ready,
        ICECandidate,
        RemoteControl
    }

    interface ConnectorListener {
        void onError(String error);

        void onConnecting();

        void onConnected();

        void onDisconnected();

        void onDisconnecting();

        void onSignalingDisconnected(String reason);
    }
}
