/*
 * Both getters may return null, so a reader checks each one every tick after calling
 * processPending.
 */
package audiosource;

import app.audio.AudioFrame;

/**
 * The audio of the sources on screen, read once per tick of the audio thread: processPending()
 * advances the sources, then the current source's frame and the frame of the source being switched
 * to can be read (null when there is none).
 */
public interface AudioSource3 {
    AudioFrame getCurrentTrack();

    AudioFrame getNextTrack();

    void processPending();
}
