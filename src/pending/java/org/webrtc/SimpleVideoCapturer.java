/*
 * Acts as a WebRTC VideoCapturer that produces no frames of its own. Frames are pushed in through
 * processFrame and forwarded to the CapturerObserver given to startCapture. startCapture and
 * stopCapture only toggle a flag that callers can poll through isStopped. No capture formats or
 * SurfaceTextureHelper are offered. DUMMY_CAPTURER always reports stopped and ignores frames.
 */
package org.webrtc;

import android.content.Context;
import android.os.SystemClock;

import com.bravaren.manycam.a.a.c.e;
import com.bravaren.manycam.utils.q;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SimpleVideoCapturer implements VideoCapturer {

  public static SimpleVideoCapturer DUMMY_CAPTURER = new SimpleVideoCapturer() {
    @Override
    public boolean isStopped() {
      return true;
    }

    @Override
    public void processFrame(e frame) {

    }
  };

  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats() {
    Logging.d(TAG, "getSupportedFormats");

    return Collections.emptyList();
  }

  @Override
  public SurfaceTextureHelper getSurfaceTextureHelper() {
    Logging.d(TAG, "getSurfaceTextureHelper");

    return null;
  }

  @Override
  public void startCapture(int width, int height, int framerate,
                           Context context,
                           CapturerObserver capturerObserver) {
    Logging.d(TAG, String.format("startCapture: %dx%d:%d", width, height, framerate));

    // processFrame hands every frame to this observer, so startCapture must run before the first
    // processFrame.
    mFrameObserver = capturerObserver;
    mIsStopped = false;
  }

  @Override
  public void stopCapture() {
    Logging.d(TAG, "stopCapture");

    mIsStopped = true;
  }

  public boolean isStopped() {
    return mIsStopped;
  }

  public void processFrame(e frame) {
    // elapsedRealtime is in milliseconds, so 1500 ms becomes 1,500,000,000 ns and timestamps
    // advance only in whole-millisecond steps.
    long timestampInNs = SystemClock.elapsedRealtime();
    timestampInNs = TimeUnit.MILLISECONDS.toNanos(timestampInNs);

    q size = frame.d();
    // The two values from d() fill the observer's width and height arguments, and rotation is
    // always passed as 0.
    mFrameObserver.onByteBufferFrameCaptured(frame.f(), size.a(), size.b(), 0, timestampInNs);
  }

  @Override
  public void dispose() {
    Logging.d(TAG, "dispose");
  }

  private static final String TAG = SimpleVideoCapturer.class.getSimpleName();

  /**
   * Starts true, so a new capturer reads as stopped until startCapture runs.
   */
  private boolean mIsStopped = true;

  private CapturerObserver mFrameObserver;
}
