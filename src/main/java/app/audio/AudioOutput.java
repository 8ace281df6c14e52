package app.audio;

import io.reactivex.Observable;

/**
 * The microphone as the user controls it: mute toggling, whether it records, and its gain.
 */
public interface AudioOutput {
    /** Asks for the microphone when it is not available, otherwise toggles between mute and full gain. */
    void toggleMute();

    Observable<Boolean> getRecordingStatus();

    /** Gain from 0 (muted) to 1. */
    Observable<Float> getMicStatus();
}
