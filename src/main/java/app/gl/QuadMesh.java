/*
 * A Mesh subtype that adds nothing beyond making the protected constructor public.
 */
package app.gl;

public class QuadMesh extends Mesh {
    public QuadMesh(float[] vertices, int attributes) {
        super(vertices, attributes);
    }
}
