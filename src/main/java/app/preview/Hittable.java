package app.preview;

import app.media.Corner;
import app.media.Rotation;

/**
 * A touch target positioned by rotation and corner, with a prepare and release lifecycle.
 */
interface Hittable {
	void setBounds(Rotation rotation, Corner corner);
	void prepare();

	void release();

	boolean contains(float touchX, float touchY);
}
