/*
 * Creates outputs through OutputFactory and tracks their lifecycle as their listener. Start and
 * stop requests are queued onto the thread pool. An output enters startingOutputs, moves to
 * activeOutputs when it reports Running and back when it reports Starting. It is removed when it
 * reports Stopped or its start throws. activeSources records the source types used by either set.
 * The lock guards the three sets. Start and stop events are published to subscribers of
 * observeStarted and observeStopped.
 */
package app.output;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.call.CallListener;
import app.contacts.Device;
import app.di2.Injector;
import app.logging.LoggerFacade;
import app.media.ErrorHandler;
import app.stream.StreamConfig;
import app.webrtc.MediaControl;

import com.bravaren.manycam.CommandType;

import io.reactivex.Observable;

import preview.PreviewRenderer;

import threading.ThreadPool;

import io.reactivex.subjects.PublishSubject;

import javax.inject.Inject;

public final class OutputManager implements BaseOutput.OutputListener {

  private static final String TAG = "OutputManager";

  /**
   * Reentrant because onOutputStateChanged holds the lock while calling removeOutput, which locks
   * again.
   */
  private final Lock lock = new ReentrantLock();

  private final OutputFactory outputFactory;

  /**
   * Starts as Stopped. It becomes WaitingStreams when an output reports Starting and none is
   * running, and Running when an output then reports Running. It falls back to Stopped once
   * nothing is tracked.
   */
  private ManagerState state = ManagerState.Stopped;

  private final PublishSubject<Output> startedOutputs = PublishSubject.create();
  private final PublishSubject<Output> stoppedOutputs = PublishSubject.create();

  @Inject PreviewRenderer previewRenderer;

  @Inject ErrorHandler errorNotifier;

  private final Set<BaseOutput> activeOutputs = new HashSet<>();
  private final Set<BaseOutput> startingOutputs = new HashSet<>();
  private final Set<OutputType> activeSources = new HashSet<>();

  public OutputManager() {
    Injector.injectOutputManager(this);
    outputFactory = new OutputFactory(this);
  }

  private void postStartOutput(final BaseOutput output) {
    ThreadPool.getInstance().submitRunnable(CommandType.Helper.code, () -> doStartOutput(output));
  }

  private void setState(ManagerState state) {
    this.state = state;
  }

  /**
   * Called with the lock held. It checks both sets, so a source stays active while any of its
   * outputs is still starting or running.
   */
  private boolean usesSource(OutputType source) {
    for (BaseOutput output : startingOutputs) {
      if (output.getSource() == source) return true;
    }
    for (BaseOutput output : activeOutputs) {
      if (output.getSource() == source) return true;
    }
    return false;
  }

  /**
   * Copied under the lock so the stop loops can call onRelease. That call may report Stopped back
   * into onOutputStateChanged and remove outputs; iterating the live set at that point would throw
   * ConcurrentModificationException.
   */
  private Set<BaseOutput> snapshotOutputs() {
    lock.lock();
    try {
      Set<BaseOutput> outputs = new HashSet<>(activeOutputs.size() + startingOutputs.size());
      outputs.addAll(activeOutputs);
      outputs.addAll(startingOutputs);
      return outputs;
    } finally {
      lock.unlock();
    }
  }

  private void startOutput(BaseOutput output) {
    try {
      LoggerFacade.infoFormat(TAG, "Starting output stream: %s", output.getDescription());
      lock.lock();
      try {
        // Registered before start runs, so state callbacks fired from inside start find the output
        // already tracked.
        activeSources.add(output.getSource());
        startingOutputs.add(output);
      } finally {
        lock.unlock();
      }
      // The started event fires before start, so a subscriber can see an output that then fails
      // and is reported stopped.
      startedOutputs.onNext(output);
      output.start();
    } catch (Exception e) {
      LoggerFacade.error(TAG, e);
      output.stop();
      errorNotifier.showError(e.getLocalizedMessage());
      // If stop already reported Stopped, the output is gone and removeOutput returns early, so
      // only one stopped event is emitted.
      removeOutput(output);
    }
  }

  private void stopOutputsWithSource(OutputType source) {
    for (BaseOutput output : snapshotOutputs()) {
      if (output.getSource() == source) {
        output.onRelease();
      }
    }
  }

  private void stopOutputsWithId(int outputId) {
    for (BaseOutput output : snapshotOutputs()) {
      // Ids are hash codes, so every tracked output whose hash equals the id is released.
      if (output.getId() == outputId) {
        output.onRelease();
      }
    }
  }

  private void doStartOutput(BaseOutput output) {
    startOutput(output);
  }

  private void doStopOutputById(int outputId) {
    stopOutputsWithId(outputId);
  }

  private void doStopOutputsBySource(OutputType source) {
    stopOutputsWithSource(source);
  }

  private void removeOutput(BaseOutput output) {
    lock.lock();
    try {
      // Already-removed outputs return here, so a repeated Stopped report or a failed start after
      // one emits no second stopped event.
      if (!activeOutputs.contains(output) && !startingOutputs.contains(output)) return;
      startingOutputs.remove(output);
      activeOutputs.remove(output);
      if (!usesSource(output.getSource())) {
        activeSources.remove(output.getSource());
      }
      if (activeOutputs.isEmpty()) {
        // The refresh is requested once no output is running, even if some are still starting.
        previewRenderer.requestRefresh();
      }
    } finally {
      lock.unlock();
    }
    stoppedOutputs.onNext(output);
    LoggerFacade.infoFormat(TAG, "%s stream has been removed", output.getDescription());
    // The manager falls back to Stopped only when neither running nor starting outputs remain.
    if (hasNoOutputs()) {
      setState(ManagerState.Stopped);
    }
  }

  public enum ManagerState {
    WaitingStreams, Running, Stopped
  }

  public void startNewOutput(Device device, String streamName) {
    WebRtcOutput output = outputFactory.createWebRtcOutput(device, streamName);
    postStartOutput(output);
  }

  public void stopOutputById(int outputId) {
    ThreadPool.getInstance().submitRunnable(CommandType.Helper.code, () -> doStopOutputById(outputId));
  }

  public void stopOutputsOfSource(OutputType source) {
    ThreadPool.getInstance().submitRunnable(CommandType.Helper.code, () -> doStopOutputsBySource(source));
  }

  @Override
  public void onOutputStateChanged(BaseOutput output, BaseOutput.OutputState state) {
    lock.lock();
    try {
      switch (state) {
        case Running:
          startingOutputs.remove(output);
          activeOutputs.add(output);
          // Only WaitingStreams moves to Running. An output reporting Running while the manager is
          // Stopped, without a prior Starting report, leaves it Stopped.
          if (this.state == ManagerState.WaitingStreams) {
            setState(ManagerState.Running);
          }
          break;
        case Starting:
          activeOutputs.remove(output);
          startingOutputs.add(output);
          // Example: with two outputs running, one reconnecting keeps the manager Running; it
          // drops to WaitingStreams only when no output is running.
          if (this.state != ManagerState.WaitingStreams && activeOutputs.isEmpty()) {
            setState(ManagerState.WaitingStreams);
          }
          break;
        case Stopped:
          // removeOutput takes the reentrant lock again, and its stopped event is published while
          // this outer hold is still active.
          removeOutput(output);
          break;
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void onOutputError(String error) {
    errorNotifier.showError(error);
  }

  public Set<Output> getRunningOutputs() {
    // Returns a copy taken under the lock.
    lock.lock();
    try {
      return new HashSet<>(activeOutputs);
    } finally {
      lock.unlock();
    }
  }

  public Observable<Output> observeStarted() {
    return startedOutputs.hide();
  }

  public Observable<Output> observeStopped() {
    return stoppedOutputs.hide();
  }

  public boolean isSourceActive(OutputType sourceType) {
    lock.lock();
    try {
      return activeSources.contains(sourceType);
    } finally {
      lock.unlock();
    }
  }

  public boolean hasActiveSources() {
    lock.lock();
    try {
      return !activeSources.isEmpty();
    } finally {
      lock.unlock();
    }
  }

  public boolean hasNoOutputs() {
    return activeOutputs.isEmpty() && startingOutputs.isEmpty();
  }

  public void startDefaultOutput() {
    postStartOutput(outputFactory.createDefaultOutput());
  }

  public void startAltOutput() {
    postStartOutput(outputFactory.createAltOutput());
  }

  public void startOutputFor(StreamConfig streamConfig) {
    postStartOutput(outputFactory.createOutputFor(streamConfig));
  }

  public CallListener startInputOutput(MediaControl handler) {
    InputOutput output = outputFactory.createInputOutput(handler);
    postStartOutput(output);
    // The InputOutput is returned as a CallListener immediately, while its start is still queued
    // on the thread pool.
    return output;
  }

}
