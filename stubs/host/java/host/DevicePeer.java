// Stand-in for another device of the account: the desktop app, which is not rebuilt. It is one of
// the account's devices in WebApiStandIn; told of a channel made to it, it joins the channel on the
// socket stand-in and answers the signaling of a peer session (Ready, Sdp, ICECandidate) over the
// org.webrtc stand-in: when the app wants its video (the app offers), it answers and sends frames
// of the size it is given; when the app sends its video (the app answers), it offers and counts
// the frames that arrive. As a remote-control server it grants access (request_for_access), keeps
// the presets it is given and makes one live on make_preset_active, telling the app of each
// change (notification presets_state_changed). Given a call channel that get_channel made for its
// account (call), it is a contact's end of a video call: it calls as the app's caller does, its
// Ready, then its offer, and sends its frames and counts the app's.
package host;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public final class DevicePeer implements WebApiStandIn.DeviceEnd {
    private static final String SESSION_TOKEN = "desktop-session";

    private final WebApiStandIn api;
    private final String email;
    public final String deviceId;
    private final JSONArray presets;
    private final int width;
    private final int height;
    /** What happened, for a test to wait on: "joined", "connected", "frame WxH", "preset N". */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public final AtomicInteger framesReceived = new AtomicInteger();
    private final VideoSource videoSource = new VideoSource();
    private volatile WebSocketClient socket;
    private volatile String channel;
    private volatile int appMode;
    private volatile boolean greeted;
    private volatile boolean sending;
    private volatile boolean calling;
    private PeerConnection connection;

    /**
     * Adds the device to the account of email; presets is the presets_state_changed data's
     * "presets" array, width and height the size of the frames it sends.
     */
    public DevicePeer(WebApiStandIn api, String email, String deviceName, JSONArray presets, int width, int height) throws JSONException {
        this.api = api;
        this.email = email;
        this.deviceId = "desktop-" + Integer.toHexString(deviceName.hashCode());
        this.presets = presets;
        this.width = width;
        this.height = height;
        api.addDevice(email, new JSONObject().put("device_id", deviceId).put("device_name", deviceName)
                .put("device_type", "win").put("api_version", 11), this);
    }

    @Override
    public void onChannel(String channelId, int appMode) {
        this.channel = channelId;
        this.appMode = appMode;
        this.greeted = false;
        // Called inside the web API's request: the socket is opened on a thread of its own.
        new Thread(this::join, "DevicePeer").start();
    }

    /** As a contact's end of a video call, in the call channel that get_channel made for its account. */
    public void call(String channelId) {
        calling = true;
        onChannel(channelId, 2);
    }

    public void stop() {
        sending = false;
        if (socket != null) {
            socket.close();
        }
        if (connection != null) {
            connection.dispose();
        }
    }

    private void join() {
        try {
            JSONObject connect = api.connect(email);
            String authorization = command("authorization", new JSONObject()
                    .put("cookie", connect.getString("cookie")).put("last_notification", "0"));
            socket = new WebSocketClient(new URI(connect.getString("url"))) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    send(authorization);
                }

                @Override
                public void onMessage(String text) {
                    try {
                        onSocketMessage(new JSONObject(text));
                    } catch (JSONException e) {
                        events.add("error " + e.getMessage());
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    sending = false;
                }

                @Override
                public void onError(Exception ex) {
                    events.add("error " + ex.getMessage());
                }
            };
            socket.setSocketFactory(SSLContext.getDefault().getSocketFactory());
            socket.connect();
        } catch (Exception e) {
            events.add("error " + e.getMessage());
        }
    }

    private static String command(String command, JSONObject data) {
        try {
            return new JSONObject().put("command", command).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onSocketMessage(JSONObject message) throws JSONException {
        String command = message.optString("command");
        JSONObject result = message.optJSONObject("result");
        if (result != null) {
            if (command.equals("authorization") && "success".equals(result.optString("status"))) {
                socket.send(command("channel_join", new JSONObject().put("channel", channel)));
            } else if (command.equals("channel_join")) {
                events.add("joined");
                // The app's end was there first: its Ready went before this end could hear it.
                if (result.getJSONObject("data").optInt("members") > 0) {
                    greet();
                }
            }
        } else if (command.equals("channel_joined")) {
            greet();
        } else if (command.equals("channel_message") && channel.equals(message.getJSONObject("data").optString("channel"))) {
            onSignal(new JSONObject(message.getJSONObject("data").getString("message")));
        }
    }

    private void signal(String type, JSONObject data) throws JSONException {
        JSONObject message = new JSONObject().put("type", type).put("data", data);
        socket.send(command("channel_message", new JSONObject().put("channel", channel).put("message", message.toString())));
    }

    /** Once the app's end is in the channel: Ready as a remote-control server, then the offer when the app answers. */
    private synchronized void greet() throws JSONException {
        if (greeted) {
            return;
        }
        greeted = true;
        signal("Ready", new JSONObject().put("device_id", deviceId).put("version", 11)
                .put("remote_control_support", new JSONArray().put("server")));
        if (appMode == 2) {
            connection = newConnection();
            if (calling) {
                connection.addTrack(new PeerConnectionFactory().createVideoTrack("desktop-video", videoSource));
            }
            connection.createOffer(new Described(), new MediaConstraints());
        }
    }

    private void onSignal(JSONObject message) throws JSONException {
        JSONObject data = message.optJSONObject("data");
        switch (message.getString("type")) {
            case "Ready":
                greet();
                break;
            case "Sdp": {
                JSONObject sdp = new JSONObject(data.getString("sdp"));
                SessionDescription description = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp"));
                if (description.type == SessionDescription.Type.OFFER) {
                    connection = newConnection();
                    connection.addTrack(new PeerConnectionFactory().createVideoTrack("desktop-video", videoSource));
                    connection.setRemoteDescription(new Described(), description);
                    connection.createAnswer(new Described(), new MediaConstraints());
                } else {
                    connection.setRemoteDescription(new Described(), description);
                }
                break;
            }
            case "RemoteControl":
                onRemoteControl(new JSONObject(data.getString("data")));
                break;
            default:
                break;
        }
    }

    private void remoteControl(JSONObject command) throws JSONException {
        signal("RemoteControl", new JSONObject().put("version", 1).put("data", command.toString()));
    }

    private void onRemoteControl(JSONObject command) throws JSONException {
        String name = command.getString("command");
        if (name.equals("request_for_access")) {
            remoteControl(new JSONObject().put("command", name).put("status", "success").put("session_token", SESSION_TOKEN));
            notifyPresets();
        } else if (name.equals("make_preset_active")) {
            boolean granted = SESSION_TOKEN.equals(command.optString("session_token"));
            int index = command.getJSONObject("data").getInt("index");
            if (granted) {
                for (int i = 0; i < presets.length(); i++) {
                    presets.getJSONObject(i).put("live", presets.getJSONObject(i).getInt("index") == index);
                }
            }
            remoteControl(new JSONObject().put("command", name).put("status", granted ? "success" : "error"));
            if (granted) {
                events.add("preset " + index);
                notifyPresets();
            }
        }
    }

    private void notifyPresets() throws JSONException {
        remoteControl(new JSONObject().put("command", "notification").put("type", "presets_state_changed")
                .put("data", new JSONObject().put("presets", presets)));
    }

    /** Sends its frames while connected, 25 a second. */
    private void sendFrames() {
        sending = true;
        new Thread(() -> {
            while (sending) {
                VideoFrame frame = new VideoFrame(new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB,
                        0, null, null, null, null), 0, System.nanoTime());
                videoSource.getCapturerObserver().onFrameCaptured(frame);
                frame.release();
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "DevicePeer frames").start();
    }

    private PeerConnection newConnection() {
        return new PeerConnectionFactory().createPeerConnection(null, new PeerConnection.Observer() {
            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    events.add("connected");
                    if (appMode == 1 || calling) {
                        sendFrames();
                    }
                }
            }

            @Override
            public void onAddStream(MediaStream stream) {
                stream.videoTracks.get(0).addSink(frame -> {
                    if (framesReceived.getAndIncrement() == 0) {
                        events.add("frame " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
                    }
                });
            }

            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
            @Override public void onIceCandidate(IceCandidate candidate) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel dataChannel) {}
            @Override public void onRenegotiationNeeded() {}
        });
    }

    /** Sets each description this end makes and sends it to the app (all candidates are in it). */
    private class Described implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
            connection.setLocalDescription(this, description);
            try {
                signal("Sdp", new JSONObject().put("sdp", new JSONObject()
                        .put("type", description.type.canonicalForm()).put("sdp", description.description).toString()));
            } catch (JSONException e) {
                events.add("error " + e.getMessage());
            }
        }

        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { events.add("error " + error); }
        @Override public void onSetFailure(String error) { events.add("error " + error); }
    }
}
