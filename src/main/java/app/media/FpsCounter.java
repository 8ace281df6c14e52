/*
 * Counts frames in windows of roughly one second and exposes the last window's count through
 * toString. It can optionally log that count, at most once a minute.
 */
package app.media;

import app.logging.LoggerFacade;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class FpsCounter {
    private long windowStart = System.currentTimeMillis();
    private int frames;
    private int fps = 0;

    private long lastLogMillis;
    private final boolean logEnabled;
    private final String tag;

    public FpsCounter(String tag, boolean logEnabled) {
        this.tag = tag;
        this.logEnabled = logEnabled;
        this.lastLogMillis = windowStart;
    }

    @SuppressWarnings("unused")
    public final void tick()
    {
        final long now = System.currentTimeMillis();
        // The tick that closes a window starts the next one but is not itself counted, so the
        // published value is the number of frames ticked in between.
        if (now - windowStart > 1000)
        {
            windowStart = now;
            fps = frames;
            frames = 0;

            if (logEnabled && now - lastLogMillis > 60*1000) {
                LoggerFacade.infoFormat(tag, "FPS: %d", fps);
                lastLogMillis = now;
            }
        }
        else
            this.frames++;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,"Fps: %d", fps);
    }
}
