package app.audio;

import android.media.AudioFormat;

/**
 * One block of 16-bit PCM: interleaved samples of the given channel count at the given rate.
 * Sources hand out a 10 ms block per tick of the audio thread (see toSampleCount).
 */
public class AudioFrame {
    /** 10 ms of silence at 44100 Hz mono, for a source that has nothing to give. */
    public static final AudioFrame silence = new AudioFrame(new short[toSampleCount(44100, 1)], 44100, 1);

    private final short[] samples;
    private final int sampleRate;
    private final int channels;

    public AudioFrame(short[] samples, int sampleRate, int channels) {
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /** The capture time is taken but not kept: nothing reads it. */
    public AudioFrame(short[] samples, int sampleRate, int channels, long timestampNs) {
        this(samples, sampleRate, channels);
    }

    /** Interleaved samples in 10 ms at this rate and channel count, e.g. 441 for 44100 Hz mono. */
    public static int toSampleCount(int sampleRate, int channels) {
        return sampleRate / 100 * channels;
    }

    public short[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Samples per channel. */
    public int getFrameCount() {
        return samples.length / channels;
    }

    /** The channels of frame i averaged into one sample. */
    public short getMixedSample(int i) {
        int sum = 0;
        int base = i * channels;
        for (int c = 0; c < channels; c++) {
            sum += samples[base + c];
        }
        return (short) (sum / channels);
    }

    /** The AudioFormat output channel mask for playing this frame. */
    public int getChannelMask() {
        return channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }
}
