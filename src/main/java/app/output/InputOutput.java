/*
 * Maps call lifecycle callbacks onto the output's state, so a video call appears as an output
 * moving through Starting, Running, Stopping and Stopped. Ringing subscribes to the global app
 * state so that a Destroyed state stops the WebRTC client, and dialing disposes that subscription.
 * start only acts from the Initial state and starts the client, while stop always ends in Stopped,
 * even when the client throws.
 */
package app.output;

import com.bravaren.manycam.ActivityState;
import com.bravaren.manycam.R;

import app.call.CallListener;
import app.logging.LoggerFacade;
import app.webrtc.MediaControl;
import io.reactivex.disposables.Disposable;
import threading.ThreadPool;

public class InputOutput extends BaseOutput implements CallListener {
    private static final String TAG = "w0";
    private final MediaControl webrtcClient;
    private Disposable stateSubscription;

    InputOutput(
        final MediaControl webrtc,
        final OutputListener listener
               ) {
        super(listener);
        webrtcClient = webrtc;
    }

    /**
     * Runs on the ThreadPool scheduler; only Destroyed triggers a stop, and every other state is
     * ignored.
     */
    private void onAppStateChanged(ActivityState state) {
        if (state == ActivityState.Destroyed) {
            stop();
        }
    }

    @Override
    public String getDescription() {
        return "Video Call Output";
    }

    @Override
    public String getName() {
        return context.getString(R.string.video_call_output_name);
    }

    @Override
    public OutputType getSource() {
        return OutputType.VideoCall;
    }


    @Override
    public void onDialing() {
        // The subscription is null until the first onRinging, so dialing before any ringing only
        // changes the state.
        if (stateSubscription != null) {
            stateSubscription.dispose();
        }
        setState(OutputState.Stopping);
    }

    @Override
    public void onRinging() {
        setState(OutputState.Starting);
        stateSubscription =
            encoderConfig
                .getGlobalState()
                .observeOn(ThreadPool.getScheduler())
                .subscribe(this::onAppStateChanged);
    }

    @Override
    public void onHangUp() {
        setState(OutputState.Stopped);
    }

    @Override
    public void onConnected() {
        setState(OutputState.Running);
    }

    @Override
    public void onError(String message) {
        reportError(message);
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    protected void start() {
        // Guards against repeated starts: any state other than Initial, including Stopped, makes
        // this a no-op.
        if (getState() != OutputState.Initial) {
            return;
        }
        setState(OutputState.Starting);
        webrtcClient.start();
    }

    @Override
    protected void stop() {
        LoggerFacade.info(TAG, "Stopping Webrtc output");
        setState(OutputState.Stopping);
        // Exceptions from the client are logged, not propagated, so the state still reaches
        // Stopped below.
        try {
            webrtcClient.stop();
        } catch (Exception e) {
            LoggerFacade.warn(TAG, e);
        }
        setState(OutputState.Stopped);
    }

}
