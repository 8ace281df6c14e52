/*
 * A Size2 whose overridden operations change this instance in place and return it, so every holder
 * of the object sees the change.
 */
package app.media;

import app.screen.Orientation;

public class OrientedSize extends Size2
{

    public OrientedSize() {
        super();
    }

    public OrientedSize(int w, int h) {
        super(w, h);
    }

    @Override
    public Size2 transpose() {
        int lw = width;
        width = height;
        height = lw;
        return this;
    }

    @Override
    public Size2 toLandscape() {
        // Swaps only when the size is taller than it is wide; a square size is left as it is.
        return getWidth() >= getHeight() ? this : transpose();
    }

    @Override
    public Size2 withSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.aspectRatio = aspectRatioOf(width, height);
        return this;
    }

    @Override
    public Size2 copyOrDefault(Size2 size) {
        // A null argument zeroes width and height but keeps aspectRatio and orientation unchanged.
        if (size == null)
        {
            this.width = 0;
            this.height = 0;
        }
        else
        {
            this.width = size.getWidth();
            this.height = size.getHeight();
            this.aspectRatio = aspectRatioOf(width, height);
            this.orientation = size.getOrientation();
        }
        return this;
    }

    @Override
    public void setOrientation(Orientation o) {
        // Passing the current orientation does nothing. Otherwise width and height are swapped
        // only when Orientation.differsInKind reports a change.
        if (o != orientation)
        {
            if (Orientation.differsInKind(o, orientation))
                withSize(getHeight(), getWidth());
            orientation = o;
        }
    }
}
