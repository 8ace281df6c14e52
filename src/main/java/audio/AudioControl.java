/*
 * Emits PCM blocks paired with their tick. Each block holds 441 samples at 2 bytes each, which is
 * 882 bytes.
 */
package audio;

import android.util.Pair;

import io.reactivex.Observable;

/**
 * The mixed audio the outputs encode: one 10 ms block of 16-bit mono PCM at 44100 Hz (882 bytes)
 * with the System.nanoTime tick it was produced on.
 */
public interface AudioControl {
    Observable<Pair<byte[], Long>> getAudioOutput();
}
