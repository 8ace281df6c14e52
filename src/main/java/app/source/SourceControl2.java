package app.source;

/**
 * Playback controls shared by sources.
 */
public interface SourceControl2 {

	void pause();
	void resume();
	/**
	 * Returns whether the scroll was consumed.
	 */
	boolean onScroll(float x, float y);
	CameraType getInfo();

}
