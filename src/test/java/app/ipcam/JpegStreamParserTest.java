/*
 * Checks that the JPEG stream parser pulls whole frames out of a multipart byte stream, one
 * callback per frame, however the bytes are chunked. Each test builds two parts, each with its own
 * headers and trailing CRLF, and feeds them to one parser. The parser's callback copies every
 * frame into a shared list, which the tests compare byte for byte with the JPEGs that went in.
 * Marker-like bytes inside the data must not end a frame early.
 */
package app.ipcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JpegStreamParserTest {
    /** SOI, data with a stuffed 0xFF 0x00 and a restart marker, EOI. */
    private static final byte[] FRAME_A = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0x01, 0xFF, 0x00, 0x02, 0xFF, 0xD0, 0x03, 0xFF, 0xD9);
    /**
     * SOI, a data byte, then a 0xFF directly before a stuffed 0xFF 0x00, then EOI, so only the
     * final 0xFF 0xD9 may end the frame.
     */
    private static final byte[] FRAME_B = bytes(0xFF, 0xD8, 0x07, 0xFF, 0xFF, 0x00, 0x08, 0xFF, 0xD9);

    private final List<byte[]> frames = new ArrayList<>();
    /**
     * Copies exactly the reported length into a fresh array, so later changes to the buffer handed
     * to the callback cannot alter a recorded frame.
     */
    private final JpegStreamParser parser = new JpegStreamParser((frame, length) -> frames.add(Arrays.copyOf(frame, length)));

    @Test
    public void joinedFramesBetweenMultipartHeadersComeOutOneByOne() {
        byte[] stream = join(part(FRAME_A), part(FRAME_B));
        parser.feed(stream, stream.length);

        assertEquals(2, frames.size());
        assertArrayEquals(FRAME_A, frames.get(0));
        assertArrayEquals(FRAME_B, frames.get(1));
    }

    @Test
    public void framesSplitAtAnyByteComeOutWhole() {
        byte[] stream = join(part(FRAME_A), part(FRAME_B));
        // Each round splits the stream into three chunks, the middle one a single byte. For
        // example, cut 1 gives chunks of 1, 1 and length-2 bytes. Over all rounds, every byte past
        // the first has a chunk boundary on both sides, including the bytes inside markers and
        // headers.
        for (int cut = 1; cut < stream.length - 1; cut++) {
            // Only the list is reset, not the parser. The next round therefore also checks that
            // the parser is back between parts after a whole stream.
            frames.clear();
            feed(stream, 0, cut);
            feed(stream, cut, cut + 1);
            feed(stream, cut + 1, stream.length);

            assertEquals("cut at " + cut, 2, frames.size());
            assertArrayEquals("cut at " + cut, FRAME_A, frames.get(0));
            assertArrayEquals("cut at " + cut, FRAME_B, frames.get(1));
        }
    }

    private void feed(byte[] stream, int from, int to) {
        byte[] chunk = Arrays.copyOfRange(stream, from, to);
        parser.feed(chunk, chunk.length);
    }

    private static byte[] part(byte[] jpeg) {
        // Content-Length matches the JPEG exactly, and the blank CRLF line ends the headers.
        String headers = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n";
        return join(headers.getBytes(StandardCharsets.US_ASCII), jpeg, "\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * The cast keeps the low 8 bits, so 0xFF becomes the byte -1.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }
}
