/*
 * Declares audio playback operations: state query, start and stop, release, free space, and
 * writing from a buffer.
 */
package app.webrtc;

import java.nio.ByteBuffer;

public interface AudioPlayer {
    int getState();
    void play();
    void stop();
    void release();
    int available();

    void write(ByteBuffer audioData, int sizeInBytes);
}
