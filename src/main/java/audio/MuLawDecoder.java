/*
 * Turns 8-bit codes into 16-bit little-endian PCM through a 256-entry table that the static
 * initializer builds once.
 */
package audio;

public class MuLawDecoder {

    private static byte[] expandTable = new byte[8192];
    private static short[] pcmTable = new short[256];

    // Builds the expansion table and the 8-bit code to 16-bit PCM lookup table.
    static {
        int i = 1;
        int offset = 0;
        while (i <= 128) {
            int j = (i << 4) - 16;
            for (int k = 0; k < 16; k++) {
                int code = (k + offset) ^ 0x7F;
                byte bval = (byte) code;
                byte mirrored = (byte) (code + 128);
                int end = j + i;
                for (; j < end; j++) {
                    expandTable[j] = bval;
                    expandTable[8191 - j] = mirrored;
                }
            }
            i <<= 1;
            offset += 16;
        }

        // Example with exponent 7 and k 15: dat = ((31<<7)-16)<<3 = 31616 and idx = 127^0x7F = 0,
        // so pcmTable[0] = 31616 and pcmTable[128] = -31616. The upper half always holds the
        // negation of the lower half.
        for (int exponent = 0; exponent < 8; exponent++) {
            int sign = exponent * 16;
            for (int k = 0; k < 16; k++, sign++) {
                int dat = (((k + 16) << exponent) - 16) << 3;
                int idx = sign ^ 0x7F;
                pcmTable[idx] = (short) dat;
                pcmTable[idx + 128] = (short) (65536 - dat);
            }
        }
    }

    // Writes each decoded sample as little-endian 16-bit PCM.
    public int decode(byte[] in, byte[] out, int length, int resLength) {
        int shortIdx = 0;
        for (int i= resLength; i<length; i++) {
            // & 0xFF maps negative bytes to 128..255, which selects the upper half of the table.
            short decoded = pcmTable[in[i] & 0xFF];
            out[shortIdx] = (byte) (decoded & 0x000000FF);
            out[shortIdx+1] = (byte) ((decoded & 0x0000FF00) >> 8);
            shortIdx+=2;
        }

        // Example: length 10 and resLength 4 turn in[4..9] into out[0..11] and return 12. A
        // resLength greater than length writes nothing and returns a negative count.
        return (length-resLength)* 2;
    }

}
