/*
 * Builds one WebRTC peer connection, either as the offering or the answering side, and hands the
 * local session description and ICE candidates to a ConnectorListener as JSON and plain fields.
 * The constructor prepares the process-wide factory setup, the codec factories and a mono 44.1 kHz
 * audio device module wired to two audio buffers. Callers add ICE servers first, then call
 * startOffer (later applyRemoteDescription with the answer) or startAnswer with the remote offer,
 * and pass remote candidates to addIceCandidate. Observer callbacks drive the state through
 * updateState. stopConnection disposes everything on a background thread.
 */
package app.webrtc;

import android.content.Context;
import android.media.MediaRecorder;

import com.bravaren.manycam.R;

import app.contacts.IceServerType;
import app.contacts.StunHost;
import app.di2.Injector;
import app.gl.EglContextProvider;
import app.logging.LoggerFacade;
import app.session.AnalyticsEvents;
import app.session.ApiVersionUtils;
import app.session.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import javax.inject.Inject;

public class WebRtcConnector {
    /**
     * Static, so PeerConnectionFactory.initialize runs once per process no matter how many
     * connectors are built.
     */
    private static boolean initialized = false;

    private final ConnectorListener listener;
    private final FrameObserver frameObserver;
    private final SessionLogger surfaceProvider;
    private VideoRenderer videoRenderer;
    private final AudioDeviceModule audioDeviceModule;
    protected PeerConnection peerConnection;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Starts as Disconnected and changes only through updateState.
     */
    private ConnectionState state;
    private final AudioPipe audioOutputBuffer;
    private final ThrottledAudioPlayer audioInputBuffer;
    private MediaConstraints constraints;

    /**
     * Both sets are merged when the peer connection is created; servers added after startOffer or
     * startAnswer do not reach the current connection.
     */
    private final Set<StunHost> iceServers = new HashSet<>();
    private final Set<StunHost> extraIceServers = new HashSet<>();
    private final boolean mediaEnabled;
    private final boolean useTrickle;
    private WebRtcOutputBase mediaOutput;

    @Inject WeakReference<Context> contextRef;
    @Inject AppSettings settings;

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // States not listed, such as DISCONNECTED, are ignored here and do not trigger a
            // teardown.
            switch (iceConnectionState) {
                case CONNECTED:
                    updateState(ConnectionState.Connected);
                    break;
                case FAILED:
                    // Reports the failure before stopping; stopConnection is a no-op if teardown
                    // is already under way.
                    listener.onError(contextRef.get().getString(R.string.msg_webrtc_failed_to_connect));
                    stopConnection();
                    break;
                case CLOSED:
                    stopConnection();
                    break;
            }
        }

        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState newState) {
            PeerConnection.Observer.super.onStandardizedIceConnectionChange(newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            try {
                // Without trickle, the description is sent only once gathering completes, so its
                // SDP already holds every local candidate.
                if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE && !useTrickle) {
                    listener.onDescriptionReady(serializeLocalDescription());
                }
            } catch (Exception e) {
                listener.onError(e.getMessage());
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // With trickle, each candidate is forwarded as soon as it is found; otherwise
            // candidates travel inside the description.
            if (useTrickle) {
                try {
                    listener.onLocalIceCandidate(iceCandidate.sdpMLineIndex, iceCandidate.sdpMid, iceCandidate.sdp);
                } catch (Exception e) {
                    listener.onError(e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // The renderer is created in applyRemoteDescription, or in startAnswer when media is
            // enabled; otherwise the remote stream is reported as an error.
            if (videoRenderer == null) {
                listener.onError(contextRef.get().getString(R.string.err_uninitialized_webrtc_connector));
                return;
            }
            videoRenderer.renderStream(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (mediaOutput != null) {
                mediaOutput.onDataChannel(dataChannel);
            }
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
        }
    };

    /**
     * Shared by setRemoteDescription, createOffer and createAnswer. A successful create
     * immediately becomes the local description, while a successful remote set needs no follow-up.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription description) {
            if (peerConnection == null) {
                listener.onError("Peer connector is null");
                return;
            }
            // A failed local set is reported through onSetFailure of the observer below.
            peerConnection.setLocalDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                }

                @Override
                public void onSetSuccess() {
                    // With trickle the description goes out once it is set and candidates follow
                    // through onLocalIceCandidate.
                    if (useTrickle) {
                        try {
                            listener.onDescriptionReady(serializeLocalDescription());
                        } catch (Exception e) {
                            listener.onError(e.getMessage());
                        }
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                    listener.onError(error);
                }

                @Override
                public void onSetFailure(String error) {
                    listener.onError(error);
                }
            }, description);
        }

        @Override
        public void onCreateFailure(String error) {
            listener.onError(error);
        }

        @Override
        public void onSetFailure(String error) {
            listener.onError(error);
        }

        @Override
        public void onSetSuccess() {
        }
    };

    public enum ConnectionState {
        Connecting,
        Connected,
        Disconnecting,
        Disconnected
    }

    /**
     * A repeated state is dropped, so listeners are not notified twice and markConnected runs once
     * per move into Connected.
     */
    private void updateState(ConnectionState state) {
        if (this.state == state) {
            return;
        }
        LoggerFacade.debugFormat("WebRtcBackend", "WebRTC state: %s", state);
        if (state == ConnectionState.Connected) {
            CallStatsLogger.markConnected();
        }
        this.state = state;
        listener.onStateChanged(state);
    }

    private static PeerConnection.RTCConfiguration createConfiguration(List<PeerConnection.IceServer> servers) {
        return new PeerConnection.RTCConfiguration(servers);
    }

    /**
     * Offers always request video. Audio is requested from level 3 up, so a clamped level of 4
     * gives OfferToReceiveAudio "true".
     */
    private void createConstraints(int apiLevel) {
        constraints = new MediaConstraints();
        String receiveAudio = apiLevel >= 3 ? "true" : "false";
        constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", receiveAudio));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", "true"));
    }

    /**
     * Expects "type" in canonical form, such as "offer" or "answer", and "sdp" with the raw
     * description; a missing key throws.
     */
    private static SessionDescription parseSessionDescription(Map<String, String> map) {
        if (!map.containsKey("type") || !map.containsKey("sdp")) {
            throw new RuntimeException(
                    "Failed to create session description due to absence of type or description information"
            );
        }
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(Objects.requireNonNull(map.get("type")));
        String description = map.get("sdp");
        return new SessionDescription(type, description);
    }

    /**
     * Builds the URL as type:address:port, for example a STUN host "h" on port 3478 gives
     * "stun:h:3478". Locale.US keeps the port in ASCII digits. Any type other than stun becomes
     * turn.
     */
    private static PeerConnection.IceServer toIceServer(StunHost stun) {
        String type = (stun.getType() == IceServerType.stun) ? "stun" : "turn";
        return PeerConnection.IceServer
                .builder(String.format(Locale.US, "%s:%s:%d", type, stun.getAddress(), stun.getPort()))
                .setUsername(stun.getUsername())
                .setPassword(stun.getPassword())
                .createIceServer();
    }

    private static void initFactory(Context context) {
        if (!initialized) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(true)
                    .createInitializationOptions());
            Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
            initialized = true;
        }
    }

    public WebRtcConnector(
            int apiVersion,
            boolean mediaEnabled,
            ConnectorListener listener,
            FrameObserver frameObserver,
            SessionLogger surfaceProvider
    ) {
        // contextRef and settings are read later in this constructor, so they must be filled in by
        // this point.
        Injector.registerLayoutHandler(this);
        AnalyticsEvents.reportApiVersion(apiVersion);
        this.mediaEnabled = mediaEnabled;
        int apiLevel = ApiVersionUtils.clampApiLevel(apiVersion);
        // Rejects peers below level 4 before any factory or audio resources are allocated.
        if (apiLevel < 4) {
            throw new RuntimeException(contextRef.get().getString(R.string.other_party_version_unsupported));
        }
        useTrickle = ApiVersionUtils.isSupportedApiLevel(apiVersion);
        LoggerFacade.infoFormat("WebRtcBackend", "WebRtc API version: %d, useTrickle: %b", apiLevel, useTrickle);
        initFactory(contextRef.get());
        EglBase.Context eglContext = EglContextProvider.getSharedContext();
        Objects.requireNonNull(eglContext);
        boolean hwAccelerationSupported = settings.isUseH264HwAcceleration();
        EglSharedContext eglSharedContext = new EglSharedContext(eglContext, hwAccelerationSupported);
        VideoEncoderFactory encoderFactory = new VideoEncoderFactoryAdapter(eglSharedContext);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(null);
        JavaAudioDeviceModule.builder(contextRef.get());

        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory);

        audioOutputBuffer = new AudioPipe();
        audioInputBuffer = new ThrottledAudioPlayer();
        // The output buffer is also handed to the media output, and the input buffer to the video
        // renderer, so both WebRTC audio directions pass through these objects.
        audioDeviceModule = JavaAudioDeviceModule.builder(contextRef.get())
                .setSampleRate(44100)
                .setUseStereoInput(false)
                .setUseStereoOutput(false)
                .setUseHardwareAcousticEchoCanceler(false)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioOutputReader(audioOutputBuffer)
                .setAudioInputWriter(audioInputBuffer)
                .createAudioDeviceModule();
        factoryBuilder.setAudioDeviceModule(audioDeviceModule);
        peerConnectionFactory = factoryBuilder.createPeerConnectionFactory();
        state = ConnectionState.Disconnected;
        this.listener = listener;
        this.frameObserver = frameObserver;
        this.surfaceProvider = surfaceProvider;
        createConstraints(apiLevel);
    }

    /**
     * Candidates arriving before a connection exists, or after teardown, are dropped.
     */
    public void addIceCandidate(int index, String mid, String sdp) {
        if (peerConnection != null) {
            peerConnection.addIceCandidate(new IceCandidate(mid, index, sdp));
        }
    }

    public void addIceServer(StunHost server) {
        synchronized (iceServers) {
            iceServers.add(server);
        }
    }

    public void addExtraIceServer(StunHost server) {
        synchronized (extraIceServers) {
            extraIceServers.add(server);
        }
    }

    /**
     * Produces JSON such as {"type":"offer","sdp":"...","version":2}. It throws if there is no
     * connection or the local description is not set yet.
     */
    public String serializeLocalDescription() {
        if (peerConnection == null) {
            throw new IllegalStateException("Connection is not initialized");
        }
        SessionDescription description = peerConnection.getLocalDescription();
        if (description == null) {
            throw new IllegalStateException("Failed to retrieve local sdp object");
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", description.type.canonicalForm());
            jsonObject.put("sdp", description.description);
            jsonObject.put("version", 2);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonObject.toString();
    }

    /**
     * Offer-side step after startOffer: creates the renderer before applying the answer, so a
     * remote stream that arrives can be rendered.
     */
    public void applyRemoteDescription(Map<String, String> map) {
        if (peerConnection == null) {
            throw new IllegalStateException("Connection is not established");
        }
        videoRenderer = VideoRenderer.create(
                audioInputBuffer,
                new ConnectionListenerAdapter(listener),
                frameObserver,
                surfaceProvider
        );
        SessionDescription description = parseSessionDescription(map);
        peerConnection.setRemoteDescription(sdpObserver, description);
    }

    /**
     * Candidates from both sets are converted in their iteration order; a null result from the
     * factory is handled by the callers.
     */
    private PeerConnection createPeerConnection() {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (StunHost host : iceServers) {
            servers.add(toIceServer(host));
        }
        for (StunHost host : extraIceServers) {
            servers.add(toIceServer(host));
        }
        LoggerFacade.info("WebRtcBackend", "Creating connection");
        PeerConnection.RTCConfiguration configuration = createConfiguration(servers);
        return peerConnectionFactory.createPeerConnection(configuration, observer);
    }

    /**
     * The answer side always creates the media output and creates a renderer only when media is
     * enabled. The remote offer is set before the answer is requested.
     */
    public void startAnswer(Map<String, String> map) {
        LoggerFacade.info("WebRtcBackend", "Starting webrtc for answer");
        updateState(ConnectionState.Connecting);
        peerConnection = createPeerConnection();
        if (peerConnection == null) {
            throw new IllegalStateException("Failed to create peer connection");
        }
        // The answer side creates the media output unconditionally; the offer side does so only
        // when media is enabled.
        mediaOutput = WebRtcOutputBase.create(contextRef.get(),
                peerConnectionFactory,
                peerConnection,
                audioOutputBuffer,
                listener::onError
        );
        if (mediaEnabled) {
            videoRenderer = VideoRenderer.create(
                    audioInputBuffer,
                    new ConnectionListenerAdapter(listener),
                    frameObserver,
                    surfaceProvider
            );
        }
        SessionDescription description = parseSessionDescription(map);
        peerConnection.setRemoteDescription(sdpObserver, description);
        peerConnection.createAnswer(sdpObserver, constraints);
    }

    /**
     * The resulting offer reaches the listener through sdpObserver, either once it is set
     * (trickle) or once gathering completes.
     */
    public void startOffer() {
        LoggerFacade.info("WebRtcBackend", "Starting webrtc for offer");
        updateState(ConnectionState.Connecting);
        peerConnection = createPeerConnection();
        if (peerConnection == null) {
            throw new IllegalStateException("Failed to create peer connection");
        }
        if (mediaEnabled) {
            mediaOutput = WebRtcOutputBase.create(contextRef.get(),
                    peerConnectionFactory,
                    peerConnection,
                    audioOutputBuffer,
                    listener::onError
            );
        }
        peerConnection.createOffer(sdpObserver, this.constraints);
    }

    /**
     * Synchronized, together with the early return, so repeated calls, including one from the ICE
     * observer, start at most one teardown per connection. Before any start, the state is
     * Disconnected, so the call does nothing.
     */
    public synchronized void stopConnection() {
        if (state == ConnectionState.Disconnecting || state == ConnectionState.Disconnected) {
            return;
        }
        LoggerFacade.info("WebRtcBackend", "Stopping webrtc stream");
        updateState(ConnectionState.Disconnecting);
        // Disposal runs off the calling thread, which may be a WebRTC callback thread.
        new Thread(this::teardown).start();
    }

    /**
     * The peer connection is disposed before the factory that created it, and the audio device
     * module is released last.
     */
    private void teardown() {
        try {
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
            if (mediaOutput != null) {
                mediaOutput.release();
                mediaOutput = null;
            }
            if (videoRenderer != null) {
                videoRenderer.release();
                videoRenderer = null;
            }
            audioDeviceModule.release();
            LoggerFacade.info("WebRtcBackend", "Webrtc stream has been stopped");
        } catch (Exception error) {
            LoggerFacade.warn("WebRtcBackend", "Failed to stop webrtc stream properly", error);
        }
        // Reached even when disposal throws, so listeners always see the final Disconnected state.
        updateState(ConnectionState.Disconnected);
    }

    /**
     * onDescriptionReady receives the JSON from serializeLocalDescription, and onLocalIceCandidate
     * is called only in trickle mode.
     */
    public interface ConnectorListener {
        void onError(String message);
        void onDescriptionReady(String description);
        void onLocalIceCandidate(int sdpMLineIndex, String sdpMid, String sdp);
        void onStateChanged(ConnectionState state);
    }
}
