/*
 * Geometry helpers for the preview renderer. They scale one size to fit inside or cover another,
 * convert pixel rectangles with a top-left origin into OpenGL normalized device coordinates and
 * back, and measure distances. captureThumbnail renders a texture into an offscreen framebuffer
 * and reads it back as a Bitmap.
 */
package render.geometry;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import app.gl.Matrix2;
import app.gl.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import transform.RectTransform;
import app.render.RgbaRenderer;
import app.texture.RgbaTexture;

import org.webrtc.GlUtil;

import app.media.Size2;

public final class GeometryUtils {
    /**
     * Gives the surface's share of the covering rect from fitRect, centred on 0..1. For example,
     * an image of 200x100 on a 100x100 surface gives factor 1, the 200x100 rect, dx 0.5 and dy 1,
     * so the result is (0.25,0,0.75,1).
     */
    public static RectF normalizedFitRect(Size2 image, Size2 surface) {
        RectF imageSize = fitRect(image, surface);
        float dx = surface.getWidth() / imageSize.width();
        float dy = surface.getHeight() / imageSize.height();
        return new RectF(0.5f - dx / 2f, 0.5f - dy / 2f, 0.5f + dx / 2f, 0.5f + dy / 2f);
    }

    public static boolean hasGlError() {
        return GLES20.glGetError() != GLES20.GL_NO_ERROR;
    }

    /**
     * The y axis is flipped so that pixel row 0 maps to +1. For example, with width 1000 and
     * height 500, a left of 250 gives -0.5 and a top of 125 gives 0.5.
     */
    public static RectF pixelToNdcRect(float left, float top, float right, float bottom, float width, float height) {
        RectF result = new RectF();
        result.left = 2 * left / width;
        result.right = 2 * right / width;
        result.top = 2 - 2 * top / height;
        result.bottom = 2 - 2 * bottom / height;
        result.offset(-1, -1);

        return result;
    }

    public static RectF pixelToNdcRectFor(float left, float top, float right, float bottom, Size2 size) {
        return pixelToNdcRect(left, top, right, bottom, size.getWidth(), size.getHeight());
    }

    public static RectF rectToNdcRect(RectF src, float width, float height) {
        return pixelToNdcRect(src.left, src.top, src.right, src.bottom, width, height);
    }

    public static RectF rectToNdcRectFor(RectF src, Size2 size) {
        return pixelToNdcRectFor(src.left, src.top, src.right, src.bottom, size);
    }

    public static RectF flipRectY(Size2 container, RectF src)
    {
        // Mirrors vertically within the container. For example, with height 100, top 10 and bottom
        // 30 become top 70 and bottom 90.
        return new RectF(src.left, container.getHeight() - src.bottom, src.right, container.getHeight() - src.top);
    }

    public static RectF fitRectToAspect(RectF rect, Size2 size)
    {
        // Returns the largest rect with size's aspect ratio that fits inside rect, centred on it.
        // For example, rect 200x100 with a 4x3 size gives an optimal height of 150, which is too
        // tall, so the result is 133.3x100.
        float optimalHeight=rect.width() * size.getHeight() / size.getWidth();
        float optimalWidth=rect.height() * size.getWidth() / size.getHeight();

        if (optimalHeight <= rect.height()) {
            optimalWidth = rect.width();
        } else if (optimalWidth <= rect.width()) {
            optimalHeight = rect.height();
        }

        RectF result =new RectF();
        result.left=rect.left;
        result.top=rect.top;
        result.right=rect.left+optimalWidth;
        result.bottom=rect.top+optimalHeight;
        result.offset(rect.centerX()-result.centerX(), rect.centerY()-result.centerY());

        return result;
    }

    public static PointF ndcToPoint(float x, float y, RectF bounds) {
        // y is not flipped here, so y = +1 maps to bounds.bottom and not to the top.
        float pointX = bounds.left + bounds.width() * ((x + 1.0f) / 2.0f);
        float pointY = bounds.top + bounds.height() * ((y + 1.0f) / 2.0f);

        return new PointF(pointX, pointY);
    }

    /**
     * Defines object centrally layered in maximum starting area
     */
    public static RectF centerFitRect(Size2 image, Size2 surface) {
        // The result of fillRect is shifted to centre it along the axis that does not match the
        // surface. For example, an image of 200x100 on a 100x100 surface gives 100x50, then
        // (0,25,100,75). The equality tests are exact float comparisons.
        RectF fillRect = fillRect(image, surface);

        if (fillRect.height() == surface.getHeight()) {
            fillRect.offset(Math.abs(fillRect.width() - surface.getWidth()) / 2f, 0);
        } else if (fillRect.width() == surface.getWidth()) {
            fillRect.offset(0, Math.abs(fillRect.height() - surface.getHeight()) / 2f);
        }

        return fillRect;
    }

    public static double distance(PointF a, PointF b) {
        float dx = (a.x - b.x);
        float dy = (a.y - b.y);

        return Math.sqrt(dx * dx + dy * dy);
    }

    public static RectF rectAround(PointF center, Texture texture) {
        // The horizontal extent comes from the texture's height and the vertical extent from its
        // width.
        return new RectF(center.x - texture.getHeight() / 2f,
                         center.y - texture.getWidth() / 2f,
                         center.x + texture.getHeight() / 2f,
                         center.y + texture.getWidth() / 2f);
    }

    public static Bitmap captureThumbnail(RgbaTexture frameTexture, RectTransform inputRect, int thumbConstraint) {
        // The texture's first dimension is thumbConstraint scaled by the frame's height/width
        // ratio, and its second is thumbConstraint. For example, 1280x720 with 200 gives 113 and
        // 200. The viewport, read-back and Bitmap all use getHeight() as the width and getWidth()
        // as the height.
        int width=Math.round((float)frameTexture.getHeight() / frameTexture.getWidth() * thumbConstraint);
        Texture thumbTexture = new RgbaTexture("Intermediate", width, thumbConstraint);
        thumbTexture.bind();
        RgbaRenderer renderer = new RgbaRenderer();

        int[] buffers = new int[1];
        GLES20.glGenFramebuffers(1, buffers, 0);
        try {
            GLES20.glViewport(0,0,thumbTexture.getHeight(),thumbTexture.getWidth());
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, thumbTexture.getHandle(), 0);
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                // This returns null, and the finally block still deletes the texture, renderer and
                // framebuffer, as it does on every path.
                return null;
            }
            renderer.drawImage(inputRect, new Matrix2(), frameTexture);

            // The buffer holds 4 bytes per pixel, matching the RGBA and unsigned-byte read below.
            ByteBuffer buf = ByteBuffer.wrap(new byte[thumbTexture.getHeight()*thumbTexture.getWidth()*4]);
            GLES20.glReadPixels(0, 0, thumbTexture.getHeight(), thumbTexture.getWidth(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            GlUtil.checkNoGLES2Error("Saving RTSP camera thumbnail");

            // convert frame to bitmap
            int[] ret = new int[thumbTexture.getHeight()*thumbTexture.getWidth()];
            // Packs each RGBA byte group into one int in big-endian order, then rotates it to ARGB
            // for createBitmap.
            buf.order(ByteOrder.BIG_ENDIAN).asIntBuffer().get(ret);
            for (int i = 0; i < ret.length; i++) {
                ret[i] = Integer.rotateRight(ret[i], 8);
            }
            return Bitmap.createBitmap(ret, thumbTexture.getHeight(), thumbTexture.getWidth(), Bitmap.Config.ARGB_8888);
        }
        finally {
            thumbTexture.delete();
            renderer.release();
            GLES20.glDeleteFramebuffers(1, buffers, 0);
        }
    }

    public static RectF fillRect(Size2 input, Size2 bounds) {
        // Divides by the larger ratio so the result fits inside bounds. For example, 400x200 in
        // 100x100 gives factor 4 and 100x50. A factor of 0 or 1 returns the input unchanged, which
        // also avoids dividing by zero.
        float scaleX = (float)input.getWidth() / bounds.getWidth();
        float scaleY = (float)input.getHeight() / bounds.getHeight();
        float factor = Math.max(scaleX, scaleY);

        if (factor == 0 || factor == 1) {
            return input.toRectF();
        }

        return new RectF(0, 0, Math.round(input.getWidth() / factor), Math.round(input.getHeight() / factor));
    }

    public static RectF fitRect(Size2 input, Size2 bounds) {
        // Divides by the smaller ratio, so one side matches bounds and the other may exceed it.
        // For example, 400x200 in 100x100 gives factor 2 and 200x100.
        float scaleX = (float)input.getWidth() / bounds.getWidth();
        float scaleY = (float)input.getHeight() / bounds.getHeight();
        float factor = Math.min(scaleX, scaleY);

        if (factor == 0 || factor == 1) {
            return input.toRectF();
        }

        return new RectF(0, 0, Math.round(input.getWidth() / factor), Math.round(input.getHeight() / factor));
    }
}
