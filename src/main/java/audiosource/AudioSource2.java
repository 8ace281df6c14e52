/*
 * The mixer either polls or drops a frame on every tick, so a source advances on each tick whether
 * it is heard or not.
 */
package audiosource;

import app.audio.AudioFrame;

/**
 * A source with audio: the mixer polls one frame per tick of the audio thread, or drops it when
 * the source is not heard.
 */
public interface AudioSource2 {
    /** The next frame, or null when none is ready. */
    AudioFrame pollFrame();

    /** Discards the frame of this tick so the source's audio keeps pace. */
    void dropFrame();

    /** A muted source is not read; none is muted unless it says so. */
    default boolean isMuted() {
        // False unless overridden, so only an override makes the mixer skip reading the source.
        return false;
    }
}
