/*
 * A queued video source fed by a video call. It registers itself with the injected sink as the
 * fallback source when started, and clears that registration when stopped. Of the call callbacks,
 * only onConnected acts, by marking the source ready. Errors go to the base class, and the other
 * callbacks do nothing.
 */
package app.call;

import app.di2.Injector;
import audiosource.AudioSourceObserver;
import app.source.QueuedSource;
import app.source.SourceListener;
import sources.VideoCallSource;

import javax.inject.Inject;

public class VideoCallInput
		extends QueuedSource
		implements CallListener {

	private static final String TAG = "q";

	@Inject AudioSourceObserver sink;

	@Override
	public String getName() {
		return "Video Call Input";
	}

	public boolean isLocal() {
		return false;
	}

	@Override
	public String getTag() {
		return TAG;
	}

	public VideoCallInput(VideoCallSource s, SourceListener l) {
		super(s, l);
		Injector.inject(this);
	}

	@Override
	protected void onStartSource() {
		super.onStartSource();
		sink.onFallbackSource(this);
	}

	@Override
	protected void onStopSource() {
		super.onStopSource();
		sink.onFallbackSource(null);
	}

	@Override
	public void onDialing() {
	}

	@Override
	public void onRinging() {
	}

	@Override
	public void onHangUp() {
	}

	@Override
	public void onConnected() {
		setReady(true);
	}

	@Override
	public void onError(String error) {
		super.onError(error);
	}
}
