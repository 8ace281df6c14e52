package app.call;

import observer.AudioSourceObserver;

/**
 * Assigns the sink dependency into the package-private field of VideoCallInput.
 */
public final class SinkInjector {

	public static void injectSink(VideoCallInput instance, AudioSourceObserver sink) {
		instance.sink = sink;
	}

}
