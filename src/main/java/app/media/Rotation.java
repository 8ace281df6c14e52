package app.media;

public enum Rotation {
    UP,
    RIGHT,
    DOWN,
    LEFT;

    public Rotation rotate(int value)
    {
        // Each 90 degrees steps once clockwise; remainders are dropped and negative values step
        // counter-clockwise.
        int rotateIndex = (value%360) / 90;

        for(int i=0; i < Rotation.values().length; i++)
        {
            if (Rotation.values()[i] == this)
            {
                int newIndex = Math.floorMod(i+rotateIndex, Rotation.values().length);
                return Rotation.values()[newIndex];
            }
        }
        return this;
    }
}
