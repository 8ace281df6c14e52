/*
 * Wraps an RGBA texture with its size, orientation, rotation and capture time, and counts
 * references so its owner learns when users are done with it. Users call addRef before holding the
 * frame and releaseRef afterwards; when the count falls to zero the registered callback receives
 * the frame. clear drops the callback and deletes the texture.
 */
package app.render2;

import app.media.Callback;
import app.media.Size2;
import app.screen.Orientation;
import app.texture.RgbaTexture;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class CapturedFrame {
    private final RgbaTexture frame;
    private final Size2 size;
    private Orientation orientation = Orientation.PORTRAIT;
    private int rotation = 0;
    private final AtomicInteger refCount = new AtomicInteger(0);
    private long timestamp;
    private Callback<CapturedFrame> callback;

    public CapturedFrame(RgbaTexture frame) {
        this.frame = frame;
        // The size is fixed here, while getWidth and getHeight read the texture on each call.
        this.size = new Size2(frame.getWidth(), frame.getHeight());
        // System.nanoTime is monotonic elapsed time, not wall-clock time; updateTimestamp
        // refreshes it.
        this.timestamp = System.nanoTime();
    }

    public void clear() {
        this.callback = null;
        // Deletes the texture whatever the count. The callback is cleared first, so a later
        // releaseRef reaching zero calls nothing.
        this.frame.delete();
    }

    public Size2 getSize() {
        return this.size;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public int getRotation() {
        return this.rotation;
    }

    public RgbaTexture getFrame() {
        return this.frame;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getHeight() {
        return getFrame().getHeight();
    }

    public boolean isInUse() {
        return this.refCount.get() > 0;
    }

    // The callback fires once the last reference is released
    public void releaseRef() {
        // Example: two addRef calls followed by two releaseRef calls take the count 2, 1, 0, and
        // only the second release fires the callback.
        if (this.refCount.decrementAndGet() == 0) {
            Callback<CapturedFrame> callback = this.callback;
            if (callback != null) {
                callback.call(this);
            }
        }
        // A release without a matching addRef takes the count from 0 to -1 without a callback;
        // resetting it to 0 lets the next addRef reach 1, so isInUse reports correctly.
        if (this.refCount.get() < 0) {
            this.refCount.set(0);
        }
    }

    public void addRef() {
        this.refCount.addAndGet(1);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setCallback(Callback<CapturedFrame> cb) {
        this.callback = cb;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void updateTimestamp() {
        this.timestamp = System.nanoTime();
    }

    public int getWidth() {
        return getFrame().getWidth();
    }

    public String toString() {
        return String.format(Locale.US, "RGBA: %dx%d, or: %s, ns: %d",
                Integer.valueOf(this.frame.getWidth()),
                Integer.valueOf(this.frame.getHeight()),
                this.orientation, Long.valueOf(this.timestamp));
    }
}
