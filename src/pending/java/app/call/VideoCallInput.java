package app.call;

import app.di2.Injector;
import observer.AudioSourceObserver;
import app.source.QueuedSource;
import app.source.SourceListener;
import sources.VideoCallSource;

/**
 * Feeds frames received from the remote side of a call into the source pipeline and reacts to call
 * progress.
 */
public class VideoCallInput
		extends QueuedSource
		implements CallListener {

	/**
	 * Short tag returned by getTag to identify this source.
	 */
	private static final String TAG = "q";

	AudioSourceObserver sink;

	@Override
	public String getDisplayName() {
		return "Video Call Input";
	}

	@Override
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
		// Registers as the sink's input only while started; onStopSource clears it again with
		// null.
		sink.setInput(this);
	}

	@Override
	protected void onStopSource() {
		super.onStopSource();
		sink.setInput(null);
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
		// The source becomes ready only once the call is connected.
		markReady();
	}

	@Override
	public void onError(String error) {
		super.onError(error);
	}
}
