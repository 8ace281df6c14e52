/*
 * Fixed-capacity circular buffer of 16-bit samples, with every public operation run under one
 * reentrant lock. readIndex marks the oldest unread sample and available counts the unread ones;
 * the write position is derived as readIndex + available, wrapped once. Writes copy in at most two
 * pieces around the array end, and when free room runs out they advance readIndex so the oldest
 * unread samples are overwritten. readOrSilence pads any shortfall with zeros so the caller's
 * block is always filled.
 */
package app.media;

import java.nio.ShortBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ShortRingBuffer {
    /**
     * Reentrant, so readOrSilence can hold it while read locks it again.
     */
    private final Lock lock = new ReentrantLock();
    private volatile int available;
    private short[] buffer;
    private volatile int capacity;
    private volatile int readIndex;
    private static final short[] silence = new short[441];

    /**
     * Folds an index below 2 × capacity into [0, capacity) with one subtraction, e.g. capacity 441
     * and index 500 give 59.
     */
    private int wrap(int index) {
        int cap = this.capacity;
        return index >= cap ? index - cap : index;
    }

    // Zeroes target[from, to) in chunks of the silence block.
    private static void fillSilence(short[] target, int from, int to) {
        short[] source;
        while (true) {
            source = silence;
            // For from 0 and to 1000 this copies two full chunks up to 882, then the last 118
            // samples.
            if (to - from < source.length) {
                break;
            }
            System.arraycopy(source, 0, target, from, source.length);
            from += source.length;
        }
        if (from < to) {
            System.arraycopy(source, 0, target, from, to - from);
        }
    }

    public ShortRingBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        this.buffer = new short[this.capacity];
    }

    /**
     * Copies up to the array end first, then the wrapped part from index 0. With capacity 10,
     * readIndex 8, available 5 and count 4: firstPart = min(4, 5, 2) = 2, readIndex wraps to 0,
     * then secondPart = min(2, 3) = 2, so the method returns 4.
     */
    private int read(short[] target, int offset, int count) {
        if (count < 0) {
            throw new IllegalArgumentException();
        }
        int firstPart;
        int secondPart;
        this.lock.lock();
        try {
            firstPart = Math.min(count, Math.min(this.available, this.capacity - this.readIndex));
            copyOut(target, offset, firstPart);
            secondPart = Math.min(count - firstPart, this.available);
            copyOut(target, offset + firstPart, secondPart);
            return firstPart + secondPart;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Callers must hold the lock and keep count within the unread run that ends at the array end.
     */
    private void copyOut(short[] target, int offset, int count) {
        if (count == 0) {
            return;
        }
        if (count < 0) {
            throw new AssertionError();
        }
        System.arraycopy(this.buffer, this.readIndex, target, offset, count);
        this.readIndex = wrap(this.readIndex + count);
        this.available -= count;
    }

    public void clear() {
        this.lock.lock();
        try {
            // Old samples stay in the array but cannot be read once available is 0.
            this.readIndex = 0;
            this.available = 0;
        } finally {
            this.lock.unlock();
        }
    }

    public void skip(int count) {
        if (count < 0) {
            throw new IllegalArgumentException();
        }
        this.lock.lock();
        try {
            int skipped = Math.min(count, this.available);
            this.readIndex = wrap(this.readIndex + skipped);
            this.available -= skipped;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Returns the count of real samples, not target.length. The lock spans both the read and the
     * padding, so no write can land between them.
     */
    public int readOrSilence(short[] target) {
        this.lock.lock();
        try {
            int length = target.length;
            int read = read(target, 0, target.length);
            if (read < length) {
                fillSilence(target, read, target.length);
            }
            return read;
        } finally {
            this.lock.unlock();
        }
    }

    public int writeBuffer(ShortBuffer source) {
        return writeBufferCount(source, source.remaining());
    }

    /**
     * Copies min(count, source.remaining()) samples and advances the ShortBuffer's position. A
     * request larger than capacity is rejected before anything is copied.
     */
    public int writeBufferCount(ShortBuffer source, int count) {
        this.lock.lock();
        try {
            int total = Math.min(count, source.remaining());
            if (total > this.capacity) {
                throw new IllegalArgumentException();
            }
            // An empty buffer restarts at index 0, so a write that fits lands in one piece.
            if (this.available == 0) {
                this.readIndex = 0;
            }
            int writeIndex = this.readIndex + this.available;
            int cap = this.capacity;
            if (writeIndex >= cap) {
                writeIndex -= cap;
            }
            int firstPart = Math.min(total, cap - writeIndex);
            source.get(this.buffer, writeIndex, firstPart);
            int secondPart = total - firstPart;
            if (secondPart > 0) {
                source.get(this.buffer, 0, secondPart);
            }
            // When the new data overruns unread samples, the oldest ones are dropped.
            int overflow = (this.available + total) - this.capacity;
            // With capacity 10, readIndex 3, available 8 and total 5: writeIndex = 1, and the
            // samples fill 1..5, over unread positions 3..5. readIndex moves to 6 and available is
            // capped at 10.
            if (overflow > 0) {
                this.readIndex += overflow;
                int index = this.readIndex;
                int currentCapacity = this.capacity;
                if (index >= currentCapacity) {
                    this.readIndex = index - currentCapacity;
                }
            }
            this.available = Math.min(this.available + total, this.capacity);
            return firstPart + secondPart;
        } finally {
            this.lock.unlock();
        }
    }

    public int write(short[] source) {
        return writeRange(source, 0, source.length);
    }

    /**
     * Applies the same wrap and overflow rules as writeBufferCount to a range of an array.
     */
    public int writeRange(short[] source, int offset, int count) {
        this.lock.lock();
        try {
            if (count < 0 || count > this.capacity) {
                throw new IllegalArgumentException();
            }
            if (this.available == 0) {
                this.readIndex = 0;
            }
            int writeIndex = this.readIndex + this.available;
            int cap = this.capacity;
            if (writeIndex >= cap) {
                writeIndex -= cap;
            }
            int firstPart = Math.min(count, cap - writeIndex);
            System.arraycopy(source, offset, this.buffer, writeIndex, firstPart);
            int secondPart = count - firstPart;
            if (secondPart > 0) {
                System.arraycopy(source, offset + firstPart, this.buffer, 0, secondPart);
            }
            // When the new data overruns unread samples, the oldest ones are dropped.
            int overflow = (this.available + count) - this.capacity;
            if (overflow > 0) {
                this.readIndex += overflow;
                int index = this.readIndex;
                int currentCapacity = this.capacity;
                if (index >= currentCapacity) {
                    this.readIndex = index - currentCapacity;
                }
            }
            this.available = Math.min(this.available + count, this.capacity);
            return firstPart + secondPart;
        } finally {
            this.lock.unlock();
        }
    }
}
