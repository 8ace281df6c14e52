/*
 * Shared base for outputs with a five-step lifecycle from Initial to Stopped. Subclasses implement
 * start and stop and move between states with setState, which notifies the single listener first
 * and then emits to observers of observeStates. Injection runs in this constructor, so
 * encoderConfig and context are already set when a subclass constructor body runs. Errors go to
 * the listener and trigger an asynchronous stop.
 */
package app.output;

import android.content.Context;
import android.content.res.Resources;

import javax.inject.Inject;

import app.di2.Injector;
import app.logging.LoggerFacade;
import app.session.EncoderConfig;

import com.bravaren.manycam.CommandType;

import io.reactivex.Observable;

import threading.ThreadPool;

import io.reactivex.subjects.BehaviorSubject;

public abstract class BaseOutput implements Output {

  public interface OutputListener {

    void onOutputStateChanged(BaseOutput output, OutputState state);

    void onOutputError(String error);

  }

  public enum OutputState {
    Initial, Starting, Running, Stopping, Stopped
  }

  @Inject
  EncoderConfig encoderConfig;

  private final OutputListener listener;

  protected Context context;

  private OutputState state;

  /**
   * BehaviorSubject replays the latest state to each new subscriber; before the first setState it
   * has nothing to replay.
   */
  private final BehaviorSubject<OutputState> stateSubject = BehaviorSubject.create();

  protected BaseOutput(OutputListener listener) {
    Injector.injectOutput(this);
    this.listener = listener;
    // Assigned directly rather than through setState, so the listener is not called during
    // construction.
    this.state = OutputState.Initial;
  }

  private void stopQuietly() {
    try {
      // Any exception from stop is logged under the subclass description and not rethrown, since
      // this runs on a pool thread.
      stop();
    } catch (Exception e) {
      LoggerFacade.error(getDescription(), e.getMessage());
    }
  }

  public abstract String getDescription();

  protected abstract void start();

  protected abstract void stop();

  @Override
  public Observable<OutputState> observeStates() {
    return stateSubject.hide();
  }

  protected void onRelease() {
    // The default release only stops; WebRtcOutput adds to it.
    stop();
  }

  public Resources getAppResources() {
    return context.getResources();
  }

  public final OutputState getState() {
    return state;
  }

  @Inject
  public void setContext(Context context) {
    this.context = context;
  }

  public boolean isRunning() {
    return state == OutputState.Running;
  }

  protected void reportError(String message) {
    listener.onOutputError(message);
    // The stop is queued on the thread pool, so reportError returns before the output has stopped.
    ThreadPool.getInstance().submitRunnable(CommandType.Helper.code, this::stopQuietly);
  }

  protected void setState(OutputState state) {
    // Repeated states are ignored, so the listener and observers see each change once.
    if (this.state == state) return;
    this.state = state;
    listener.onOutputStateChanged(this, state);
    stateSubject.onNext(this.state);
  }

  @Override
  public int getId() {
    return OutputIds.idOf(this);
  }

  @Override
  public boolean isLocal() {
    return false;
  }

}
