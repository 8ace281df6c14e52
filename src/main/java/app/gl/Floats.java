/*
 * Wraps a float array, copying it on construction; getValues returns that internal copy.
 */
package app.gl;

public class Floats {
    private float[] values;

    public Floats(float[] values) {
        this.values = values.clone();
    }

    public float[] getValues() {
        return values;
    }
}
