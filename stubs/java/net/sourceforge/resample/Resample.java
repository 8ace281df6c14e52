// Stand-in for net.sourceforge.resample.Resample, the JNI binding over libresample (not served for
// this build). Same obfuscated static members the app calls, each taking a slot index so two
// streams can be converted side by side:
//   a(slot)                                   close / reset the slot
//   b(slot, inRate, outRate, bufSize, chans)  initialise the slot
//   c(slot, in, out, channel, last)           convert one buffer, returns the samples written
// Pure Java, linear interpolation between neighbouring input samples. The fractional read
// position and the last input sample carry over from one buffer to the next, so a steady stream
// is converted without gaps or clicks at the buffer edges.
package net.sourceforge.resample;

import java.util.HashMap;
import java.util.Map;

public final class Resample {
    private static final Map<Integer, State> slots = new HashMap<>();

    private static final class State {
        final double step;      // input samples advanced per output sample
        final int channels;     // interleaved channels in the input buffers
        double position;        // read position in the current input buffer; -1..0 reads the carried sample
        short previous;         // last sample of the previous input buffer

        State(int inRate, int outRate, int channels) {
            this.step = (double) inRate / (double) outRate;
            this.channels = Math.max(1, channels);
        }
    }

    private Resample() {
    }

    /** Closes the slot; it has to be initialised again before the next conversion. */
    public static synchronized void a(int slot) {
        slots.remove(slot);
    }

    /** Initialises the slot to convert from inRate to outRate. bufferSize is the usual input length. */
    public static synchronized void b(int slot, int inRate, int outRate, int bufferSize, int channels) {
        if (inRate <= 0 || outRate <= 0) {
            throw new IllegalArgumentException("bad sample rates " + inRate + " -> " + outRate);
        }
        slots.put(slot, new State(inRate, outRate, channels));
    }

    /**
     * Converts one input buffer (the given channel of interleaved samples) into out.
     * Returns how many samples were written; 0 when the slot is not initialised.
     */
    public static synchronized int c(int slot, short[] in, short[] out, int channel, boolean last) {
        State state = slots.get(slot);
        if (state == null || in == null || out == null) {
            return 0;
        }
        int frames = in.length / state.channels;
        if (frames == 0) {
            return 0;
        }
        int written = 0;
        double pos = state.position;
        while (pos <= frames - 1 && written < out.length) {
            int index = (int) Math.floor(pos);
            double frac = pos - index;
            int s0 = index < 0 ? state.previous : in[index * state.channels + channel];
            int s1 = index + 1 < frames ? in[(index + 1) * state.channels + channel] : s0;
            out[written++] = (short) Math.round(s0 + (s1 - s0) * frac);
            pos += state.step;
        }
        // What is left of this buffer when out is full is skipped; the position stays within one
        // sample of the carried one.
        state.position = Math.max(pos - frames, -1.0);
        state.previous = in[(frames - 1) * state.channels + channel];
        if (last) {
            state.position = 0;
            state.previous = 0;
        }
        return written;
    }
}
