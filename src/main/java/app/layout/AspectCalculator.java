package app.layout;

import android.graphics.RectF;

import app.gl.Mesh;
import app.gl.QuadMesh;
import app.media.OrientedRect;
import app.media.Size2;
import app.screen.Orientation;
import app.session.Defaults;
import render.geometry.GeometryUtils;
import transform.RectTransform;

/**
 * Geometry of the preview: the size and place of the boxes in the sliding pane, the default
 * picture-in-picture rect, frames fitted into the live box, and the icon and frame meshes of a
 * box. Pixel rects have y growing downward; the meshes are in the NDC of the rect a box is drawn
 * in, with y growing upward.
 */
public final class AspectCalculator {
    private static final int BOX_COUNT = 4;
    /**
     * Position, texture and colour per vertex, as RectTransform lays them out.
     */
    private static final int MESH_ATTRIBUTES = 0xB0000111;

    private AspectCalculator() {
    }

    /**
     * One of the four boxes: they share the screen's short side with spacing around each, and take
     * the default aspect turned to the screen's orientation.
     */
    public static Size2 computeBoxSize(Orientation orientation, Size2 viewport, float spacing) {
        float shortSide = (Math.min(viewport.getWidth(), viewport.getHeight()) - (BOX_COUNT + 1) * spacing) / BOX_COUNT;
        float longSide = shortSide * Defaults.DEFAULT_ASPECT_RATIO.height / Defaults.DEFAULT_ASPECT_RATIO.width;
        return orientation.isLandscape()
                ? new Size2(Math.round(longSide), Math.round(shortSide))
                : new Size2(Math.round(shortSide), Math.round(longSide));
    }

    /**
     * The box in the given slot of the pane rect: the pane's leading strip is the slider, the boxes
     * follow it, lined up across the pane with spacing before each.
     */
    public static RectF computeBoxBounds(Orientation orientation, int slot, RectF pane, Size2 box,
                                         float spacing, float sliderWidth) {
        if (orientation.isLandscape()) {
            float left = pane.left + sliderWidth;
            float top = pane.top + spacing + slot * (box.getHeight() + spacing);
            return new RectF(left, top, left + box.getWidth(), top + box.getHeight());
        }
        float left = pane.left + spacing + slot * (box.getWidth() + spacing);
        float top = pane.top + sliderWidth;
        return new RectF(left, top, left + box.getWidth(), top + box.getHeight());
    }

    /**
     * The part of the pane that is on screen, in the pane's own NDC.
     */
    public static RectTransform createOverlay(Orientation orientation, RectF pane, Size2 viewport) {
        RectF visible = new RectF(pane);
        if (!visible.intersect(0, 0, viewport.getWidth(), viewport.getHeight())) {
            visible.set(pane.left, pane.top, pane.left, pane.top);
        }
        visible.offset(-pane.left, -pane.top);
        return RectTransform.fromRect(GeometryUtils.rectToNdcRect(visible, pane.width(), pane.height()));
    }

    /**
     * The picture in picture at first: 210 dp on its long side in the default aspect, turned to the
     * orientation, 16 dp from the top left corner.
     */
    public static OrientedRect getDefaultRect(Size2 viewport, Orientation orientation, float density) {
        float longSide = density * 210f;
        float shortSide = Defaults.DEFAULT_ASPECT_RATIO.widthForHeight(longSide);
        float width = orientation.isPortrait() ? shortSide : longSide;
        float height = orientation.isPortrait() ? longSide : shortSide;
        float margin = density * 16f;
        return new OrientedRect(orientation, margin, margin, margin + width, margin + height);
    }

    /**
     * The content fitted whole into the box, centred, in the box's own pixels.
     */
    public static RectF computeFit(Orientation orientation, Size2.AspectRatio aspectRatio, Size2 content, RectF box) {
        float scale = Math.min(box.width() / content.getWidth(), box.height() / content.getHeight());
        float width = content.getWidth() * scale;
        float height = content.getHeight() * scale;
        float left = (box.width() - width) / 2f;
        float top = (box.height() - height) / 2f;
        return new RectF(left, top, left + width, top + height);
    }

    /**
     * A frame of the given pixel width around the inside of the NDC rect of a box drawn at the
     * pixel rect's size.
     */
    public static Mesh frameFor(RectF pixels, RectF ndc, float width) {
        return ring(ndc, 2f * width / pixels.width(), 2f * width / pixels.height());
    }

    /**
     * A border of the given pixel width around the inside of the NDC rect that the box position
     * covers.
     */
    public static Mesh createBorderMesh(RectF position, RectF ndc, float borderWidth) {
        return ring(ndc, borderWidth * Math.abs(ndc.width()) / position.width(),
                borderWidth * Math.abs(ndc.height()) / position.height());
    }

    /**
     * A texture of the given pixel size, centred in a view of the given size.
     */
    public static Mesh fitIcon(Size2 view, int textureHeight, int textureWidth) {
        float halfWidth = (float) textureWidth / view.getWidth();
        float halfHeight = (float) textureHeight / view.getHeight();
        return RectTransform.fromRectPair(new RectF(-halfWidth, halfHeight, halfWidth, -halfHeight), new RectF(0, 0, 1, 1));
    }

    /**
     * A texture of the given pixel size in the corner of the box where its menu opens: top left in
     * landscape, top right otherwise, padding away from the edges.
     */
    public static Mesh layoutIcon(Size2 view, Size2 box, int textureHeight, int textureWidth,
                                  Orientation orientation, int padding) {
        float boxRight = (float) box.getWidth() / view.getWidth();
        float boxTop = (float) box.getHeight() / view.getHeight();
        float width = 2f * textureWidth / view.getWidth();
        float height = 2f * textureHeight / view.getHeight();
        float padX = 2f * padding / view.getWidth();
        float top = boxTop - 2f * padding / view.getHeight();
        float left = orientation == Orientation.LANDSCAPE ? -boxRight + padX : boxRight - padX - width;
        return RectTransform.fromRectPair(new RectF(left, top, left + width, top - height), new RectF(0, 0, 1, 1));
    }

    /**
     * A closed triangle strip between the rect and the rect inset by the thicknesses.
     */
    private static Mesh ring(RectF ndc, float thickX, float thickY) {
        float left = Math.min(ndc.left, ndc.right);
        float right = Math.max(ndc.left, ndc.right);
        float bottom = Math.min(ndc.top, ndc.bottom);
        float top = Math.max(ndc.top, ndc.bottom);
        float[][] outer = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
        float[][] inner = {{left + thickX, top - thickY}, {right - thickX, top - thickY},
                {right - thickX, bottom + thickY}, {left + thickX, bottom + thickY}};
        float[] vertices = new float[10 * 8];
        for (int i = 0; i < 10; i++) {
            float[] corner = (i % 2 == 0 ? outer : inner)[(i / 2) % 4];
            int at = i * 8;
            vertices[at] = corner[0];
            vertices[at + 1] = corner[1];
            vertices[at + 7] = 1f;
        }
        return new QuadMesh(vertices, MESH_ATTRIBUTES);
    }
}
