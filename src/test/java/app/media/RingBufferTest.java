/*
 * Checks the byte and short audio rings as they are used: writes, reads, skips and reads padded
 * with silence.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ShortBuffer;

import org.junit.Test;

/** The audio rings: oldest data dropped on overflow, order kept across the wrap, silence after the data. */
public class RingBufferTest {

    @Test
    public void byteRingKeepsNewestInOrderAcrossWrapAndPadsWithSilence() {
        ByteRingBuffer ring = new ByteRingBuffer(4);
        ring.writeAll(new byte[]{1, 2, 3});
        byte[] two = new byte[2];
        assertEquals(2, ring.read(two));          // read position now mid-array
        // Four slots held the unread 3. Writing 4 more makes 5 values, so the oldest one, 3, is
        // dropped.
        ring.writeAll(new byte[]{4, 5, 6, 7});    // wraps and overruns the unread 3
        assertEquals(4, ring.getAvailable());

        byte[] out = new byte[6];
        assertEquals(4, ring.read(out));
        // Only 4 values are available, so the last 2 of the 6 requested come back as silence
        // (zero) while the return value stays 4.
        assertArrayEquals(new byte[]{4, 5, 6, 7, 0, 0}, out);
        assertEquals(0, ring.getAvailable());
    }

    @Test
    public void byteRingRefusesWriteLongerThanCapacity() {
        // A write longer than the capacity is refused outright, not truncated.
        assertThrows(IllegalArgumentException.class, () -> new ByteRingBuffer(2).writeAll(new byte[3]));
    }

    @Test
    public void shortRingDropsOldestOnOverflowAndSkips() {
        ShortRingBuffer ring = new ShortRingBuffer(5);
        ring.write(new short[]{1, 2, 3, 4});
        // Seven samples fit in five slots only by dropping 1 and 2, leaving 3 to 7.
        ring.write(new short[]{5, 6, 7});          // 2 oldest samples lost
        ring.skip(1);                              // drops 3

        short[] out = new short[6];
        assertEquals(4, ring.readOrSilence(out));
        assertArrayEquals(new short[]{4, 5, 6, 7, 0, 0}, out);
    }

    @Test
    public void shortRingWritesFromBufferAdvancingItsPosition() {
        ShortRingBuffer ring = new ShortRingBuffer(4);
        ShortBuffer source = ShortBuffer.wrap(new short[]{9, 8, 7, 6, 5});
        assertEquals(3, ring.writeBufferCount(source, 3));
        assertEquals(3, source.position());
        // Five samples exceed the capacity of 4. The read below shows the ring still holds only 9,
        // 8, 7, so the refused write added nothing.
        assertThrows(IllegalArgumentException.class, () -> ring.writeBuffer(ShortBuffer.allocate(5)));

        short[] out = new short[3];
        assertEquals(3, ring.readOrSilence(out));
        assertArrayEquals(new short[]{9, 8, 7}, out);
    }
}
