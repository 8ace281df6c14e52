package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ToneGenerator;

/**
 * The app's sound player: the platform's shutter click after a snapshot, and the ring tone that
 * repeats while a video call rings or waits, from start() until stop().
 */
public class TextureBinding {
    private final MediaActionSound actionSound = new MediaActionSound();
    private ToneGenerator ringTone;

    public TextureBinding(Context context) {
        // Loaded ahead, so the first click is not late.
        actionSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public void playShutter() {
        actionSound.play(MediaActionSound.SHUTTER_CLICK);
    }

    public synchronized void start() {
        if (ringTone == null) {
            ringTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            ringTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    public synchronized void stop() {
        if (ringTone != null) {
            ringTone.stopTone();
            ringTone.release();
            ringTone = null;
        }
    }
}
