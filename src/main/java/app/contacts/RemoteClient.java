/*
 * Shares one SocketConnection among users by reference count. acquire opens it, and release closes
 * it 30 seconds after the last user leaves, unless another acquire comes first. While in use,
 * failed connects are retried after delays taken from retryDelays, and login and network changes
 * reconnect or disconnect it. A 20-second ping with a 19-second reply deadline restarts a silent
 * socket. Incoming JSON is split into command replies and named events on separate subjects.
 * Outgoing channel commands are lazy Completables run on the io scheduler. acquire, release and
 * disconnect are synchronized; the timer callbacks that share the same fields are not.
 */
package app.contacts;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.NotConnectedException;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;

import api.ConnectionState;

import network.Connectivity;

import app.functional.Optional;

import com.annimon.stream.OptionalBoolean;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteClient {
    private static final String logTag = "RemoteClient";
    /**
     * Seconds to wait before each reconnect attempt, read by nextRetryDelay from the start after
     * every reset. Attempts 1 and 2 are immediate, the third waits 30 s, the sixth 60 s, and the
     * ninth and every later one 3600 s.
     */
    private static final int[] retryDelays = new int[] { 0, 0, 30, 0, 0, 60, 0, 0, 3600 };

    @Inject Resources resources;
    @Inject SessionStore loginState;
    @Inject Connectivity connectivity;

    private final SocketConnection socket;
    /**
     * Starts as Connected, but the constructor subscribes to the socket's state stream, which
     * replays Disconnected at once. So subscribers see the socket's real state from the start.
     */
    private final BehaviorSubject<ConnectionState> stateSubject = BehaviorSubject.createDefault(ConnectionState.Connected);
    private final PublishSubject<SocketCommandResponse> resultSubject = PublishSubject.create();
    private final PublishSubject<SocketMessage> contactListSubject = PublishSubject.create();
    private final PublishSubject<SocketMessage> contactStatusSubject = PublishSubject.create();
    private final PublishSubject<SocketMessage> generalSubject = PublishSubject.create();
    private final PublishSubject<SocketMessage> videoInviteSubject = PublishSubject.create();

    private Disposable reconnectTimer;
    private Disposable pingTimer;
    private Disposable pongTimer;
    private Disposable closeTimer;
    /**
     * Count of acquire calls not yet matched by release; the socket is kept open and reconnected
     * only while this is above zero.
     */
    private int refCount = 0;
    /**
     * -1 means no delay has been used since the last reset; nextRetryDelay increments it before
     * indexing.
     */
    private int retryIndex = -1;

    @SuppressLint("CheckResult")
    public RemoteClient() {
        Injector.inject(this);
        this.socket = new SocketConnection();

        socket.getMessageEvents().subscribe(this::onMessage);
        socket.getBinaryEvents().subscribe(this::onSocketBytes);
        socket.getStateEvents().distinctUntilChanged().subscribe(this::onSocketState);

        loginState.changes()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoginState);

        connectivity.changes()
                .subscribeOn(AndroidSchedulers.mainThread())
                .skip(1L)
                .subscribe(this::onConnectivityChanged);
    }

    private boolean isInUse() {
        return refCount > 0;
    }

    private void onCloseTimeout(Long t) {
        // Runs only when the 30-second timer set by release fires without an acquire cancelling it
        // first.
        socket.close().observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private static void logError(Throwable e) {
        LoggerFacade.error(logTag, e);
    }

    private void onReconnectTick(Long t) {
        // A tick that has fired is no longer pending, though its timer ends only after this returns.
        reconnectTimer = null;
        connect();
    }

    private void onConnectResult(SocketConnection.ConnectResult result) {
        // Canceled means a close was asked for during the connect, so no retry follows; Connected
        // needs nothing here.
        if (result == SocketConnection.ConnectResult.Failed && isInUse()) {
            scheduleReconnect();
        }
    }

    private void onConnectError(Throwable e) {
        LoggerFacade.error(logTag, e);
        if (isInUse()) {
            scheduleReconnect();
        }
    }

    private void doJoinChannel(final String channelId) throws JSONException {
        // checkConnected looks only at device network availability; its NotConnectedException
        // reaches the caller as the error of the returned Completable.
        checkConnected();
        LoggerFacade.debug(logTag, "Joining channel: " + channelId);
        socket.send(SocketCommands.channelJoinCommand(channelId));
    }

    private void doLeaveChannel(final String channelId) throws JSONException {
        checkConnected();
        LoggerFacade.debug(logTag, "Leaving channel: " + channelId);
        socket.send(SocketCommands.channelLeaveCommand(channelId));
    }

    private void onMessage(JSONObject message) throws JSONException {
        // Replies to commands carry a result key; everything else is treated as an event and
        // routed by dispatchEvent.
        if (message.has("result")) {
            resultSubject.onNext(SocketCommandResponse.fromJson(message));
        } else {
            dispatchEvent(SocketMessage.fromJson(message));
        }
    }

    private void onSocketBytes(byte[] bytes) {
        // Any binary frame counts as the reply to the last ping and stops the 19-second restart
        // deadline.
        cancelPongTimer();
    }

    private void onSocketState(ConnectionState state) {
        LoggerFacade.info(logTag, "Socket connection state: " + state);
        if (state == ConnectionState.Connected) {
            // A successful connection resets the delays, so the next failure starts again at the
            // first one.
            resetRetry();
            startPingTimer();
        } else {
            cancelPingTimer();
            cancelPongTimer();
        }
        // Published after the timers are adjusted, so subscribers get the new state with pinging
        // already started or stopped.
        stateSubject.onNext(state);
    }

    private void onLoginState(Optional<String> token) {
        if (token.isEmpty()) {
            // Logout closes the socket but leaves refCount alone, so a later login reconnects for
            // the users still holding it.
            disconnect();
        } else {
            resetRetry();
            if (isInUse()) {
                restart();
            }
        }
    }

    private void onConnectivityChanged(OptionalBoolean state) {
        // Nothing happens on network loss or an unknown state. connect itself returns early if the
        // socket is already connecting or connected.
        if (isInUse() && state.orElse(false)) {
            connect();
        }
    }

    private void doSendIceCandidate(String to, int index, String sdpId, String sdp) throws JSONException {
        checkConnected();
        LoggerFacade.debug(logTag, "Sending ice candidate: " + to);
        socket.send(SocketCommands.channelMessageCommand(to, SocketCommands.iceCandidateMessage(index, sdpId, sdp)));
    }

    private void doSendReady(String to, String token) throws JSONException {
        checkConnected();
        LoggerFacade.debug(logTag, "Sending ready: " + to);
        socket.send(SocketCommands.channelMessageCommand(to, SocketCommands.readyMessage(token)));
    }

    private void doSendSdp(String to, String sdp) throws JSONException {
        checkConnected();
        LoggerFacade.debug(logTag, "Sending sdp: " + to);
        socket.send(SocketCommands.channelMessageCommand(to, SocketCommands.sdpMessage(sdp)));
    }

    public Observable<SocketMessage> getGeneralEvents() { return generalSubject.hide(); }
    public Observable<SocketMessage> getContactListEvents() { return contactListSubject.hide(); }
    public Observable<SocketMessage> getContactStatusEvents() { return contactStatusSubject.hide(); }
    public Observable<SocketCommandResponse> getResultEvents() { return resultSubject.hide(); }
    public Completable joinChannel(String channelId) {
        // Nothing is sent until the Completable is subscribed. The action then runs on the io
        // scheduler, and any exception it throws becomes the Completable's error.
        return Completable.fromAction(() -> doJoinChannel(channelId))
                .subscribeOn(Schedulers.io());
    }
    public Completable leaveChannel(String channelId) {
        return Completable.fromAction(() -> doLeaveChannel(channelId))
                .subscribeOn(Schedulers.io());
    }
    public Completable sendIceCandidate(String to, int index, String sdpId, String sdp) {
        return Completable.fromAction(() -> doSendIceCandidate(to, index, sdpId, sdp))
                .subscribeOn(Schedulers.io());
    }
    public Completable sendReady(String to, String token) {
        return Completable.fromAction(() -> doSendReady(to, token))
                .subscribeOn(Schedulers.io());
    }
    public Completable sendSdp(String to, String sdp) {
        return Completable.fromAction(() -> doSendSdp(to, sdp))
                .subscribeOn(Schedulers.io());
    }

    synchronized public void release() {
        --refCount;
        // Other users still hold the socket, so it stays open and nothing is cancelled.
        if (isInUse()) {
            return;
        }

        // cancelReconnect also disposes an earlier close timer before a new one is started below.
        cancelReconnect();
        resetRetry();

        // Already closed, so there is nothing to schedule a close for.
        if (socket.isDisconnected()) {
            return;
        }

        // The delay lets an acquire within 30 seconds reuse the open socket; acquire cancels this
        // timer through cancelReconnect.
        closeTimer = Observable.timer(30, TimeUnit.SECONDS)
                .subscribe(this::onCloseTimeout, RemoteClient::logError);
    }

    public void scheduleReconnect() {
        // A pending timer is left alone, so several failures before it fires advance retryIndex
        // only once.
        if (reconnectTimer == null || reconnectTimer.isDisposed()) {
            // Clears a disposed timer reference, and also disposes any pending close timer.
            cancelReconnect();
            int nextDelay = nextRetryDelay();
            LoggerFacade.debugFormat(logTag, "Next reconnect attempt after %s sec", nextDelay);
            reconnectTimer = Observable.timer(nextDelay, TimeUnit.SECONDS)
                    .subscribe(this::onReconnectTick);
        }
    }

    synchronized public void acquire() {
        ++refCount;
        // Cancelling here keeps a pending close from shutting the socket this caller now needs.
        cancelReconnect();
        resetRetry();
        // connect returns early when the socket is already active or no one is logged in.
        connect();
    }

    synchronized public void disconnect() {
        cancelReconnect();
        // Active covers Connecting too; closing a socket mid-connect makes SocketConnection settle
        // that connect as Canceled.
        if (socket.isActive()) {
            socket.close()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    public Observable<ConnectionState> getStateEvents() {
        return stateSubject.hide();
    }

    public Observable<SocketMessage> getVideoInviteEvents() {
        return videoInviteSubject.hide();
    }

    private void sendPing(Long tick) {
        try {
            if (socket.isConnected()) {
                // Each ping arms a 19-second deadline that a binary frame cancels. With pings
                // every 20 seconds, a missing reply triggers it before the next ping.
                pongTimer = Observable.timer(19, TimeUnit.SECONDS).subscribe(this::onPingTimeout);
                socket.sendPing();
            }
        } catch (Exception ex) {}
    }

    private void onPingTimeout(Long tick) {
        LoggerFacade.info(logTag, "Ping response has not been received within 19 seconds, restart");
        // close() returns before the socket reports Disconnected; the restart waits for that.
        socket.getStateEvents()
                .filter(state -> state == ConnectionState.Disconnected)
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    // Reopens only if users remain; otherwise the socket stays closed.
                    if (isInUse()) restart();
                }, RemoteClient::logError);
        socket.close().subscribe();
    }

    private void dispatchEvent(SocketMessage event) {
        String name = event.getCommand();
        // Order matters: contact list and status names are checked before isChannelEvent, and only
        // non-channel events reach the invite check. An event that matches none is dropped.
        if ("contact_list_changed".equals(name)) {
            contactListSubject.onNext(event);
        } else if ("contact_status".equals(name)) {
            contactStatusSubject.onNext(event);
        } else if (event.isChannelEvent()) {
            generalSubject.onNext(event);
        } else if ("video_call_invitation".equals(name)) {
            videoInviteSubject.onNext(event);
        }
    }

    private void restart() {
        cancelReconnect();
        // A socket still connecting or connected is left as it is; only a closed one is reopened.
        if (socket.isDisconnected()) {
            connect();
        }
    }

    private void resetRetry() {
        retryIndex = -1;
    }

    private void startPingTimer() {
        // interval fires first after 20 seconds, not at once.
        pingTimer = Observable.interval(20, TimeUnit.SECONDS).subscribe(this::sendPing);
    }

    private void cancelPingTimer() {
        if (pingTimer != null) {
            pingTimer.dispose();
            pingTimer = null;
        }
    }

    private void cancelPongTimer() {
        if (pongTimer != null) {
            pongTimer.dispose();
            pongTimer = null;
        }
    }

    private void cancelReconnect() {
        // Disposes both the reconnect timer and the close timer from release, so every caller that
        // cancels a reconnect also stops a pending close.
        if (reconnectTimer != null) {
            reconnectTimer.dispose();
            reconnectTimer = null;
        }
        if (closeTimer != null) {
            closeTimer.dispose();
            closeTimer = null;
        }
    }

    private void checkConnected() {
        if (!connectivity.isConnected()) {
            throw new NotConnectedException(resources.getString(R.string.err_not_connected));
        }
    }

    private int nextRetryDelay() {
        ++retryIndex;
        // Clamped to the last slot so the index never passes the array. Example: after nine
        // attempts it stays at 8 and every further delay is 3600.
        retryIndex = Math.min(retryIndex, retryDelays.length - 1);
        return retryDelays[retryIndex];
    }

    @SuppressLint("CheckResult")
    private void connect() {
        // Returning here keeps ticks, acquires and network events from starting a second connect,
        // which SocketConnection would reject with an error.
        if (socket.isActive()) {
            return;
        }
        if (loginState.getToken().isEmpty()) {
            // Not logged in
            return;
        }
        // Failed results and errors feed back into scheduleReconnect while the client is in use,
        // which closes the retry loop.
        socket.connect(loginState.getToken())
                .subscribe(this::onConnectResult, this::onConnectError);
    }
}
