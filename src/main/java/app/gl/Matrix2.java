/*
 * A 4x4 float matrix stored as 16 values, which starts as the identity and can copy its values
 * from another matrix.
 */
package app.gl;

import java.util.Arrays;

public final class Matrix2 {
    public static Matrix2 IDENTITY = new Matrix2();
    public final float[] values = new float[16];

    public Matrix2() {
        setIdentity();
    }

    public final void setIdentity() {
        Arrays.fill(values, 0.0f);
        float[] fArr = values;
        fArr[0] = 1.0f;
        fArr[5] = 1.0f;
        fArr[10] = 1.0f;
        fArr[15] = 1.0f;
    }

    /**
     * A null argument is ignored and leaves this matrix unchanged.
     */
    public final void set(Matrix2 other) {
        if (other == null) {
            return;
        }
        float[] fArr = other.values;
        float[] fArr2 = this.values;
        System.arraycopy(fArr, 0, fArr2, 0, fArr2.length);
    }
}
