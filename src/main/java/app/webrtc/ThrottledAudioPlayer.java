/*
 * An AudioPlayer that plays nothing itself: each write is paced to one call per 10 ms, and while
 * playing the bytes are copied out and passed to the registered frame callback.
 */
package app.webrtc;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class ThrottledAudioPlayer implements AudioPlayer, FrameSource {
    private FrameCallback callback;
    /**
     * Stays -1 until the first write, which anchors the 10 ms schedule at the current time.
     */
    private long nextFrameNanos = -1;
    /**
     * Volatile, so that play and stop called from another thread are seen by write.
     */
    private volatile boolean playing = false;
    /**
     * One array is reused across writes and handed to the callback each time. Its contents are
     * overwritten by the next write of the same length.
     */
    private byte[] buffer;

    @Override
    public void write(ByteBuffer audioBuffer, int lengthInBytes) {
        if (nextFrameNanos == -1) {
            nextFrameNanos = System.nanoTime();
        }

        // Paces delivery to one frame every 10 ms.
        long frameDeadline = nextFrameNanos + 10000000L;
        // Deadlines advance from the previous deadline, not from now, so late writes catch up
        // without sleeping. For example: first write at 0 ms sleeps to 10; a write at 35 ms has
        // deadline 20 and does not sleep; the next has 30 and does not sleep; then 40 sleeps 5 ms.
        long sleepDuration = frameDeadline - System.nanoTime();

        if (sleepDuration > 0) {
            try {
                // The nanosecond gap is split into the milliseconds and leftover nanoseconds that
                // Thread.sleep takes.
                Thread.sleep(sleepDuration / 1000000, (int)(sleepDuration % 1000000));
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag keeps the interrupt visible to the calling thread
                // after the sleep is cut short.
                Thread.currentThread().interrupt();
            }
        }

        nextFrameNanos = frameDeadline;

        // Pacing still applies while stopped, but the incoming buffer is left unread.
        if (!playing) { return; }

        if (buffer == null || buffer.length != lengthInBytes) {
            buffer = new byte[lengthInBytes];
        }

        // This read advances audioBuffer's position by lengthInBytes. Fewer bytes remaining throws
        // BufferUnderflowException.
        audioBuffer.get(buffer, 0, lengthInBytes);

        // The callback is read once, so the null check and the call use the same reference.
        FrameCallback current = callback;
        if (current != null) {
            current.onFrame(buffer);
        }
    }

    @Override
    public void setFrameCallback(FrameCallback delegate) {
        callback = delegate;
    }

    @Override
    public int getState() {
        // Always reports initialized, whatever play, stop or release have done.
        return AudioTrack.STATE_INITIALIZED;
    }

    @Override
    public void release() { }

    @Override
    public void play() {
        playing = true;
    }

    @Override
    public void stop() {
        playing = false;
    }

    @Override
    public int available() { return 3; }
}
