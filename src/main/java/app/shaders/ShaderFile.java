/*
 * Reads a binary shader file laid out as a little-endian version number, then three little-endian
 * section lengths, then the three sections in order into primaryData, secondaryData and extraData.
 * Only version 1 is accepted. Negative lengths, or a total larger than the bytes reported
 * available, are rejected as format errors. The constructor opens the file, and readSections
 * closes the stream after a successful read and also when a check fails.
 */
package app.shaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class ShaderFile {
    public byte[] primaryData;
    public byte[] secondaryData;
    public byte[] extraData;

    public ShaderFile(String path) throws IOException {
        if (path == null) throw new IOException("Path is null");

        File temp = new File(path);

        if (!temp.exists()) throw new IOException("File don't exist");

        readSections(new FileInputStream(temp));
    }

    // little-endian 32-bit integer
    private static int readInt(InputStream is) throws IOException {
        // At end of stream read returns -1, whose set bits fill the result, so a truncated value
        // yields -1 and later fails the version or length check; the bytes 01 00 00 00 give 1.
        int ret = 0;
        ret |= is.read();
        ret |= is.read() << 8;
        ret |= is.read() << 16;
        ret |= is.read() << 24;

        return ret;
    }

    private void readSections(InputStream is) throws IOException {
        Header h = new Header(is);
        // version support
        try {
            if (h.version != 1) throw new IOException("Version not supported");

            int sectionA = readInt(is);
            int sectionB = readInt(is);
            int sectionC = readInt(is);

            // The sum is widened to long so that three large lengths cannot overflow past the
            // check; lengths 10, 20 and 0 need at least 30 remaining bytes.
            if (sectionA < 0 || sectionB < 0 || sectionC < 0
                    || (long) sectionA + sectionB + sectionC > is.available())
                throw new IOException("Error format file");

            this.primaryData = new byte[sectionA];

            // A single read must fill the whole array; a short read counts as a format error.
            if (is.read(this.primaryData) != sectionA)
                throw new IOException("Error format file");

            this.secondaryData = new byte[sectionB];

            if (is.read(this.secondaryData) != sectionB)
                throw new IOException("Error format file");

            this.extraData = new byte[sectionC];

            // A zero-length third section leaves extraData as an empty array, which getPreview
            // treats as having no preview.
            if (sectionC > 0) {
                if (is.read(this.extraData) != sectionC)
                    throw new IOException("Error format file");
            }
        } catch (IOException ex) {
            // Closes the stream before rethrowing so the file handle is released on failure.
            is.close();
            throw ex;

        }

        is.close();
    }

    private static class Header {
        public final int version;

        public Header(InputStream is) throws IOException {
            this.version = readInt(is);
        }
    }
}
