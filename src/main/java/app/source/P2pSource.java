/*
 * Shows a remote device's stream as a source with queued audio. Starting opens a RemoteConnection
 * to the device in the context, which draws video into the inherited Surface and pushes audio
 * frames and size changes into QueuedSource through streamListener. The connection's onConnected
 * callback calls startSource, and its errors go to onError. While paused, frames are thrown away
 * as they are polled.
 */
package app.source;

import com.bravaren.manycam.R;

import app.audio.AudioFrame;
import app.contacts.Device;
import app.di2.Injector;
import app.logging.LoggerFacade;
import app.webrtc.ConnectionCallbacks;
import app.webrtc.FrameObserver;
import app.webrtc.RemoteConnection;

import audiosource.AudioSourceObserver;

import javax.inject.Inject;

import sources.RemoteDeviceSource;

public class P2pSource extends QueuedSource {
	private final static String logTag = "s0";
	private RemoteConnection p2pSession;
	@Inject
	AudioSourceObserver sourceRegistry;
	/**
	 * Set by onPause, cleared by onResume and read by pollFrame.
	 */
	private boolean suspended;

	private final FrameObserver streamListener = new FrameObserver() {

		@Override
		public void onFrame( AudioFrame frame) {
			enqueueFrame( frame);
		}

		@Override
		public void onResize( int width, int height) {
			onSizeChanged( width, height);
		}
	};

	private final ConnectionCallbacks sessionListener = new ConnectionCallbacks() {

		@Override
		public void onConnecting() {
			// Stub
		}

		@Override
		public void onConnected() {
			startSource();
		}

		@Override
		public void onMessage( String message) {
			// Stub
		}

		@Override
		public void onDisconnecting() {
			// Stub
		}

		@Override
		public void onError( String message) {
			P2pSource.this.onError( message);
		}

		@Override
		public void onRetry() {
			// Stub
		}

		@Override
		public void onReset() {
			// Stub
		}
	};

	public P2pSource( RemoteDeviceSource context, SourceListener host) {
		super( context, host);
		// Fills the injected sourceRegistry field; P2pSourceAccess can also set it.
		Injector.inject( this);
	}

	@Override
	protected void onAttach() {
		sourceRegistry.onSourceSelected( this);
	}

	@Override
	protected void onDetach() {
		sourceRegistry.onSourceCleared( this);
	}

	@Override
	public String getTag() {
		return logTag;
	}

	@Override
	public String getName() {
		return getAppContext().getString( R.string.p2p_source_name);
	}

	@Override
	public boolean isRunning() {
		return isReady();
	}

	@Override
	public AudioFrame pollFrame() {
		// While suspended, each poll drops one queued frame and returns null, so the queue keeps
		// draining instead of filling up during a pause.
		if( !suspended) return super.pollFrame();
		dropFrame();
		return null;
	}

	@Override
	protected void onPause() {
		suspended = true;
	}

	@Override
	protected void onResume() {
		suspended = false;
	}

	@Override
	protected void onStartSource() {
		// The super call sets the SelectRemoteDevice state before the connection is opened.
		super.onStartSource();
		LoggerFacade.info( logTag, "Starting One Way P2P source");
		sourceRegistry.onSourcePromoted( this);
		Device remoteDevice = ((RemoteDeviceSource)getContext()).getRemoteDevice();
		// The Surface is passed as a method reference rather than as a value.
		p2pSession = new RemoteConnection( remoteDevice, null, false,
				sessionListener, streamListener, this::getSurface);
		p2pSession.start();
	}

	@Override
	public void unregister() {
		sourceRegistry.onSourceReleased( this);
	}

	@Override
	protected void onStopSource() {
		LoggerFacade.info( logTag, "Stopping P2P source");
		// Nulling the session makes a second stop skip the connection.
		if( p2pSession != null) {
			p2pSession.stop();
			p2pSession = null;
		}
		sourceRegistry.onSourceRemoved( this);
		super.onStopSource();
	}

	@Override
	public void register() {
		sourceRegistry.onSourceAdded( this);
	}
}
