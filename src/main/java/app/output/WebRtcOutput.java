/*
 * Output that sends the stream to a remote device over a RemoteConnection. The connection's
 * callbacks drive the lifecycle, and once connected its flag, session updates and session info are
 * forwarded to this output's subjects. Connection errors stop it through reportError. stop tears
 * down the connection and ends in Stopped; it also runs when the app's global state reports
 * Destroyed. The StreamControl image requests only work while a connection exists.
 */
package app.output;

import com.bravaren.manycam.ActivityState;
import com.bravaren.manycam.R;

import app.contacts.Device;
import app.logging.LoggerFacade;
import app.session.AnalyticsEvents;
import app.webrtc.CallStatsLogger;
import app.webrtc.ConnectionCallbacks;
import app.webrtc.FrameObserver;
import app.webrtc.RemoteConnection;

import io.reactivex.Observable;
import io.reactivex.Completable;

import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

import threading.ThreadPool;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class WebRtcOutput extends BaseOutput implements StreamControl {

  private static final String TAG = "b1";

  private final Device device;

  private final String name;

  private RemoteConnection rtcStream;

  /**
   * The flag and info subjects replay their latest value to late subscribers. Events use a
   * PublishSubject, so past events are not replayed.
   */
  private final BehaviorSubject<Boolean> flagSubject = BehaviorSubject.create();

  private final BehaviorSubject<JSONObject> infoSubject = BehaviorSubject.create();

  private final PublishSubject<JSONObject> eventSubject = PublishSubject.create();

  private Disposable connectedSubscription;
  private Disposable sessionUpdatesSubscription;
  private Disposable sessionInfoSubscription;

  private final Disposable appStateSubscription;

  WebRtcOutput(Device device, String streamName, OutputListener listener) {
    super(listener);
    this.device = device;
    this.name = streamName;
    // encoderConfig is already injected by the BaseOutput constructor here. The subscription lasts
    // until stop disposes it.
    appStateSubscription = encoderConfig.getGlobalState()
        .observeOn(ThreadPool.getScheduler())
        .subscribe(this::onAppState);
  }

  private void onAppState(ActivityState state) {
    if (state == ActivityState.Destroyed) {
      // Runs on the ThreadPool scheduler, not on the thread that created the output.
      stop();
    }
  }

  @Override
  public Observable<JSONObject> observeEvents() {
    return eventSubject.hide();
  }

  @Override
  public String getSourceName() {
    return device.getName();
  }

  @Override
  public Completable requestImage(int width) {
    // Before start or after stop, the request fails through an error Completable instead of
    // throwing.
    if (rtcStream == null) {
      return Completable.error(new Exception("Output stream is not ready"));
    }
    return rtcStream.getStreamInfo(width);
  }

  @Override
  public Completable requestImageScaled(int width, int height, int fps) {
    if (rtcStream == null) {
      return Completable.error(new Exception("Output stream is not ready"));
    }
    return rtcStream.getStreamInfoWithParams(width, height, fps);
  }

  @Override
  public Observable<JSONObject> observeInfo() {
    return infoSubject.hide();
  }

  @Override
  public Observable<Boolean> observeFlag() {
    return flagSubject.hide();
  }

  @Override
  public boolean isLocal() {
    return true;
  }

  @Override
  public String getName() {
    // Localized display name from app resources, unlike getDescription, which is a fixed log
    // label.
    return context.getString(R.string.p2p_output_name);
  }

  @Override
  public OutputType getSource() {
    // Reported as LiveStream, so stopOutputsOfSource(LiveStream) on OutputManager releases this
    // output.
    return OutputType.LiveStream;
  }

  @Override
  public String getDescription() {
    return "P2P Output";
  }

  @Override
  protected void onRelease() {
    // Release stops first and then logs a user hangup. A stop caused by an error or by app
    // destruction logs none.
    super.onRelease();
    CallStatsLogger.logUserHangup();
  }

  /**
   * Callback states map as shown: onConnecting sets Starting, onDisconnecting sets Stopping,
   * onRetry sets Stopped.
   */
  private final ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks() {

    @Override
    public void onConnecting() {
      // Reconnecting disposes the previous connection's subscriptions so onConnected can subscribe
      // again without duplicate forwarding. The flag is reset to false only if a connected
      // subscription existed.
      if (sessionUpdatesSubscription != null) {
        sessionUpdatesSubscription.dispose();
      }
      if (connectedSubscription != null) {
        connectedSubscription.dispose();
        flagSubject.onNext(false);
      }
      if (sessionInfoSubscription != null) {
        sessionInfoSubscription.dispose();
      }
      setState(OutputState.Starting);
    }

    @Override
    public void onDisconnecting() {
      setState(OutputState.Stopping);
    }

    @Override
    public void onRetry() {
      // Reporting Stopped makes the manager drop this output from its sets.
      setState(OutputState.Stopped);
    }

    @Override
    public void onConnected() {
      connectedSubscription = rtcStream.observeConnected()
          .subscribe(flagSubject::onNext);
      sessionUpdatesSubscription = rtcStream.observeSessionUpdates()
          .subscribe(infoSubject::onNext);
      sessionInfoSubscription = rtcStream.observeSessionInfo()
          .subscribe(eventSubject::onNext);
      // Running moves this output into the manager's active set and can switch the manager to
      // Running.
      setState(OutputState.Running);
    }

    @Override
    public void onMessage(String message) {}

    @Override
    public void onReset() {}

    @Override
    public void onError(String errorMessage) {
      reportError(errorMessage);
    }

  };

  @Override
  public void start() {
    LoggerFacade.info(TAG, "Starting Webrtc output");
    // Only a start from Initial proceeds; any later call, including one after stop, returns
    // without connecting.
    if (getState() != OutputState.Initial) return;
    setState(OutputState.Starting);

    // The connection reports through connectionCallbacks; no frames are observed.
    rtcStream = new RemoteConnection(device, name, false, connectionCallbacks, FrameObserver.NO_OP, null);
    rtcStream.start();
    AnalyticsEvents.reportRemoteDevice(device.getType());
  }

  @Override
  public void stop() {
    LoggerFacade.info(TAG, "Stopping Webrtc output");
    // Stopping and then Stopped are emitted even when no connection exists; setState ignores
    // repeats.
    setState(OutputState.Stopping);

    // Disposed on every stop, so app destruction triggers at most one stop per output.
    appStateSubscription.dispose();
    try {
      if (rtcStream != null) {
        rtcStream.stop();
        rtcStream = null;
      }
    } catch (Exception e) {
      // A failing rtcStream.stop is only logged, and rtcStream then stays non-null. The output
      // still reaches Stopped.
      LoggerFacade.warn(TAG, e);
    }
    setState(OutputState.Stopped);
  }

}
