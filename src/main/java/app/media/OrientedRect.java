/*
 * A RectF that also carries an Orientation, portrait by default, which decides which edge of the
 * rectangle leads.
 */
package app.media;

import android.graphics.RectF;

import app.screen.Orientation;

@SuppressWarnings("unused")
public class OrientedRect extends RectF {

    private Orientation orientation;

    public OrientedRect() {
        this(Orientation.PORTRAIT);
    }

    public OrientedRect(Orientation orientation) {
        super();
        this.orientation = orientation;
    }

    public OrientedRect(Orientation orientation, RectF r) {
        super(r);
        this.orientation = orientation;
    }

    public OrientedRect(Orientation orientation, float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
        this.orientation = orientation;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Maps the orientation to its leading edge: top for portrait, bottom for reverse portrait,
     * left for landscape, right for reverse landscape, and left for any other value. A null
     * orientation makes the switch throw NullPointerException.
     */
    public float getPrimaryEdge()
    {
        switch (orientation) {
            case PORTRAIT:
                return top;
            case PORTRAIT_REVERSE:
                return bottom;
            case LANDSCAPE:
                return left;
            case LANDSCAPE_REVERSE:
                return right;
            default:
                return left;
        }
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
