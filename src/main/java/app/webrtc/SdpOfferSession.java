/*
 * Connector variant for the offering side: nothing happens when signalling opens. On the remote
 * ready message it replies with its own ready, builds the peer with the STUN and TURN servers and
 * starts an offer. Incoming SDP is then applied to that peer as its remote description.
 */
package app.webrtc;

import app.contacts.IceServerType;
import app.contacts.StunHost;

import app.logging.LoggerFacade;

import com.bravaren.manycam.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class SdpOfferSession extends RemoteConnector {
    private final boolean secureConnection;
    private int version;

    SdpOfferSession(SignalingChannel transport,
                    List<StunHost> stunHosts,
                    int apiVersion,
                    boolean secureConnection,
                    RemoteConnector.ConnectorListener listener,
                    FrameObserver frameObserver,
                    SessionLogger surfaceProvider) {
        super(transport, stunHosts, listener, frameObserver, surfaceProvider);
        this.version = apiVersion;
        this.secureConnection = secureConnection;
    }

    @Override
    protected void applySdp(Map<String, String> sdp) {
        // SDP that arrives before onReady has built the peer counts as an error: the session
        // disconnects and reports err_failed_to_start_webrtc_for_offer.
        if (null == peer) {
            LoggerFacade.error(TAG, "Unexpected SDP received before backend setup");
            disconnect();
            notifyError(context.get().getString(R.string.err_failed_to_start_webrtc_for_offer, "Unexpected SDP received before backend setup"));
        } else {
            peer.applyRemoteDescription(sdp);
        }
    }

    @Override
    protected void onReady(JSONObject data) {
        // Any exception in these steps, including one from sendReady, disconnects and reports
        // err_failed_to_start_webrtc_for_offer with the exception text.
        try {
            version = data.optInt("version", version);
            sendReady(null);
            peer = new WebRtcConnector(version, secureConnection, peerListener, frameObserver, surfaceProvider);
            for (StunHost host : iceServers) {
                if (host.getType() == IceServerType.stun) {
                    peer.addIceServer(host);
                } else if (host.getType() == IceServerType.turn) {
                    peer.addExtraIceServer(host);
                }
            }
            peer.startOffer();
        } catch (Exception e) {
            LoggerFacade.error(TAG, e);
            disconnect();
            notifyError(context.get().getString(R.string.err_failed_to_start_webrtc_for_offer, e.getLocalizedMessage()));
        }
    }

    @Override
    protected void onSignalingOpen() {
    }
}
