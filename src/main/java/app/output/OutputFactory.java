/*
 * Builds each kind of output with the single listener the factory was given, so every output
 * reports state changes and errors to the same place; OutputManager passes itself. Outputs are
 * only created here, not started.
 */
package app.output;

import app.contacts.Device;
import app.stream.StreamConfig;
import app.webrtc.MediaControl;

public class OutputFactory {

  private final BaseOutput.OutputListener listener;

  /**
   * Package-private, so factories are created only inside this package.
   */
  OutputFactory(BaseOutput.OutputListener listener) {
    this.listener = listener;
  }

  public Mp4Recorder createDefaultOutput() {
    return new Mp4Recorder(listener);
  }

  public NdiOutput createAltOutput() {
    return new NdiOutput(listener);
  }

  public RtmpOutput createOutputFor(StreamConfig streamConfig) {
    return new RtmpOutput(listener, streamConfig);
  }

  public InputOutput createInputOutput(MediaControl mediaControl) {
    return new InputOutput(mediaControl, listener);
  }

  public WebRtcOutput createWebRtcOutput(Device device, String streamName) {
    return new WebRtcOutput(device, streamName, listener);
  }

}
