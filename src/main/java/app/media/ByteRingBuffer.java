/*
 * A fixed-size byte ring buffer for streaming audio. Writers append and, when the buffer is full,
 * overwrite the oldest bytes. Readers always get a completely filled array, padded with silence
 * once the stored data runs out. The state is a read position plus a count of stored bytes, and
 * the write position is derived from those two. Every read and write runs under one reentrant
 * lock.
 */
package app.media;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ByteRingBuffer {
    private volatile int capacity;
    private volatile int readPos;
    private volatile int available;
    private byte[] buffer;
    private final Lock lock = new ReentrantLock();
    private static final byte[] SILENCE = new byte[441];

    public ByteRingBuffer(int capacity) {
        super();
        if (capacity <= 0)
            throw new IllegalArgumentException();

        this.capacity = capacity;
        buffer = new byte[this.capacity];
    }

    /**
     * Wraps with a single subtraction, which holds because callers only pass indexes below twice
     * the capacity.
     */
    private int wrapIndex(int index) {
        return index >= capacity ? index - capacity : index;
    }

    // fills dst from offset up to (not including) end with silence
    private static void fillSilence(byte[] dst, int offset, int end) {
        while (offset + SILENCE.length <= end) {
            System.arraycopy(SILENCE, 0, dst, offset, SILENCE.length);
            offset += SILENCE.length;
        }
        if (offset < end) {
            System.arraycopy(SILENCE, 0, dst, offset, end - offset);
        }
    }

    /**
     * Copies in up to two passes: first up to the end of the array, then from index 0. With
     * capacity 10, readPos 8, available 5 and amount 4, it takes 2 bytes, readPos wraps to 0, and
     * then it takes 2 more.
     */
    private int readInternal(byte[] dst, int dstOffset, int amount) {
        if (amount < 0)
            throw new IllegalArgumentException();
        lock.lock();
        try {
            int linear = Math.min(amount, Math.min(available, capacity - readPos));
            copyOut(dst, dstOffset, linear);

            int wrap = Math.min(amount - linear, available);
            copyOut(dst, dstOffset + linear, wrap);

            return linear + wrap;
        } finally {
            lock.unlock();
        }
    }

    private void copyOut(byte[] dst, int dstOffset, int amount) {
        if (amount == 0)
            return;
        if (amount < 0)
            throw new AssertionError();
        System.arraycopy(buffer, readPos, dst, dstOffset, amount);
        readPos = wrapIndex(readPos + amount);
        available -= amount;
    }

    public int getAvailable() {
        return available;
    }

    /**
     * Returns the real byte count; the rest of dst is zero-filled, so the caller always gets
     * dst.length bytes to play.
     */
    public int read(byte[] dst) {
        int read;
        lock.lock();
        try {
            int toFill = dst.length;
            read = readInternal(dst, 0, dst.length);
            if (read < toFill) {
                fillSilence(dst, read, dst.length);
            }
            return read;
        } finally {
            lock.unlock();
        }
    }

    public int writeAll(byte[] src) {
        return write(src, 0, src.length);
    }

    public int write(byte[] src, int srcOffset, int amount) {
        lock.lock();
        try {
            if (amount < 0 || amount > capacity)
                throw new IllegalArgumentException();

            // Restarting at 0 when the buffer is empty keeps the next write in one linear piece
            // where possible.
            if (available == 0)
                readPos = 0;

            int writePos = readPos + available;
            writePos = writePos >= capacity ? writePos - capacity : writePos;

            int linear = Math.min(amount, capacity - writePos);
            System.arraycopy(src, srcOffset, buffer, writePos, linear);

            int wrap = amount - linear;
            if (wrap > 0) {
                System.arraycopy(src, srcOffset + linear, buffer, 0, wrap);
            }

            // When the buffer is full, the oldest bytes are dropped by moving readPos forward:
            // with capacity 10, readPos 2 and available 7, writing 5 gives overflow 2, readPos 4
            // and available 10.
            int overflow = available + amount - capacity;
            if (overflow > 0) {
                readPos += overflow;
                readPos = readPos >= capacity ? readPos - capacity : readPos;
            }
            available = Math.min(available + amount, capacity);

            return linear + wrap;
        } finally {
            lock.unlock();
        }
    }
}
