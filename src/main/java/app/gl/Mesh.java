/*
 * Splits one interleaved float array into separate direct, native-order float buffers for
 * positions, texture coordinates and colours, plus an index buffer. Mask bits in the attributes
 * argument choose which parts each vertex carries. The constructor passes no indices, so the index
 * buffer is empty and indexCount is 0. setColor can later overwrite every colour at once, and
 * getBounds derives a rectangle from the positions.
 */
package app.gl;

import android.graphics.RectF;

import app.media.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh {
    private FloatBuffer vertices;
    private FloatBuffer texCoords;
    private FloatBuffer colors;
    private ShortBuffer indices;
    private int vertexCount = 0;
    private int indexCount = 0;
    /**
     * Fixed at 5 by the constructor, whatever the attributes are.
     */
    private final int stride;

    protected Mesh(float[] fArr, int attributes) {
        this.stride = 5;
        allocate(fArr, null, attributes);
    }

    private void allocate(float[] vertices, short[] indices, int attributes) {
        if (indices != null) {
            this.indexCount = indices.length;
            this.indices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            for (short s : indices) {
                this.indices.put(s);
            }
        } else {
            this.indexCount = 0;
            this.indices = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        this.indices.position(0);
        // A part is enabled only when every bit of its mask is set in attributes, not just the low
        // bit. For example, 0xb0000011 enables positions and texture coordinates, giving 2+2
        // floats per vertex.
        int xyAttrs = (attributes & 0xb0000001) == 0xb0000001 ? 2 : 0;
        int texAttrs = (attributes & 0xb0000010) == 0xb0000010 ? 2 : 0;
        int colorAttrs = (attributes & 0xb0000100) == 0xb0000100 ? 4 : 0;
        int xySize = 0;
        if ((attributes & 0xb0000001) == 0xb0000001) {
            xySize = vertices.length * 4;
        }
        int texSize = 0;
        if ((attributes & 0xb0000010) == 0xb0000010) {
            // With positions and texture coordinates and 16 input floats (4 vertices), texSize =
            // 16/4*2*4 = 32 bytes, which holds 8 floats, and the position buffer gets the same
            // size.
            texSize = (vertices.length / (xyAttrs + texAttrs)) * 2 * 4;
            xySize = texSize;
        }
        int colorSize = 0;
        if ((attributes & 0xb0000100) == 0xb0000100) {
            // A sum of 6 means colour plus only one two-float part. With all three parts the sum
            // is 8 and the else branch sizes every buffer per vertex; for example, 32 floats give
            // 32 bytes each for positions and texture coordinates and 64 bytes for colours.
            if ((xyAttrs + texAttrs + colorAttrs) == 6) {
                colorSize = (vertices.length / (xyAttrs + texAttrs + colorAttrs)) * 4 * 4;
                xySize = (vertices.length / (xyAttrs + texAttrs + colorAttrs)) * 2 * 4;
            } else {
                texSize = (vertices.length / (xyAttrs + texAttrs + colorAttrs)) * 2 * 4;
                colorSize = (vertices.length / (xyAttrs + texAttrs + colorAttrs)) * 4 * 4;
                xySize = texSize;
            }
        }
        this.vertices = ByteBuffer.allocateDirect(xySize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoords = ByteBuffer.allocateDirect(texSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.colors = ByteBuffer.allocateDirect(colorSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // interleaved input: x, y [, u, v] [, r, g, b, a] per vertex
        for (int i = 0; i < vertices.length; ) {
            FloatBuffer floatBuffer = this.vertices;
            int i2 = i + 1;
            floatBuffer.put(vertices[i]);
            FloatBuffer floatBuffer2 = this.vertices;
            i = i2 + 1;
            floatBuffer2.put(vertices[i2]);
            // x and y are read for every vertex regardless of the mask. The input must be a whole
            // number of vertices in the layout the mask describes, or the reads run past the array
            // or the buffers overflow.
            this.vertexCount++;
            if ((attributes & 0xb0000010) == 0xb0000010) {
                FloatBuffer floatBuffer3 = this.texCoords;
                int i3 = i + 1;
                floatBuffer3.put(vertices[i]);
                FloatBuffer floatBuffer4 = this.texCoords;
                i = i3 + 1;
                floatBuffer4.put(vertices[i3]);
            }
            if ((attributes & 0xb0000100) == 0xb0000100) {
                FloatBuffer floatBuffer5 = this.colors;
                int i4 = i + 1;
                floatBuffer5.put(vertices[i]);
                FloatBuffer floatBuffer6 = this.colors;
                int i5 = i4 + 1;
                floatBuffer6.put(vertices[i4]);
                FloatBuffer floatBuffer7 = this.colors;
                int i6 = i5 + 1;
                floatBuffer7.put(vertices[i5]);
                FloatBuffer floatBuffer8 = this.colors;
                i = i6 + 1;
                floatBuffer8.put(vertices[i6]);
            }
        }
        // Rewinds the buffers so GL and getBounds read them from the start.
        this.vertices.position(0);
        this.texCoords.position(0);
        this.colors.position(0);
    }

    public final FloatBuffer getColors() {
        return this.colors;
    }

    public final int getIndexCount() {
        return this.indexCount;
    }

    public final ShortBuffer getIndices() {
        return this.indices;
    }

    public int getStride() {
        return this.stride;
    }

    public final RectF getBounds() {
        // Top takes the largest y and bottom the smallest. The start values keep left at most 1,
        // right at least -1, top at least -1 and bottom at most 1. For example, positions (0,0)
        // and (0.5,0.5) give left 0, top 0.5, right 0.5, bottom 0, and a mesh with no vertices
        // returns the start rectangle.
        RectF rectF = new RectF(1.0f, -1.0f, -1.0f, 1.0f);
        int limit = this.vertices.limit();
        for (int i = 0; i < limit; i += 2) {
            float f = this.vertices.get(i);
            float f2 = this.vertices.get(i + 1);
            if (f < rectF.left) {
                rectF.left = f;
            }
            if (f > rectF.right) {
                rectF.right = f;
            }
            if (f2 > rectF.top) {
                rectF.top = f2;
            }
            if (f2 < rectF.bottom) {
                rectF.bottom = f2;
            }
        }
        return rectF;
    }

    public final FloatBuffer getTexCoords() {
        return this.texCoords;
    }

    public final FloatBuffer getVertices() {
        return this.vertices;
    }

    public final int getVertexCount() {
        return this.vertexCount;
    }

    public final void setColor(Color color) {
        this.colors.position(0);
        // Writes by absolute index and gives every vertex the same colour. With no colour part in
        // the mask the buffer has limit 0 and nothing is written.
        for (int i = 0; i < this.colors.limit(); i += 4) {
            this.colors.put(i, color.red);
            this.colors.put(i + 1, color.green);
            this.colors.put(i + 2, color.blue);
            this.colors.put(i + 3, color.alpha);
        }
        this.colors.position(0);
    }
}
