/*
 * Runs one call's signaling and WebRTC setup over a named channel, for either the caller or the
 * callee. start loads STUN/TURN hosts and then joins the channel, and a Ready exchange makes
 * startPeerSession build a WebRtcConnector. SDP and ICE candidates then travel both ways through
 * signaling: outgoing ones from peerListener, incoming ones through handleChannelEvent.
 * handleCommandResponse acts only on server replies to the command held in lastCommand. Errors,
 * timeouts and leave reasons reach the listener as messages through reportError, and pause or stop
 * tear down the timer and subscriptions; on the caller's side the end reason goes to the contact
 * repository at most once.
 */
package app.webrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.bravaren.manycam.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.di2.Injector;
import app.call.CallEndReason;
import app.call.CallLeaveReasonKt;
import app.contacts.ChatManager;
import app.contacts.Contact;
import app.contacts.ContactRepository;
import app.contacts.DeviceInfo;
import app.contacts.ErrorCodes;
import app.contacts.IceServerType;
import app.contacts.RemoteClient;
import app.contacts.SocketCommandResponse;
import app.contacts.SocketMessage;
import app.contacts.StunHost;
import app.contacts.StunHostsLoader;
import app.logging.LoggerFacade;
import app.session.AnalyticsEvents;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import app.functional.Optional;
import app.functional.OptionalInt;

import org.json.JSONException;
import org.json.JSONObject;

import javax.inject.Inject;

public class ChannelSession implements MediaControl {
    private static final String logTag = "y";

    /**
     * Stays -1 until the peer connection first reports Connected. It picks no_reply over ended and
     * is the start point for the reported call duration.
     */
    private long connectTimeMillis = -1;

    @Inject ContactRepository contactRepository;
    @Inject Context context;
    @Inject ChatManager chatManager;
    @Inject Resources resources;

    @Inject RemoteClient signaling;

    @Inject DeviceInfo deviceInfo;

    @Inject StunHostsLoader stunHostsLoader;

    private final ConnectionCallbacks listener;
    private final SessionLogger surfaceProvider;
    private final FrameObserver frameObserver;
    private final int remoteUserId;
    private final boolean isCaller;
    private final String channelName;

    /**
     * Name of the last outgoing command whose send completed; it starts as null.
     * handleCommandResponse ignores any server reply for a different command.
     */
    private String lastCommand;
    /**
     * Set by reportEndReason. Every caller of that method checks it first, so the caller side
     * sends at most one end reason.
     */
    private boolean endReported = false;

    private Disposable timeoutSubscription;
    /**
     * Each new request overwrites this handle, so disposeSubscriptions can dispose only the latest
     * one.
     */
    private Disposable requestSubscription;
    private Disposable commandResponseSubscription;
    private Disposable channelEventSubscription;

    private List<StunHost> iceServers;

    private WebRtcConnector peerSession;
    /**
     * Bridges connector callbacks to the signaling channel. Local SDP and ICE candidates are
     * forwarded to the remote side, and connection state changes go to the timeout and the
     * listener.
     */
    private final WebRtcConnector.ConnectorListener peerListener = new WebRtcConnector.ConnectorListener() {
        @Override
        public void onDescriptionReady(final String sdp) {
            requestSubscription = signaling.sendSdp(channelName, sdp).subscribe(() -> {
                // Recording the command here lets handleCommandResponse match the server's
                // acknowledgement of this message.
                lastCommand = "channel_message";
            }, error -> {
                reportError(error.getLocalizedMessage());
            });
        }

        @Override
        public void onError(String message) {
            reportError(message);
        }

        @Override
        public void onLocalIceCandidate(int index, String sdpMid, String candidate) {
            requestSubscription = signaling.sendIceCandidate(channelName, index, sdpMid, candidate).subscribe(() -> {
                lastCommand = "channel_message";
            }, error -> {
                reportError(error.getLocalizedMessage());
            });
        }

        @Override
        public void onStateChanged(WebRtcConnector.ConnectionState state) {
            switch (state) {
                case Connected:
                    // Marking the connect time here turns a later end into ended rather than
                    // no_reply. It also makes reportEndReason count the duration from this moment.
                    connectTimeMillis = System.currentTimeMillis();
                    listener.onConnected();
                    cancelTimeout();
                    break;
                case Disconnected:
                    // A disconnect before Connected counts as no_reply. The endReported check
                    // keeps a later stop or channel_left from reporting a second time.
                    if (isCaller && !endReported) {
                        reportEndReason(connectTimeMillis == -1 ? CallEndReason.no_reply : CallEndReason.ended);
                    }
                    listener.onRetry();
                    break;
            }
        }
    };

    public ChannelSession(boolean isCaller, int remoteUserId, String channelName, ConnectionCallbacks listener, FrameObserver frameObserver, SessionLogger surfaceProvider) {
        Injector.injectMembers(this);
        this.remoteUserId = remoteUserId;
        this.isCaller = isCaller;
        this.channelName = channelName;
        this.listener = listener;

        this.frameObserver = frameObserver;
        this.surfaceProvider = surfaceProvider;

        // Both event streams are subscribed in the constructor, so channel events and command
        // replies are handled even before start is called. pause is the only thing that disposes
        // them.
        this.commandResponseSubscription = signaling.getResultEvents().subscribe(data -> handleCommandResponse(data));

        this.channelEventSubscription = signaling.getGeneralEvents().subscribe(data -> handleChannelEvent(data));

        // The callee's timeout starts at construction; the caller's starts when start is called.
        if (!isCaller) {
            startTimeout();
        }
    }

    private void disposeSubscriptions() {
        if (commandResponseSubscription != null) {
            commandResponseSubscription.dispose();
            commandResponseSubscription = null;
        }
        if (channelEventSubscription != null) {
            channelEventSubscription.dispose();
            channelEventSubscription = null;
        }
        if (requestSubscription != null) {
            requestSubscription.dispose();
            requestSubscription = null;
        }
    }

    @Override
    public String getStatus() {
        return channelName;
    }

    @Override
    @SuppressLint("CheckResult")
    public void stop() {
        // Order matters here. pause first stops the timer and the event handling, then the end
        // reason is reported, then the channel is left. The finally block ends the peer connection
        // even if one of those steps throws.
        listener.onConnecting();
        try {
            pause();

            if (isCaller && !endReported) {
                final CallEndReason reason = connectTimeMillis == -1 ? CallEndReason.no_reply : CallEndReason.ended;
                AnalyticsEvents.reportCallEnd(reason);
                reportEndReason(reason);
            }

            // This leave request is not kept in requestSubscription, so pause has already run and
            // will not dispose it.
            signaling.leaveChannel(channelName).subscribe(() -> onChannelLeave(), error -> logLeaveError(error));
        } catch (Exception e) {
            LoggerFacade.error(logTag, e);
        } finally {
            // The peer connection reports the final state itself; without one the listener is told directly.
            if (peerSession != null) {
                peerSession.stopConnection();
            } else {
                listener.onRetry();
            }
        }
    }

    private void onChannelLeave() {
        lastCommand = "channel_leave";
    }

    private static void logLeaveError(Throwable error) {
        LoggerFacade.error(logTag, error);
    }

    private static void onEndReported() { }

    private static void logEndReportError(Throwable error) {
        LoggerFacade.error(logTag, error);
    }

    private void onChannelMessage() {
        lastCommand = "channel_message";
    }

    private void onReadyFailure(Throwable error) {
        reportError(error.getLocalizedMessage());
    }

    private void onChannelJoin() {
        lastCommand = "channel_join";
    }

    private void onJoinFailure(Throwable error) {
        reportError(error.getLocalizedMessage());
    }

    private static void onHistoryLoaded() { }

    private static void onHistoryError(Throwable error) { }

    /**
     * The host list must be stored before joining the channel. startPeerSession iterates over it
     * when the Ready message arrives later.
     */
    private void onIceServersReceived(List<StunHost> data) {
        iceServers = data;
        // Once the join send completes, lastCommand becomes channel_join. On the callee side, the
        // server's reply to it triggers sendReady.
        requestSubscription = signaling.joinChannel(channelName).subscribe(() -> onChannelJoin(), error -> onJoinFailure(error));
    }

    private void onIceServersError(Throwable error) {
        reportError(error.getLocalizedMessage());
    }

    @Override
    public void pause() {
        // Cancelling the timeout first stops a pending 60 s timer from reporting after the session
        // is paused. Disposing the subscriptions last also stops all further channel events and
        // command replies.
        cancelTimeout();
        notifyChannelEnded();
        disposeSubscriptions();
    }

    /**
     * Begins the session: it arms the 60 s timeout, loads ICE servers, then joins the channel.
     */
    @Override
    public void start() {
        listener.onDisconnecting();
        startTimeout();

        requestSubscription = stunHostsLoader.loadStunHosts().subscribe(data -> onIceServersReceived(data), error -> onIceServersError(error));
    }

    private void handleChannelEvent(SocketMessage data) {
        try {
            // Events for other channels arrive on the same shared stream and are dropped here.
            if (!data.isForChannel(channelName)) { return; }

            if (data.isCommand("channel_left")) {
                // The same reason string feeds two calls: one turns it into the caller's
                // CallEndReason, the other into the text the listener shows.
                String reason = data.getData().getString("reason");

                if (isCaller && !endReported) {
                    reportEndReason(CallLeaveReasonKt.parseEndReason(reason));
                }
                reportError(CallLeaveReasonKt.getLeaveReasonMessage(resources, reason));
            }

            if (data.isCommand("channel_leave")) {
                // A channel_leave event reaches the listener as a null message.
                reportError(null);
            }

            if (data.isCommand("channel_message") && data.isForChannel(channelName)) {
                // The message field is itself a JSON string, so it is parsed a second time to read
                // its type and data.
                JSONObject event = new JSONObject(data.getData().getString("message"));
                String eventType = event.optString("type");

                // Handshake trace. The callee sends Ready once its join is acknowledged. The
                // caller receives it, sends its own Ready and starts an offer. The callee then
                // receives the caller's Ready and builds its connector without offering.
                if ("Ready".equals(eventType)) {
                    JSONObject d = event.getJSONObject("data");
                    startPeerSession(d.getInt("version"));
                }

                if ("Sdp".equals(eventType)) {
                    String eventData = event.getJSONObject("data").getString("sdp");
                    JSONObject sdpData = new JSONObject(eventData);

                    // The SDP payload is a JSON object. Its keys are flattened into a string map,
                    // which is the form the connector takes.
                    Iterator<String> keys = sdpData.keys();
                    Map<String, String> args = new HashMap<String, String>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        args.put(key, sdpData.getString(key));
                    }

                    // The caller gets the answer to its own offer, while the callee gets the offer
                    // and produces an answer. Both branches need peerSession to have been built by
                    // an earlier Ready.
                    if (isCaller) {
                        peerSession.applyRemoteDescription(args);
                    } else {
                        listener.onReset();
                        peerSession.startAnswer(args);
                    }
                }

                if ("ICECandidate".equals(eventType)) {
                    JSONObject sdp = event.getJSONObject("data");
                    int sdpMLineIndex = sdp.getInt("mLineIndex");
                    String sdpMid = sdp.getString("mid");
                    String sdpData = sdp.getString("sdp");
                    // Remote candidates are passed straight to the connector, so they also assume
                    // a Ready has already been handled.
                    peerSession.addIceCandidate(sdpMLineIndex, sdpMid, sdpData);
                }
            }
        } catch (JSONException e) {
            reportError(e.getLocalizedMessage());
        }
    }

    /**
     * Requires iceServers to be set by start's loader callback first; a Ready arriving before that
     * makes the loop throw, which is caught and reported.
     */
    private void startPeerSession(int version) {
        if (isCaller) {
            sendReady();
        }

        try {
            peerSession = new WebRtcConnector(version, true, peerListener, frameObserver, surfaceProvider);
            // Hosts of type stun go to addIceServer and hosts of type turn go to
            // addExtraIceServer. Hosts of any other type are skipped.
            for (StunHost host : iceServers) {
                if (host.getType() == IceServerType.stun) {
                    peerSession.addIceServer(host);
                    continue;
                }
                if (host.getType() == IceServerType.turn) {
                    peerSession.addExtraIceServer(host);
                }
            }
            if (isCaller) {
                listener.onReset();
                // Only the caller creates the offer; the callee waits for an incoming Sdp event.
                peerSession.startOffer();
            }
        } catch (Exception e) {
            LoggerFacade.error(logTag, e);
            reportError(resources.getString(R.string.err_failed_to_start_webrtc_for_offer, e.getLocalizedMessage()));
        }
    }

    private void sendReady() {
        requestSubscription = signaling.sendReady(channelName, deviceInfo.getId()).subscribe(() -> onChannelMessage(), error -> onReadyFailure(error));
    }

    private void handleCommandResponse(SocketCommandResponse data) {
        // Only the response to the most recent outgoing command is acted on; lastCommand is
        // updated as each send completes.
        if (!data.isCommand(lastCommand)) { return; }

        if (data.isError()) {
            // The server's error code is mapped to a string resource and shown. Processing then
            // continues to the join check below.
            reportError(resources.getString(ErrorCodes.getErrorMessageRes(data.getErrorCode())));
        }

        // Only the callee sends Ready, as a reaction to its join acknowledgement; the caller sends
        // Ready from startPeerSession.
        if (lastCommand.equals("channel_join") && !isCaller) {
            sendReady();
        }
    }

    private void onRequestTimeout() {
        reportError(resources.getString(R.string.call_leave_reason_request_timed_out));
    }

    private static void logTimeoutError(Throwable error) {
        LoggerFacade.error(logTag, error);
    }

    private void startTimeout() {
        LoggerFacade.debug(logTag, "Setting timeout");
        // Disposing the old timer first means a restart replaces the countdown rather than adding
        // a second one.
        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
        }
        // Completable.delay runs on RxJava's computation scheduler, so onRequestTimeout fires on
        // that thread after 60 s.
        timeoutSubscription = Completable.complete().delay(60, TimeUnit.SECONDS).subscribe(() -> onRequestTimeout(), error -> logTimeoutError(error));
    }

    private void cancelTimeout() {
        if (timeoutSubscription != null) {
            LoggerFacade.debug(logTag, "Releasing timeout");
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
    }

    private void reportError(String message) {
        listener.onMessage(message);
    }

    @SuppressLint("CheckResult")
    private void notifyChannelEnded() {
        Optional<Contact> contactOptional = contactRepository.findContactByUserId(remoteUserId);

        if (!contactOptional.isPresent()) { return; }

        String userId = contactOptional.get().getChannelId();

        if (userId != null) {
            chatManager.fetchHistoryAsync(userId).subscribe(() -> onHistoryLoaded(), error -> onHistoryError(error));
        }
    }

    @SuppressLint("CheckResult")
    private void reportEndReason(CallEndReason reason) {
        // Duration is in whole seconds and is 0 if the call never connected. For example, if
        // Connected came 95 500 ms earlier, the result is 95500 / 1000 = 95.
        int duration = connectTimeMillis == -1 ? 0 : (int)(System.currentTimeMillis() - connectTimeMillis) / 1000;
        // remoteUserId is the contact's user id; sendContactAction takes the contact's row id.
        Optional<Contact> contact = contactRepository.findContactByUserId(remoteUserId);
        // -1 is sent as the contact id when no contact matches remoteUserId.
        contactRepository.sendContactAction(contact.isPresent() ? contact.get().getContactId() : -1, OptionalInt.of(duration), Optional.of(reason.toString())).subscribe(() -> onEndReported(), error -> logEndReportError(error));
        // The flag is set right after subscribing, not when the report completes. A failed send is
        // only logged and is not retried.
        endReported = true;
    }
}
