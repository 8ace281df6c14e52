/*
 * Callbacks for stream start, ready and stop, per-track failures, and encoded video or audio
 * buffers with size and pts.
 */
package media;

public interface MediaDataListener {

  void onStart();

  void onFailure(int trackIndex, String errorMessage);

  void onReady();

  void onStop();

  void onEncodedVideo(byte[] buffer, int size, long pts, int header);

  void onEncodedAudio(byte[] buffer, int size, long pts, int header);
}
