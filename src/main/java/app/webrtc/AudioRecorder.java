package app.webrtc;

import java.nio.ByteBuffer;

/**
 * Audio input source reporting its format, position and buffer size.
 */
public interface AudioRecorder {
    int getState();
    void start();
    void stop();
    void release();

    int getFrameCount();
    int getSampleRate();

    int getPosition();
    int read(ByteBuffer buffer, int sizeInBytes);

    int getBufferSize();
    int getChannelCount();
}
