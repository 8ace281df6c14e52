/*
 * Combines Source and SourceControl2 into the contract of a running source: register and
 * unregister calls, its MediaSource context, RxJava streams of running, session, start and state
 * changes, the frame it renders, orientation changes, and reset, deactivate and stop.
 */
package app.source;

import android.util.Pair;

import app.screen.Orientation;

import com.bravaren.manycam.ui.activity.start.FlashState;
import com.bravaren.manycam.ui.activity.start.SourceState;
import com.bravaren.manycam.ui.activity.start.PlaybackAction;

import app.render2.CapturedFrame;

import io.reactivex.Observable;

import sources.MediaSource;

public interface ActiveSource extends Source, SourceControl2 {

	void unregister();
	void register();
	MediaSource getContext();
	Observable<Boolean> getRunningFlow();
	Observable<Pair<PlaybackAction, Boolean>> getSessionFlow();
	CapturedFrame getRenderTarget();
	void onOrientationChanged( Orientation orientation);
	Observable<FlashState> getStartFlow();
	Observable<SourceState> getStateFlow();
	void reset();
	void deactivate();
	void stop();

}
