// Stand-in for WebRTC's media engine (not rebuilt here): no codec and no network. Peer connections
// in this process pair up through their descriptions, and a video track's frames go to the sinks
// added on either end as they are (see PeerConnection).
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /** The connections of this process by the id their descriptions carry. */
    private static final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    private final String id = Integer.toString(lastId.incrementAndGet());
    private final Observer observer;
    private final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private SessionDescription localDescription;
    private PeerConnection remote;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
        connections.put(id, this);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** A description that names this connection (its origin line) and the video it sends. */
    private String describe() {
        return "v=0\r\no=- " + id + " 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + (videoTracks.isEmpty() ? "" : "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n");
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // Calls back at once on the caller's thread and ignores the constraints; WebRTC creates
        // the description asynchronously on its signaling thread.
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    /** Candidates are gathered at once: one host candidate, then gathering is complete. */
    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        // Nothing here reports onSignalingChange; WebRTC moves through HAVE_LOCAL_OFFER or
        // HAVE_REMOTE_OFFER back to STABLE and tells the observer.
        localDescription = sdp;
        observer.onSetSuccess();
        this.observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        // Only the origin line's session id is read here, to find a connection of this process;
        // WebRTC parses the whole SDP.
        String[] origin = sdp.description.split("\r\n")[1].split(" ");
        remote = origin.length > 1 ? connections.get(origin[1]) : null;
        if (remote == null) {
            observer.onSetFailure("No peer connection for this description");
            return;
        }
        observer.onSetSuccess();
        connectIfReady();
    }

    /** With both descriptions set, ICE connects and the other end's video arrives as a stream. */
    private synchronized void connectIfReady() {
        if (connected || localDescription == null || remote == null) {
            return;
        }
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (!remote.videoTracks.isEmpty()) {
            MediaStream stream = new MediaStream();
            stream.videoTracks.addAll(remote.videoTracks);
            observer.onAddStream(stream);
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is ignored and true is always returned; connecting here rests on the
        // descriptions alone.
        return true;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        if (track instanceof VideoTrack) {
            videoTracks.add((VideoTrack) track);
        }
        return new RtpSender();
    }

    public void dispose() {
        connections.remove(id);
        for (VideoTrack track : videoTracks) {
            track.clearSinks();
        }
    }
}
