/*
 * Accumulates timings and counters for a render session using System.nanoTime. Passes count every
 * render attempt, frames count every emitted output, and renderTime sums the nanoseconds between
 * each startFrame and endFrame. startTime is set only by the first startFrame after a reset, and
 * endTime only by markEnd. Duration and both fps values therefore depend on markEnd having been
 * called since the last reset.
 */
package app.gl;

import java.util.Locale;

public class RenderStats {

    private long startTime = -1;
    private long endTime = -1;
    private long frameStart = -1;

    private int frameCount = 0;
    private int passCount = 0;

    private long lastTime = -1;

    private long renderTime = 0;

    public float getAverageFrameMs() {
        if (this.frameCount == 0) {
            return 0;
        }
        // Total nanoseconds divided by the frame count, then by 1e6 to give milliseconds; for
        // example, 30,000,000 ns over 10 frames gives 3.0 ms.
        return (float) this.renderTime / this.frameCount / 1000000F;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public float getInputFps() {
        // Float division, so a zero duration gives Infinity, or NaN when the count is also 0,
        // instead of throwing.
        return this.passCount / getDuration();
    }

    public float getOutputFps() {
        return this.frameCount / getDuration();
    }

    public float getDuration() {
        // Converts nanoseconds to seconds; for example, a span of 2,500,000,000 ns gives 2.5.
        return (float) (this.endTime - this.startTime) / 1000000000;
    }

    public void recordPass() {
        this.passCount++;
    }

    public void endFrame() {
        long currentTime = System.nanoTime();
        this.renderTime += currentTime - this.frameStart;
        this.lastTime = currentTime;
    }

    public void startFrame() {
        long currentTime = this.frameStart = System.nanoTime();
        this.lastTime = currentTime;
        if (this.startTime == -1) {
            this.startTime = currentTime;
        }
    }

    public void recordFrame() {
        this.frameCount++;
    }

    public void markEnd() {
        this.endTime = System.nanoTime();
    }

    public void reset() {
        this.startTime = this.endTime = this.frameStart = this.lastTime = -1;
        this.renderTime = 0;
        this.frameCount = 0;
        this.passCount = 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "Memory renderer statistics: \n" +
                        "session duration:          %.1f sec\n" +
                        "average per frame:         %.4f ms\n" +
                        "frames rendered:           %d\n" +
                        "fps (in/out):              %.1f/%.1f",
                getDuration(), getAverageFrameMs(), getFrameCount(), getInputFps(), getOutputFps());
    }
}
