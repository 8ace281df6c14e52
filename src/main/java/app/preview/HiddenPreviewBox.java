package app.preview;

import app.gl.EffectPipeline;
import com.bravaren.manycam.CallMode;

/**
 * Off-screen box with fixed id 256. It draws nothing, and its state changes and environment
 * callbacks do nothing.
 */
public class HiddenPreviewBox extends PreviewBox {

	private static void ignoreEvent(Item item) {
		// State changes of the hidden box are ignored
	}

	protected HiddenPreviewBox() {
		// The id 256 lies outside the static ids 0-3, so it gets its own slot in boxesById.
		super(256, HiddenPreviewBox::ignoreEvent, new PaneEnvironment() {
			@Override
			public void setGestureListener(GestureListener gestureListener) {}

			@Override
			public void setVisibleState(boolean expanded) {}

			@Override
			public void onDismiss() {}
		});
	}

	@Override
	protected void setupDraw(EffectPipeline rdr) { }

	/**
	 * Shows a source only outside the standard mode, where the live box or the call may show it.
	 */
	@Override
	protected boolean isActive() {
		return getController().getVideoMode() != CallMode.Standard && hasSource();
	}

	public boolean isScalable() {
		return false;
	}

	public boolean isRotatable() {
		return false;
	}

	@Override
	public String toString() {
		return "Hidden preview box";
	}
}
