/*
 * A DataInputStream that can read an exact number of bytes in one call.
 */
package app.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FullDataInputStream extends DataInputStream {

    public FullDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * Loops because read may return fewer bytes than asked. Reaching the end of the stream first
     * throws IOException, and an amount of 0 returns an empty array.
     */
    public final byte[] readExactly(int amount) throws IOException {
        byte[] data = new byte[amount];

        int read = 0;
        int offset = 0;
        while (offset < amount) {
            read = read(data, offset, amount - offset);
            if (read == -1)
                throw new IOException();
            offset += read;
        }

        return data;
    }
}
