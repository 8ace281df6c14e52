/*
 * Counts received and sent video frames between two wall-clock marks and derives the session
 * length and frame rates from them. markStart keeps only its first call, while markEnd overwrites
 * the end time on each call.
 */
package app.output;

import java.util.Locale;

public class SessionStats {
    private final String name;
    private int receivedFrames;
    private int sentFrames;
    private long startTime = -1;
    private long endTime = -1;

    public SessionStats(final String sessionName) {
        this.name = sessionName;
    }

    @Override
    protected SessionStats clone() throws CloneNotSupportedException {
        return (SessionStats) super.clone();
    }

    /**
     * Example: 300 received frames over a 10,000 ms session give 300 / 10.0 = 30.0 fps; a zero
     * duration gives infinity or NaN through float division.
     */
    public float getInputFps() {
        return receivedFrames / getDurationSeconds();
    }

    public int getReceivedFrames() {
        return receivedFrames;
    }

    public float getOutputFps() {
        return sentFrames / getDurationSeconds();
    }

    public int getSentFrames() {
        return sentFrames;
    }

    /**
     * In milliseconds, and meaningful only after both markStart and markEnd, since a mark left at
     * -1 enters the subtraction.
     */
    public long getDuration() {
        return endTime - startTime;
    }

    public float getDurationSeconds() {
        return (getDuration()) / 1000.0f;
    }

    public void countReceivedFrame() {
        receivedFrames++;
    }

    public void countSentFrame() {
        sentFrames++;
    }

    public void markStart() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
    }

    public void markEnd() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return String.format(
            Locale.US,
            "%s: \n" +
                "session duration:          %.1f sec\n" +
                "received raw video frames: %d\n" +
                "sent video frames:         %d\n" +
                "fps (in/out):              %.1f/%.1f",
            name,
            getDurationSeconds(),
            getReceivedFrames(),
            getSentFrames(),
            getInputFps(),
            getOutputFps()
                            );
    }
}
