/*
 * Draws one preview slot with GL: the slot's captured frame or a placeholder, its overlay objects,
 * and lock, add and menu icons, all clipped by a scissor to the slot's position. relayout fits the
 * box size into the viewport, moves that rect onto the box position, derives the NDC rect and the
 * frame transform, and lays out the icon meshes. setupDraw then uses those results. prepare runs
 * relayout when layoutPending is set. Popup state lives in a BehaviorSubject: each change
 * recolours the frame, and the current value picks the plus and menu drawables. Select and
 * deselect are posted through GlComponent rather than applied at once.
 */
package app.preview;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import app.effect.ObjectEffect;
import app.gl.EffectPipeline;
import app.gl.Mesh;
import app.gl.Texture;
import app.logging.LoggerFacade;
import app.media.Color;
import app.media.OrientedRect;
import app.media.OrientedSize;
import app.media.Size2;
import app.screen.Orientation;
import app.session.AnalyticsEvents;
import app.render2.CapturedFrame;
import com.bravaren.manycam.R;
import app.shaders.ShaderEffect;
import io.reactivex.Observable;
import state.StateCallback;
import render.geometry.GeometryUtils;
import app.layout.AspectCalculator;
import io.reactivex.subjects.BehaviorSubject;
import transform.RectTransform;

import java.util.Objects;

public abstract class PreviewBox extends AbstractTextureLayer implements Item {

	private static final String TAG = "f0";

	/**
	 * Tints for the frame: SELECTED_COLOR outlines a selected box, and CLOSED_COLOR and OPEN_COLOR
	 * colour the frame by popup state.
	 */
	private static final Color SELECTED_COLOR = new Color("#FF17C0FF");
	private static final Color CLOSED_COLOR = new Color(0.4f, 1.0f, 1.0f, 1.0f);
	private static final Color OPEN_COLOR = new Color(0.3f, 1.0f, 1.0f, 1.0f);

	/**
	 * Told through onStateChanged each time the box position changes.
	 */
	private final PaneListener layer;
	private final ObjectTouchHandler content;

	/**
	 * Starts as Closed, so getState has a value from construction on, and the constructor's
	 * subscription colours the frame at once.
	 */
	private final BehaviorSubject<PopupState> state = BehaviorSubject.createDefault(PopupState.Closed);

	private final int boxId;
	private boolean enabled = true;

	private Mesh plusIcon;
	private Mesh lockIcon;
	private Mesh menuIcon;
	private Mesh selectionFrame;

	/**
	 * Set only by updateNdcRect and null until the first relayout; updateGraphic and
	 * layoutSelectionFrame read it, so they must run after it.
	 */
	protected RectF ndcRect;
	/**
	 * viewport3 feeds glViewport and clipRect feeds glScissor; both are recomputed by
	 * updateViewport.
	 */
	protected RectF viewport3 = new RectF();
	protected RectF clipRect = new RectF();
	/**
	 * Volatile so that a flag set on another thread is seen when prepare checks it.
	 */
	protected volatile boolean layoutPending = false;
	/**
	 * Maps ndcRect onto the fitted content rect; it is replaced whenever updateGraphic runs.
	 */
	protected RectTransform frame = RectTransform.fullScreen();

	private boolean selected;

	@SuppressLint("CheckResult")
	protected PreviewBox(int id, PaneListener layer, PaneEnvironment env) {
		this.layer = layer;
		this.boxId = id;
		this.content = new ObjectTouchHandler(env);
		// Only the box with id 0 starts selected, which matches the manager's initial active pane,
		// the first static box.
		selected = id == 0;
		state.subscribe(this::updateFrameColor);
	}

	/**
	 * The layout is rebuilt only when needsResize reports a change in the frame's size or
	 * rotation, not on every frame.
	 */
	private void updateFromFrame(CapturedFrame frame) {
		if (needsResize(frame)) {
			applyRotation(frame.getSize(), frame.getRotation());
			updateGraphic();
		}
	}

	/**
	 * Places the menu icon for the current orientation with a padding in pixels; note that the
	 * texture height is passed before its width.
	 */
	private void layoutMenuIcon(RectF r) {
		Texture tex = getTextureCache().getTexture(R.drawable.ic_source_open_menu);
		menuIcon = AspectCalculator.layoutIcon(new Size2(r.width(), r.height()),
				getSize(),
				tex.getHeight(),
				tex.getWidth(),
				getOrientation(),
				getResources().getDimensionPixelSize(R.dimen.preview_box_icon_padding));
	}

	private void layoutLockIcon(RectF r) {
		Size2 viewSize = new Size2(r.width(), r.height());
		Texture tex = getTextureCache().getTexture(R.drawable.ic_lock);
		lockIcon = AspectCalculator.fitIcon(viewSize, tex.getHeight(), tex.getWidth());
	}

	private void layoutPlusIcon(RectF r) {
		Size2 viewSize = new Size2(r.width(), r.height());
		Texture tex = getTextureCache().getTexture(R.drawable.ic_plus);
		plusIcon = AspectCalculator.fitIcon(viewSize, tex.getHeight(), tex.getWidth());
	}

	private void updateGraphic() {
		Size2 rotated = new OrientedSize();
		// With no content viewport yet, the box's own size stands in as the content size.
		if (getViewport2().isEmpty()) {
			rotated.copyOrDefault(getSize());
		} else {
			// Width and height swap when the frame is turned by a quarter
			boolean revert = (getRotation() == 90 || getRotation() == 270);
			// For example, 1280x720 content at rotation 90 becomes 720x1280 before fitting.
			rotated.withSize(revert ? getViewport2().getHeight() : getViewport2().getWidth(),
					revert ? getViewport2().getWidth() : getViewport2().getHeight());
		}
		// The rotated size is fitted into the box size, and the frame maps ndcRect onto that
		// fitted rect.
		RectF resizedRect = GeometryUtils.normalizedFitRect(rotated, getSize());
		frame = RectTransform.fromRectPair(ndcRect, resizedRect);
		PopupState state = getState();
		// The colour is reapplied to the newly built frame transform from the current popup state.
		updateFrameColor(state);
	}

	private void layoutSelectionFrame(RectF r) {
		selectionFrame = AspectCalculator.frameFor(r, ndcRect, getResources().getDimensionPixelSize(R.dimen.preview_box_selection_frame_width));
		selectionFrame.setColor(SELECTED_COLOR);
	}

	/**
	 * Moves r in place so its centre matches the box position's centre. For example, position
	 * centre (300,200) and r centre (100,100) give dx=200 and dy=100. Callers see the shifted r
	 * afterwards.
	 */
	private void updateViewport(RectF r) {
		RectF position = getPosition();
		float dx = position.centerX() - r.centerX();
		float dy = position.centerY() - r.centerY();
		r.left += dx;
		r.right += dx;
		r.top += dy;
		r.bottom += dy;
		// Both rects are converted with flipRectY against the viewport before they reach
		// glViewport and glScissor.
		viewport3 = GeometryUtils.flipRectY(getViewport(), r);
		clipRect = GeometryUtils.flipRectY(getViewport(), getPosition());
	}

	private void updateNdcRect(RectF r) {
		switch (getOrientation()) {
            // In landscape x spans plus or minus the width ratio and y spans 1 to -1. For example,
            // box width 400 in r width 800 gives hw=0.5 and the rect (-0.5,1,0.5,-1). The portrait
            // case scales y the same way.
            case LANDSCAPE:
                float hw = getSize().getWidth() / r.width();
                ndcRect = new RectF(-hw, 1, hw, -1);
                break;
			default:
                float hh = getSize().getHeight() / r.height();
                ndcRect = new RectF(-1, hh, 1, -hh);
                break;
		}
	}

	public ObjectTouchHandler getContent() {
		return content;
	}

	protected Orientation getCurrentOrientation() {
		return orientation;
	}

	protected Size2 getSize() {
		return new Size2(Math.round(getPosition().width()), Math.round(getPosition().height()));
	}

	/**
	 * Boxes without a source never hit. The selectable area is the top-left quarter in landscape
	 * and the top-right quarter otherwise, with edges excluded by the strict comparisons.
	 */
	public boolean hitTestSelectable(float x, float y) {
		if (!isInteractive()) {
			return false;
		}

		RectF fp = getPosition();
		switch (getOrientation()) {
            case LANDSCAPE:
                return (x > fp.left && x < fp.centerX()
						&& y > fp.top && y < fp.centerY());
			default:
                return (x > fp.centerX() && x < fp.right
						&& y > fp.top && y < fp.centerY());
		}
	}

	@Override
	public void onViewportChanged(int viewportWidth, int viewportHeight, Orientation orientation) {
		super.onViewportChanged(viewportWidth, viewportHeight, orientation);
		// Content is relaid first. The renderer gets the new orientation only when the display is
		// ready, and the box then relays itself.
		content.relayout(viewportWidth, viewportHeight, orientation);
		if (Display.current().isReady()) {
			Display.current().getRenderer().setOrientation(orientation);
		}
		relayout();
	}

	protected boolean isFocused() {
		return isSelected();
	}

	@Override
	public StateCallback<PopupState> getStateCallback() {
		// Pushing a state into the subject also runs updateFrameColor through the constructor's
		// subscription.
		return state::onNext;
	}

	@Override
	public PopupState getState() {
		return Objects.requireNonNull(state.getValue());
	}

	@Override
	public Observable<Boolean> observeVisibility() {
		return visibleFlag.hide();
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean isInteractive() {
		return hasSource();
	}

	/**
	 * Deselecting also releases textures, whereas selecting only sets the flag.
	 */
	public void deselectAsync() {
		GlComponent.post(this::deselect);
	}

	@Override
	public void selectAsync() {
		GlComponent.post(this::select);
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEmpty() {
		return !hasSource();
	}

	/**
	 * updateViewport must run first because it shifts r, which layoutSelectionFrame then uses.
	 * updateNdcRect must precede updateGraphic and layoutSelectionFrame, which read ndcRect.
	 */
	protected void relayout() {
		RectF r = GeometryUtils.fitRect(getViewport(), getSize());
		updateViewport(r);
		updateNdcRect(r);
		updateGraphic();
		layoutPlusIcon(r);
		layoutLockIcon(r);
		layoutMenuIcon(r);
		layoutSelectionFrame(r);
	}

	@Override
	protected void setupDraw(EffectPipeline rdr) {
		super.setupDraw(rdr);

		boolean showLock = false;
		boolean showAddIcon = false;

		rdr.resetTransform();

		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		// Everything drawn below is clipped to clipRect until the scissor test is disabled at the
		// end.
		GLES20.glScissor(Math.round(clipRect.left), Math.round(clipRect.top), Math.round(clipRect.width()), Math.round(clipRect.height()));

		// Without a source, a selected box draws its placeholder frame normally. Any other box
		// draws it with additive blending, and blending is then set back to standard alpha
		// blending.
		if (!hasSource()) {
			if (isSelected()) {
				rdr.draw(frame);
			} else {
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
				rdr.drawSimple(frame);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}

			// Exactly one of the lock and add icons is shown: the lock when disabled and the plus
			// when enabled.
			showLock = !isEnabled();
			showAddIcon = isEnabled();

		} else {
			CapturedFrame texture = getTexture();
			// The effect handle is applied only when the box is not focused.
			ShaderEffect handle = isFocused() ? null : targetHandle;
			if (texture != null) {
				updateFromFrame(texture);
				rdr.drawWithOptionalEffect(frame, texture.getFrame(), handle);
				// The frame obtained from getTexture has its reference released right after
				// drawing; when it is null, only the placeholder frame is drawn.
				texture.releaseRef();
			} else {
				rdr.draw(frame);
			}
		}

		// Overlay content goes above the frame, and the icons and selection frame are drawn on top
		// in this order.
		getContent().draw(rdr);

		if (showLock) {
			rdr.drawWithEffect(lockIcon, getTextureCache().getTexture(R.drawable.ic_lock));
		}

		if (showAddIcon) {
			rdr.drawWithEffect(plusIcon, getTextureCache().getTexture(getPlusIconRes()));
		}

		// The selection frame can be null before the first relayout, so the null check is needed.
		if (isSelected() && selectionFrame != null) {
			rdr.drawSimple(selectionFrame);
		}

		if (isInteractive()) {
			rdr.drawWithEffect(menuIcon, getTextureCache().getTexture(getMenuIconRes()));
		}

		// Turning the scissor off keeps later draws outside this box from being clipped.
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		Overlay.checkGlError("PreviewBox GL failure");
	}

	@Override
	public int getId() {
		return boxId;
	}

	@Override
	protected void onPositionChanged(OrientedRect r) {
		// Only the viewport rects are recentred here; the NDC rect, frame and icons keep their
		// last layout until the next relayout.
		super.onPositionChanged(r);
		layer.onStateChanged(this);
		RectF fr = GeometryUtils.fitRect(getViewport(), getSize());
		updateViewport(fr);
	}

	@Override
	protected void setupViewport() {
		GLES20.glViewport(Math.round(viewport3.left), Math.round(viewport3.top), Math.round(viewport3.width()), Math.round(viewport3.height()));
	}

	private int getPlusIconRes() {
		PopupState state = getState();
		return state == PopupState.Closed ? R.drawable.ic_plus : R.drawable.ic_plus_rotated;
	}

	private int getMenuIconRes() {
		PopupState state = getState();
		return state == PopupState.Closed ? R.drawable.ic_source_open_menu : R.drawable.ic_source_close_menu;
	}

	private void dispatchEvent(DraggableOverlay effect) {
		content.addObject(effect);
	}

	/**
	 * A failure while releasing content is logged rather than thrown, so marking dirty always
	 * completes.
	 */
	@Override
	public final void markDirty() {
		super.markDirty();
		try {
			getContent().release();
		} catch (Exception e) {
			LoggerFacade.error(TAG, e);
		}
	}

	@Override
	public void prepare() {
		super.prepare();
		content.prepare();
		// The flag is cleared only after relayout returns, so a relayout that throws stays
		// pending.
		if (layoutPending) {
			relayout();
			layoutPending = false;
		}
	}

	/**
	 * Returns the menu icon's centre converted from NDC into position coordinates, or (0,0) before
	 * any layout has built the icon.
	 */
	@Override
	public PointF getFocusPoint() {
		if (menuIcon == null) {
			return new PointF(0, 0);
		}
		RectF iconRect = menuIcon.getBounds();
		PointF p = GeometryUtils.ndcToPoint(iconRect.centerX(), iconRect.centerY(), getPosition());
		return p;
	}

	private void deselect() {
		selected = false;
		releaseTextures();
	}

	private void select() {
		selected = true;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	private void updateFrameColor(PopupState state) {
		frame.setColor(state == PopupState.Closed ? CLOSED_COLOR : OPEN_COLOR);
	}

	@Override
	public String toString() {
		return "PreviewBox: " + getId();
	}

	@Override
	public void addEffect(ObjectEffect effect) {
		// The wrapper is created and the analytics event is reported on the calling thread; only
		// adding the wrapper to the content is posted.
		final DraggableOverlay transformable = new DraggableOverlay(effect);
		AnalyticsEvents.reportEffectAdded("Object");
		GlComponent.post(() -> dispatchEvent(transformable));
	}
}
