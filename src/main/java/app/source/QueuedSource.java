/*
 * Base for sources whose video another component draws into the inherited Surface and whose audio
 * frames arrive through enqueueFrame, waiting in a BoundedQueue for pollFrame. Audio is ignored
 * until the first video frame has been drawn.
 */
package app.source;

import app.audio.AudioFrame;
import app.media.BoundedQueue;
import app.render.DefaultRenderer;
import app.render.OemRenderer;

import com.bravaren.manycam.ui.activity.start.SourceState;

import audiosource.AudioSource2;

import sources.MediaSource;

public abstract class QueuedSource extends SurfaceSource implements AudioSource2 {
	protected final BoundedQueue <AudioFrame> frameQueue;
	/**
	 * Set once onFrameDrawn has run; until then enqueueFrame, dropFrame and pollFrame do nothing.
	 */
	protected boolean frameReady;
	private int width, height;

	public QueuedSource( MediaSource context, SourceListener host) {
		super( context, host);
		frameReady = false;
		width = height = 0;
		frameQueue = new BoundedQueue<>( 107);
	}

	@Override
	protected int getHeight() {
		return height;
	}

	@Override
	protected int getWidth() {
		return width;
	}

	@Override
	protected OemRenderer createRenderer() {
		return new DefaultRenderer();
	}

	@Override
	protected void onFrameDrawn( long ts) {
		frameReady = true;
	}

	public void enqueueFrame( AudioFrame frame) {
		if( !frameReady) return;
		synchronized( frameQueue) {
			frameQueue.add( frame);
			// Wakes any thread waiting on the queue's monitor.
			frameQueue.notify();
		}
	}

	public void onSizeChanged( int width, int height) {

		// Only a real change reconfigures the surface buffer, e.g. 1280×720 reported twice calls
		// configureSize once.
		if( this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			configureSize( width, height, 0);
		}
	}
	
	@Override
	public void dropFrame() {
		if( !frameReady) return;
		frameQueue.poll();
	}

	@Override
	public AudioFrame pollFrame() {
		if( !frameReady) return null;
		boolean empty = frameQueue.isEmpty();
		if( !empty) {
			return frameQueue.poll();
		}
		return null;
	}

	@Override
	protected void onStartSource() {
		setState( SourceState.SelectRemoteDevice);
	}

	@Override
	protected void onStopSource() {
		setState( SourceState.None);
	}

	protected void onError( String message) {
		reportError( message);
	}
}
