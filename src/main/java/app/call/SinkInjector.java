/*
 * Sets VideoCallInput's package-private sink, used when the source starts and stops.
 */
package app.call;

import audiosource.AudioSourceObserver;

public final class SinkInjector {

	public static void injectSink(VideoCallInput instance, AudioSourceObserver sink) {
		instance.sink = sink;
	}

}
