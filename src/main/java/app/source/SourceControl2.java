/*
 * Declares pause, resume, toggle, touch handling and camera type lookup for a source.
 */
package app.source;

public interface SourceControl2 {

	void pause();
	void resume();
	void toggle();
	boolean onTouch(float x, float y);
	CameraType getInfo();

}
