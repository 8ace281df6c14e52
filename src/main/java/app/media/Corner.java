/*
 * Four corners in clockwise order, so rotating steps through them by quarter turns.
 */
package app.media;

public enum Corner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT;

    @SuppressWarnings("unused")
    public boolean isTop()
    {
        return this == TOP_LEFT || this == TOP_RIGHT;
    }

    public Corner rotate(int value)
    {
        // Counts whole quarter turns only: 90 takes TOP_LEFT to TOP_RIGHT, -90 takes it to
        // BOTTOM_LEFT, and 450 counts as 90.
        int rotateIndex = (value%360) / 90;

        for(int i=0; i < Corner.values().length; i++)
        {
            if (Corner.values()[i] == this)
            {
                int newIndex = Math.floorMod(i+rotateIndex, Corner.values().length);
                return Corner.values()[newIndex];
            }
        }
        return this;
    }
}
