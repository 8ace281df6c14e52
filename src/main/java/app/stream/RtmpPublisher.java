/*
 * Separates the RTMP sink from the encoders. Only connect reports an outcome, as a code; the write
 * methods return nothing to their caller.
 */
package app.stream;

import java.nio.ByteBuffer;

/**
 * One RTMP publishing session. Buffers are read from index 0 up to size, whatever their position.
 * Headers are whole FLV tag bodies (see FlvTags); samples are the encoder's raw output and
 * timestamps are in milliseconds.
 */
public interface RtmpPublisher {

    /**
     * Connects and starts publishing. Returns 0 on success, -1 when the session cannot be set up,
     * -2 for a URL that cannot be parsed, -3 when the server cannot be reached or refuses the
     * connection, -4 when the stream cannot be published.
     */
    int connect(String url, String userName, String password);

    boolean isConnected();

    void writeVideoHeader(ByteBuffer tag, int size);

    void writeAudioHeader(ByteBuffer tag, int size);

    void writeVideo(ByteBuffer sample, int size, long timestamp);

    void writeAudio(ByteBuffer sample, int size, long timestamp);

    /**
     * Ends the session that connect started.
     */
    void close();
}
