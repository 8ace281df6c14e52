/*
 * Shows a movable, pinch-scalable picture-in-picture preview inside the pane, with a border that
 * is bright while touched and dim otherwise. Its content size follows the box position and is
 * transposed on orientation changes. The box keeps its place by rotating its rectangle into the
 * new orientation. buildTexture fits the rotated source inside the box and converts the result to
 * normalized device coordinates. That result is cached as the layer mesh until updateMatrix clears
 * it. Drawing and hit-testing happen only while pinned. The source is unregistered while this box
 * holds it and registered again on unsubscribe.
 */
package app.preview;

import android.graphics.RectF;

import com.bravaren.manycam.CallMode;
import com.bravaren.manycam.R;
import app.functional.Optional;
import app.gl.EffectPipeline;
import app.gl.Mesh;
import app.gl.ScreenInfo;
import app.media.Color;
import app.media.OrientedRect;
import app.media.OrientedSize;
import app.media.Size2;
import app.screen.Orientation;
import app.session.Defaults;
import app.source.ActiveSource;
import app.layout.AspectCalculator;
import render.geometry.GeometryUtils;
import transform.RectTransform;

public class PipBox extends PreviewBox implements Interactable {
    /**
     * Border color while a drag or pinch is in progress; DIM_COLOR is restored on onDragEnd.
     */
    private static final Color ACCENT_COLOR = new Color("#FF17C0FF");
    private static final Color DIM_COLOR = new Color(0.3f, 1f, 1f, 1f);
    private final Size2 contentSize;
    private final float minHeight;
    private final float maxHeight;
    private final float borderWidth;
    /**
     * Volatile because pin state may be changed from a thread other than the one that reads it in
     * isHittable and setupDraw.
     */
    private volatile boolean pinned = false;
    private Mesh borderTexture;
    private Mesh layerTexture;
    private Color borderColor = DIM_COLOR;

    protected PipBox(PaneListener listener, PaneEnvironment environment) {
        super(257, listener, environment);
        contentSize = new OrientedSize();
        minHeight = getResources().getDimension(R.dimen.pip_min_height);
        maxHeight = getResources().getDimension(R.dimen.pip_max_height);
        borderWidth = getResources().getDimension(R.dimen.pip_green_border_width);
    }

    /**
     * Maps the box so it keeps its place when the screen turns. For example, going to landscape, a
     * box at left 40, top 100 with a viewport height of 1080 and content 320x180 becomes left 100,
     * bottom 1040, right 420, top 860.
     */
    private OrientedRect rotateBox(OrientedRect positionBox, Orientation targetOrientation) {
        if (positionBox.getOrientation() == targetOrientation)
            return positionBox;
        float top, left, bottom, right;
        switch (targetOrientation) {
            case LANDSCAPE:
                left = positionBox.top;
                bottom = getViewport().getHeight() - positionBox.left;
                right = left + contentSize.getWidth();
                top = bottom - contentSize.getHeight();
                break;
            default:
                top = positionBox.left;
                right = getViewport().getWidth() - positionBox.top;
                left = right - contentSize.getWidth();
                bottom = contentSize.getHeight() + top;
        }
        return new OrientedRect(targetOrientation, left, top, right, bottom);
    }

    /**
     * For a rotation of 90 or 270 the source sides are swapped, so 1280x720 fits as 720x1280. The
     * fit rectangle is centred in the box, shifted by the box origin, and converted to NDC against
     * the viewport fitted inside the pane.
     */
    public RectTransform buildTexture(final Size2 viewport) {
        RectF targetRect = getPosition();
        Size2 targetSize = new Size2((int) targetRect.width(), (int) targetRect.height());
        Size2 sourceSize = new OrientedSize(getViewport2().getWidth(), getViewport2().getHeight());
        boolean swap = getRotation() == 90 || getRotation() == 270;

        if (swap) sourceSize.transpose();

        // With no known source size the box's own size is used, so the fit fills the whole box.
        if (sourceSize.isEmpty()) {
            sourceSize.copyOrDefault(targetSize);
        }
        RectF fit = GeometryUtils.centerFitRect(sourceSize, targetSize);
        fit.left = fit.left + targetRect.left;
        fit.right = fit.right + targetRect.left;
        fit.top = fit.top + targetRect.top;
        fit.bottom = fit.bottom + targetRect.top;

        RectF viewportFit = GeometryUtils.centerFitRect(viewport, getViewport());
        Size2 eff = new Size2((int) viewportFit.width(), (int) viewportFit.height());
        RectF rect = GeometryUtils.rectToNdcRectFor(fit, eff);
        return RectTransform.fromRectAndCoords(rect, ScreenInfo.getInstance().getTextureCoords());
    }

    @Override
    public void onViewportChanged(final int width, final int height, final Orientation orientation) {
        OrientedRect positionBox = getPosition();

        if (getOrientation() != orientation) {
            contentSize.transpose();
        }
        super.onViewportChanged(width, height, orientation);
        if (positionBox.isEmpty()) {
            positionBox = AspectCalculator.getDefaultRect(getViewport(), getOrientation(), getDensity());
            setPosition(positionBox);
        } else {
            positionBox = rotateBox(positionBox, orientation);
            setPosition(positionBox);
        }
        borderTexture = AspectCalculator.createBorderMesh(getPosition(), ndcRect, borderWidth);
        borderTexture.setColor(borderColor);
    }

    /**
     * Paired with register in unsubscribe.
     */
    @Override
    public void setSource(final ActiveSource source) {
        super.setSource(source);
        source.unregister();
    }

    /**
     * Active only in the Standard call mode and only while a source is held.
     */
    @Override
    public boolean isActive() {
        return getController().getVideoMode() == CallMode.Standard && hasSource();
    }

    @Override
    public void onDragEnd() {
        borderColor = DIM_COLOR;
        borderTexture.setColor(borderColor);
    }

    @Override
    protected RectF makeRect(final float startX, final float startY, final float endX, final float endY) {
        RectF rect = super.makeRect(startX, startY, endX, endY);
        float diffX = Math.abs(startX - endX);
        float diffY = Math.abs(startY - endY);

        if (startX < 0) {
            rect.left = 0;
            rect.right = rect.left + diffX;
        }
        if (endX > viewport.getWidth()) {
            rect.right = viewport.getWidth();
            rect.left = rect.right - diffX;
        }
        if (startY < 0) {
            rect.top = 0;
            rect.bottom = rect.top + diffY;
        }
        if (endY > viewport.getHeight()) {
            rect.bottom = viewport.getHeight();
            rect.top = rect.bottom - diffY;
        }
        return rect;
    }

    @Override
    protected Size2 getSize() {
        if (getPosition().isEmpty()) {
            int expectedWidth = (int) (getDensity() * 210f);
            expectedWidth = (int) Defaults.DEFAULT_ASPECT_RATIO.widthForHeight(expectedWidth);
            int expectedHeight = (int) (getDensity() * 210f);

            int width = getOrientation().isPortrait() ? expectedWidth : expectedHeight;
            int height = !getOrientation().isPortrait() ? expectedWidth : expectedHeight;
            contentSize.withSize(width, height);
        }
        return contentSize;
    }

    @Override
    public boolean isHittable() {
        return pinned;
    }

    /**
     * The factor is strengthened by 1.5% each step, for example 1.1 becomes 1.1165. If the longer
     * side leaves the range from minHeight to maxHeight, the size is reset to that limit with the
     * default aspect ratio.
     */
    @Override
    public void applyScale(float scale) {
        if (scale == 1f) return;

        if (scale > 1f) {
            scale *= 1.015f;
        } else {
            scale *= 0.985f;
        }

        float width = getWidth() * scale;
        float height = getHeight() * scale;
        float maxSide = Math.max(width, height);

        if (maxSide < minHeight) {
            int converted = (int) Defaults.DEFAULT_ASPECT_RATIO.widthForHeight(minHeight);
            width = orientation.isPortrait() ? converted : minHeight;
            height = orientation.isPortrait() ? minHeight : converted;
        }
        if (maxSide > maxHeight) {
            int converted = (int) Defaults.DEFAULT_ASPECT_RATIO.widthForHeight(maxHeight);
            width = orientation.isPortrait() ? converted : maxHeight;
            height = orientation.isPortrait() ? maxHeight : converted;
        }
        float top, left, right, bottom;
        left = getPosition().centerX() - (width / 2);
        // Keeps the scaled box centred where possible, pinning it to the left edge or else to the
        // right edge.
        if (left < 0) {
            left = 0;
            right = left + width;
        } else {
            right = getPosition().centerX() + width / 2;
            if (right > viewport.getWidth()) {
                right = viewport.getWidth();
                left = right - width;
            }
        }
        top = getPosition().centerY() - (height / 2);
        bottom = getPosition().centerY() + height / 2;

        // A box that would start above the top edge is pinned to the top while keeping its height.
        if (top < 0) {
            top = 0;
            bottom = height;
        } else if (top > viewport.getHeight()) {
            bottom = viewport.getHeight();
            top = bottom - height;
        }
        setRect(left, top, right, bottom);
        // Flags the new rectangle for layout on a later pass, not right away.
        layoutPending = true;
    }

    @Override
    protected void relayout() {
        super.relayout();
        borderTexture = AspectCalculator.createBorderMesh(getPosition(), ndcRect, borderWidth);
        borderTexture.setColor(borderColor);
    }

    /**
     * An unpinned box draws nothing, neither content nor border.
     */
    @Override
    protected void setupDraw(final EffectPipeline pipeline) {
        if (isHittable()) {
            super.setupDraw(pipeline);
            if (borderTexture != null)
                pipeline.drawSimple(borderTexture);
        }
        checkGlError("Pip Box GL failure");
    }

    @Override
    public void onDragStart() {
        borderColor = ACCENT_COLOR;
        borderTexture.setColor(borderColor);
    }

    /**
     * Keeps contentSize equal to the rounded box size, so later rotations and getSize use the
     * current dimensions.
     */
    @Override
    protected void onPositionChanged(final OrientedRect nRect) {
        super.onPositionChanged(nRect);
        contentSize.withSize(Math.round(getPosition().width()), Math.round(getPosition().height()));
    }

    /**
     * The viewport argument is used only when the mesh is rebuilt; later calls return the cached
     * mesh until updateMatrix clears it.
     */
    public Mesh getLayerMesh(Size2 viewport) {
        if (layerTexture == null) {
            layerTexture = buildTexture(viewport);
        }
        return layerTexture;
    }

    public void unpin() {
        pinned = false;
    }

    public void pin() {
        pinned = true;
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        layerTexture = null;
    }

    /**
     * Registers the source again before super empties the holder, since afterwards the source can
     * no longer be reached.
     */
    @Override
    public void unsubscribe() {
        Optional<ActiveSource> source = sourceHolder.getValue();
        if (source.isPresent())
            source.get().register();
        super.unsubscribe();
    }

    public boolean isMovable() {
        return true;
    }

    public boolean isScalable() {
        return true;
    }

    public boolean isRotatable() {
        return false;
    }

    @Override
    public String toString() {
        return "PiP preview box";
    }

    /**
     * Not draggable, so the touch handler's tap never hands this box to a DragGesture.
     */
    @Override
    public boolean isDraggable() {
        return false;
    }
}
