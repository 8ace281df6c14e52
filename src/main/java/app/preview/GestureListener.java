/*
 * Callbacks for tap, scroll, long press, pinch, finger down and up, plus resetting and dropping a
 * pressed item; the boolean results report whether the gesture was handled.
 */
package app.preview;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

interface GestureListener {
	boolean onSingleTap(MotionEvent e);

	boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

	boolean onLongPress(MotionEvent e);

	boolean onScale(ScaleGestureDetector detector);

	boolean onScaleBegin(ScaleGestureDetector detector);

	boolean onUp(MotionEvent event);

	boolean onDown(MotionEvent e);

	void onReset();

	void clearPressed();
}
