/*
 * Connector variant for the answering side: when signalling opens it announces itself with a
 * "client" ready message, and it builds the peer connection only once remote SDP arrives. onReady
 * may replace the API version. If the peer lists "server" among its remote_control_support
 * entries, onReady also asks for access.
 */
package app.webrtc;

import app.contacts.IceServerType;
import app.contacts.StunHost;

import app.logging.LoggerFacade;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoteSocketSession extends RemoteConnector {
    private final boolean secureConnection;
    private int version;

    RemoteSocketSession(SignalingChannel transport, List<StunHost> stunHosts, int apiVersion, boolean secureConnection, RemoteConnector.ConnectorListener listener, FrameObserver frameObserver, SessionLogger surfaceProvider) {
        super(transport, stunHosts, listener, frameObserver, surfaceProvider);
        this.secureConnection = secureConnection;
        this.version = apiVersion;
    }

    @Override
    protected void applySdp(Map<String, String> sdp) {
        // A new WebRtcConnector is built for each incoming SDP, using the version onReady may have
        // updated. STUN hosts become primary ICE servers, TURN hosts become extra ones, and any
        // other type is skipped.
        peer = new WebRtcConnector(version, secureConnection, peerListener, frameObserver, surfaceProvider);
        for (StunHost host : iceServers) {
            if (host.getType() == IceServerType.stun) {
                peer.addIceServer(host);
            } else if (host.getType() == IceServerType.turn) {
                peer.addExtraIceServer(host);
            }
        }
        peer.startAnswer(sdp);
    }

    @Override
    protected void onReady(JSONObject data) {
        // optInt keeps the current version when the message has no "version" field; a version of 3
        // stays 3.
        version = data.optInt("version", version);
        try {
            // Check support of remote control
            JSONArray supportList = data.optJSONArray("remote_control_support");
            boolean remoteControlSupported = false;
            if (supportList != null) {
                for (int i = 0; i < supportList.length(); ++i) {
                    String app = supportList.getString(i);
                    if ("server".equals(app)) {
                        remoteControlSupported = true;
                        break;
                    }
                }
            }
            if (remoteControlSupported) {
                requestAccess();
            }
        } catch (JSONException e) {
            LoggerFacade.error(TAG, e);
        }
    }

    @Override
    protected void onSignalingOpen() {
        try {
            LoggerFacade.debug(TAG, "Web socket has been opened, sending ready");
            // If building the ready message fails, the session disconnects first and then reports
            // the error text to the listener.
            sendReady("client");
        } catch (JSONException e) {
            LoggerFacade.error(TAG, e);
            disconnect();
            notifyError(String.format(Locale.US, "Failed to parse json string: %s", e.getMessage()));
        }
    }
}
