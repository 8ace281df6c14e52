/*
 * Runs one video call at a time with a remote user, gated by a CallState field. An incoming invite
 * or startCall creates a ChannelSession wired to connectionCallbacks, frameObserver and
 * surfaceProvider. startCall or acceptCall then resolves a VideoCallInput through cameraController
 * and registers the call with outputManager. Session callbacks forward progress to both listeners,
 * switch the video mode through appSettings, control the ring tone, and publish call events on
 * stateSubject and connection status on statusSubject. Apart from its initial value, state returns
 * to Ready only in the session's onRetry callback.
 */
package app.call;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.Surface;

import com.bravaren.manycam.CallMode;
import com.bravaren.manycam.R;

import app.media.ErrorHandler;
import app.media.TextureBinding;
import app.audio.AudioFrame;
import app.contacts.RemoteClient;
import app.contacts.SocketMessage;
import devices.CameraController;
import app.di2.Injector;
import app.logging.LoggerFacade;
import app.output.Output;
import app.output.OutputManager;
import app.session.AppSettings;
import app.session.ContextHolder;
import app.session.EncoderConfig;
import sources.VideoCallSource;
import app.webrtc.ChannelSession;
import app.webrtc.ConnectionCallbacks;
import app.webrtc.FrameObserver;
import app.webrtc.MediaControl;
import app.webrtc.SessionLogger;

import app.functional.Optional;
import app.functional.OptionalInt;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import javax.inject.Inject;

import org.json.JSONException;

public class VideoCallManager {
    /**
     * Listener returned by outputManager.startInputOutput; it is null until setupCall runs, and
     * again after teardown or an output stop.
     */
    private CallListener outputListener;
    /**
     * Source resolved in setupCall; it receives frames, size changes and call callbacks, and is
     * null outside a set-up call.
     */
    private VideoCallInput callInput;
    /**
     * Session created by receiveCall or startCall; it is kept until onRetry pauses and clears it.
     */
    private MediaControl activeCall;
    /**
     * Remote user id as a decimal string, e.g. 42 becomes "42"; it is attached to every published
     * call event.
     */
    private String remoteUserId;

    /**
     * receiveCall and startCall act only while this is Ready.
     */
    private CallState state = CallState.Ready;

    @Inject EncoderConfig appState;

    @Inject ErrorHandler notifier;

    @Inject OutputManager outputManager;

    @Inject ContextHolder contextHolder;

    @Inject Resources resources;

    @Inject AppSettings appSettings;

    @Inject RemoteClient signaling;

    @Inject TextureBinding ringTone;

    @Inject CameraController cameraController;

    /**
     * Replays the latest call event to new subscribers; empty means no event, which
     * clearStateSubject also restores.
     */
    private final BehaviorSubject<Optional<CallEvent>> stateSubject =
            BehaviorSubject.createDefault(Optional.empty());

    private final BehaviorSubject<ConnectionState> statusSubject =
            BehaviorSubject.createDefault(ConnectionState.None);

    @SuppressLint("CheckResult")
    public VideoCallManager() {
        Injector.inject(this);
        // Invites are delivered on the main thread before being handled.
        signaling.getVideoInviteEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onChannelRequest);
        // When an output stops, the input and listener references are dropped, so later callbacks
        // skip them.
        outputManager.observeStopped()
                .subscribe(this::resetCall);
    }

    private void setState(CallState state) {
        LoggerFacade.debugFormat("VideoCallManager", "New state: %s", state);
        this.state = state;
    }

    private void applyMode(CallMode mode) {
        appSettings.setVideoMode(mode);
    }

    /**
     * The cast requires cameraController to return a VideoCallInput for a VideoCallSource; any
     * other type throws ClassCastException.
     */
    private void setupCall(MediaControl call) {
        callInput = (VideoCallInput) cameraController.resolveSource(new VideoCallSource());
        outputListener = outputManager.startInputOutput(call);
    }

    private void onChannelRequest(SocketMessage message) throws JSONException {
        // Invites are dropped while the app is paused unless background calls are allowed; e.g.
        // paused with the setting off returns early.
        boolean ignored = !appSettings.isReceiveCallsInBackground() && appState.getPaused();
        if (ignored) {
            return;
        }

        // Expects data containing channel and from.user_id; a missing key throws JSONException,
        // and a non-numeric user_id throws NumberFormatException.
        String channelId = message.getData().getString("channel");
        receiveCall(Integer.parseInt(
                message.getData()
                        .getJSONObject("from")
                        .getString("user_id")),
                channelId
        );
    }

    /**
     * Clears only the two references; activeCall, state and the subjects are left unchanged.
     */
    private void resetCall(Output output) {
        callInput = null;
        outputListener = null;
    }

    private final ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks() {
        @Override
        public void onConnecting() {
            // State becomes HangingUp here, so isBusy stays true, and both listeners get
            // onDialing.
            setState(CallState.HangingUp);
            applyMode(CallMode.Standard);
            if (outputListener != null) {
                outputListener.onDialing();
            }
            if (callInput != null) {
                callInput.onDialing();
            }
        }

        @Override
        public void onDisconnecting() {
            // Forwarded to both listeners as onRinging; state is unchanged.
            if (outputListener != null) {
                outputListener.onRinging();
            }
            if (callInput != null) {
                callInput.onRinging();
            }
        }

        @Override
        public void onRetry() {
            // Full teardown: each listener gets onHangUp and is dropped, the session is paused and
            // cleared, a finished event is published, and state returns to Ready so a new call can
            // start.
            ringTone.stop();
            if (outputListener != null) {
                outputListener.onHangUp();
                outputListener = null;
            }
            if (callInput != null) {
                callInput.onHangUp();
                callInput = null;
            }
            if (activeCall != null) {
                activeCall.pause();
                activeCall = null;
            }
            stateSubject.onNext(
                    Optional.of(new CallFinishedEvent(
                            remoteUserId,
                            OptionalInt.empty(),
                            CallType.ToContact
                    ))
            );
            statusSubject.onNext(ConnectionState.None);
            // remoteUserId is read into the finished event above before it is cleared here.
            remoteUserId = null;
            applyMode(CallMode.Standard);
            setState(CallState.Ready);
        }

        @Override
        public void onReset() {
            // Only publishes Connecting; state and listeners are untouched.
            statusSubject.onNext(ConnectionState.Connecting);
        }

        @Override
        public void onMessage(String message) {
            // Stops the session before showing the message; state is not changed here.
            endCurrentCall();
            notifier.showError(message);
        }

        @Override
        public void onConnected() {
            stateSubject.onNext(
                    Optional.of(new CallInProgressEvent(
                            remoteUserId,
                            CallType.ToContact
                    ))
            );
            statusSubject.onNext(ConnectionState.None);
            // Stopping ringTone here ends the ringing started in receiveCall or startCall.
            ringTone.stop();
            // Talking makes isTalking true; the video mode switches to CallInputInLive only after
            // both listeners have been told.
            setState(CallState.Talking);
            if (outputListener != null) {
                outputListener.onConnected();
            }
            if (callInput != null) {
                callInput.onConnected();
            }
            applyMode(CallMode.CallInputInLive);
        }

        @Override
        public void onError(String errorMessage) {
            // Stops the ring tone and notifies both listeners and the user, but keeps state and
            // the session, so state stays non-Ready until onRetry.
            ringTone.stop();
            if (outputListener != null) {
                outputListener.onError(errorMessage);
            }
            if (callInput != null) {
                callInput.onError(errorMessage);
            }
            notifier.showError(errorMessage);
        }
    };

    private final FrameObserver frameObserver = new FrameObserver() {
        @Override
        public void onFrame(AudioFrame frame) {
            // Frames that arrive before setupCall or after teardown are dropped, because callInput
            // is null then.
            if (callInput != null) {
                callInput.enqueueFrame(frame);
            }
        }

        @Override
        public void onResize(int width, int height) {
            if (callInput != null) {
                callInput.onSizeChanged(width, height);
            }
        }
    };

    private final SessionLogger surfaceProvider = new SessionLogger() {
        @Override
        public Surface getSurface() {
            // No null check here, so callInput must already be set, by setupCall, whenever the
            // session asks for a surface.
            return callInput.getSurface();
        }
    };

    public void receiveCall(int userId, String channelId) {
        // In any other state the request is ignored silently, whereas startCall shows an error.
        if (state == CallState.Ready) {
            setState(CallState.IncomingCallRequested);
            remoteUserId = Integer.toString(userId);
            // Unlike startCall, this passes false and skips setupCall; acceptCall does that later.
            activeCall = new ChannelSession(false, userId, channelId, connectionCallbacks, frameObserver, surfaceProvider);
            stateSubject.onNext(Optional.of(new IncomingCallInitiatedEvent(remoteUserId, channelId, CallType.ToContact)));
            statusSubject.onNext(ConnectionState.Waiting);
            ringTone.start();
        }
    }

    /**
     * Stops the session if one exists, as endCurrentCall does; it does not change state itself.
     */
    public void disconnect() {
        if (activeCall != null) {
            activeCall.stop();
        }
    }

    public void startCall(int userId, String channelId) {
        if (state == CallState.Ready) {
            // Outgoing calls set up input and output at once, and the ring tone runs until
            // onConnected, onError or onRetry stops it.
            setState(CallState.OutgoingCallConnecting);
            remoteUserId = Integer.toString(userId);
            stateSubject.onNext(Optional.of(new OutgoingCallInitiatedEvent(remoteUserId, CallType.ToContact)));
            statusSubject.onNext(ConnectionState.Waiting);
            activeCall = new ChannelSession(true, userId, channelId, connectionCallbacks, frameObserver, surfaceProvider);
            setupCall(activeCall);
            ringTone.start();
        } else {
            // Shown whenever a call is in any state other than Ready.
            notifier.showError(R.string.msg_stop_other_outputs);
        }
    }

    public void switchMode() {
        CallMode mode = appSettings.getVideoMode();
        // Standard and CallOutputInLive both go to CallInputInLive, and CallInputInLive goes to
        // CallOutputInLive.
        switch (mode) {
            case Standard:
            case CallOutputInLive:
                applyMode(CallMode.CallInputInLive);
                break;
            case CallInputInLive:
                applyMode(CallMode.CallOutputInLive);
                break;
        }
    }
    public boolean isIncomingRequested() {
        return state == CallState.IncomingCallRequested;
    }

    /**
     * isBusy and isActive give the same answer: true in every state except Ready.
     */
    public boolean isBusy() {
        return state != CallState.Ready;
    }

    public Observable<Optional<CallEvent>> stateStream() {
        // hide() exposes the subject only as an Observable, so callers cannot push values into it.
        return stateSubject.hide();
    }

    public Observable<ConnectionState> statusStream() {
        return statusSubject.hide();
    }

    public void endCurrentCall() {
        if (activeCall != null) {
            activeCall.stop();
        }
    }

    public boolean isActive() {
        return state != CallState.Ready;
    }

    public boolean isTalking() {
        return state == CallState.Talking;
    }

    public boolean isCallWith(String userId) {
        // Compares the session's getStatus() value with userId; returns false when there is no
        // session.
        return activeCall != null && activeCall.getStatus().equals(userId);
    }

    public void clearStateSubject() {
        stateSubject.onNext(Optional.empty());
    }

    /**
     * Has effect only on a pending incoming call; sets up input and output, then stops the ring
     * tone.
     */
    public void acceptCall() {
        // Status goes to Connecting before setupCall; state then becomes IncomingCallAccepted, and
        // only onConnected later sets Talking.
        if (state == CallState.IncomingCallRequested) {
            statusSubject.onNext(ConnectionState.Connecting);
            setupCall(activeCall);
            ringTone.stop();
            setState(CallState.IncomingCallAccepted);
        }
    }
}
