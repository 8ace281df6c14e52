/*
 * Declares audio recording operations: lifecycle control, state queries, format details such as
 * sample rate and channel count, and reading captured data into a buffer.
 */
package app.webrtc;

import java.nio.ByteBuffer;

public interface AudioRecorder {
    int getState();
    void startRecording();
    void stop();
    void release();

    int getFrameCount();
    int getSampleRate();

    int getRecordingState();
    int read(ByteBuffer buffer, int sizeInBytes);

    int getBufferSize();
    int getChannelCount();
}
