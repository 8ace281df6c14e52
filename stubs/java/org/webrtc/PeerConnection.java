// Stand-in for WebRTC's org.webrtc.PeerConnection (libwebrtc media engine, not rebuilt; see maps/libraries.md §2.1).
// A plain stand-in: it keeps what it is given and starts no media engine, network or native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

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
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            List<String> urls = new ArrayList<>();
            urls.add(url);
            return new Builder(urls);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // No media engine here: no offer is ever produced.
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        // No media engine here: no answer is ever produced.
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        localDescription = sdp;
        observer.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSetSuccess();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return true;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        tracks.add(track);
        return new RtpSender(track);
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
        remoteCandidates.clear();
    }
}
