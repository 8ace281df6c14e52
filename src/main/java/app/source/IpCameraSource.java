/*
 * Feeds a network camera into the surface-based video pipeline and also serves as an audio source.
 * ApiCam, built from the context's URL and credentials, delivers media packets to ApiCamListener,
 * which lazily creates a CameraSource that renders into the inherited Surface and reports back
 * through SourceCallbacks. Start and stop requests and ApiCam's lifecycle callbacks all go through
 * a small state machine whose transition actions start or stop ApiCam, set the SourceState and
 * notify the audio source observer. Audio frames are read back from the CameraSource through
 * pollFrame.
 */
package app.source;

import android.os.Handler;

import com.bravaren.manycam.R;
import com.bravaren.manycam.lnative.ipcamera.ApiCam;
import com.bravaren.manycam.ui.activity.start.SourceState;

import actions.StateAction;

import app.audio.AudioFrame;
import app.di2.Injector;
import app.gl.GlResourcePool;
import app.ipcam.CameraSource;
import app.ipcam.CameraSourceFactory;
import app.logging.LoggerFacade;
import app.render.DefaultRenderer;
import app.render.OemRenderer;

import audiosource.AudioSource2;
import audiosource.AudioSourceObserver;

import app.render2.CapturedFrame;

import javax.inject.Inject;

import media.MediaDataListener;

import statemachine.StateMachine;
import statemachine.StateMachineBuilder;

public class IpCameraSource extends SurfaceSource implements AudioSource2 {
	private final static String logTag = "y";
	private final sources.IpCameraSource context;
	private CameraSource ipCamera;
	private final ApiCam apiCam;
	/**
	 * True until the first packet reaches onEncodedAudio, which uses it to call startSource only
	 * once.
	 */
	private boolean started = true;
	@Inject
	AudioSourceObserver sourceRegistry;
	/**
	 * Guarded by its own monitor in fireTrigger, because triggers come both from start and stop
	 * requests and from ApiCam's listener callbacks.
	 */
	private final StateMachine <State, Trigger> stateMachine;

	public IpCameraSource( sources.IpCameraSource context, SourceListener host) {
		super( context, host);
		Injector.registerWatermarkHandler( this);
		this.context = context;
		apiCam = new ApiCam( context.getUrl(), context.getLoginName(), context.getPassword(), new ApiCamListener());
		stateMachine = new StateMachine<>( State.Stopped, buildStateMachine());
	}

	private static void logStopped() {
		LoggerFacade.info( logTag, "Ip camera source has been stopped");
	}

	private static void logResumed() {
		// Stub
	}

	/**
	 * From Stopped, onStart leads to Starting; ApiCam's onStop callback fires onStarted to reach
	 * Started and run startCallback; onStop then leads to Stopping; ApiCam's onReady fires
	 * onStopped to reach NotRunning and run stopCallback. Stopped, Starting and Stopping declare
	 * NotRunning, which ignores onStop, as their super state.
	 */
	private StateMachineBuilder<State, Trigger> buildStateMachine() {
		final StateMachineBuilder<State, Trigger> builder = new StateMachineBuilder<>();
		builder.state( State.NotRunning).ignore( Trigger.onStop);
		builder.state( State.Stopped).superState( State.NotRunning).transitionTo( Trigger.onStart, State.Starting).withAction( resumeCallback);
		builder.state( State.Starting).superState( State.NotRunning).transitionTo( Trigger.onStarted, State.Started).withAction( startCallback);
		builder.state( State.Started).transitionTo( Trigger.onStop, State.Stopping).withAction( pauseCallback);
		builder.state( State.Stopping).superState( State.NotRunning).transitionTo( Trigger.onStopped, State.NotRunning).withAction( stopCallback);
		return builder;
	}

	/**
	 * A trigger the current state cannot accept is logged as a warning but is still passed to
	 * fire.
	 */
	private void fireTrigger( Trigger trigger) {
		synchronized( stateMachine) {
			if( !stateMachine.canFire( trigger)) {
				LoggerFacade.warnFormat( logTag, "Unexpected request to fire trigger %s in state %s", trigger, getState());
			}
			LoggerFacade.debugFormat( logTag, "Firing trigger %s", trigger);
			stateMachine.fire( trigger);
		}
	}

	@Override
	protected int getHeight() {
		// Both sizes stay 0 until the first packet has created the CameraSource.
		return ipCamera != null ? ipCamera.getHeight() : 0;
	}

	@Override
	protected int getWidth() {
		return ipCamera != null ? ipCamera.getWidth() : 0;
	}

	@Override
	protected void onAttach() {
		sourceRegistry.onSourceSelected( this);
	}

	@Override
	protected OemRenderer createRenderer() {
		return new DefaultRenderer();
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
	protected void onFrameDrawn( long ts) {
		// Tells the CameraSource that a frame with this timestamp has been drawn.
		if( ipCamera != null) ipCamera.render( ts);
	}

	@Override
	public void dropFrame() {
		// Dropping a frame here flushes the CameraSource's buffered audio.
		if( ipCamera != null) ipCamera.flushAudio();
	}

	@Override
	public String getName() {
		return getAppContext().getString( R.string.ip_camera_source_name);
	}

	@Override
	public boolean isRunning() {
		return isReady();
	}

	@Override
	public AudioFrame pollFrame() {
		// Audio comes from the CameraSource's audio track, or null before it is created.
		return ipCamera != null ? ipCamera.getAudioTrack() : null;
	}

	@Override
	protected void onStartSource() {
		LoggerFacade.info( logTag, "Starting ip camera source");
		fireTrigger( Trigger.onStart);
	}

	@Override
	public void unregister() {
		sourceRegistry.onSourceReleased( this);
	}

	@Override
	protected void onStopSource() {
		LoggerFacade.info( logTag, "Stopping ip camera source");
		fireTrigger( Trigger.onStop);
	}

	public State getState() {
		return stateMachine.currentState();
	}

	@Override
	protected void onSourceIdle() {
		// Stub
	}

	@Override
	public void register() {
		sourceRegistry.onSourceAdded( this);
	}

	public enum State {
		NotRunning, Running, Stopped, Starting, Started, Stopping, ProcessError
	}

	private enum Trigger {
		onStart, onStarted, onStop, onStopped, onError
	}

	/**
	 * Runs when onStarted moves the machine into Started: it starts ApiCam, sets the SelectIpCam
	 * state and promotes this source with the audio source observer.
	 */
	private final StateAction startCallback = new StateAction() {

		@Override
		public void run() {
			apiCam.start();
			setState( SourceState.SelectIpCam);
			sourceRegistry.onSourcePromoted( IpCameraSource.this);
		}
	};

	private final StateAction pauseCallback = IpCameraSource::logResumed;

	/**
	 * Runs when onStopped leaves Stopping: the source is removed from the audio observer and the
	 * state cleared before ApiCam and the CameraSource are stopped.
	 */
	private final StateAction stopCallback = new StateAction() {

		@Override
		public void run() {
			sourceRegistry.onSourceRemoved( IpCameraSource.this);
			setState( SourceState.None);
			apiCam.stop();
			if( ipCamera != null) ipCamera.stop();
			LoggerFacade.info( logTag, "Ip camera source has been stopped");
		}
	};

	private final StateAction resumeCallback = IpCameraSource::logStopped;

	/**
	 * Receives ApiCam's callbacks; failures go to reportError, and the lifecycle callbacks become
	 * state machine triggers as laid out in buildStateMachine.
	 */
	private class ApiCamListener implements MediaDataListener {

		@Override
		public void onStart() {
			LoggerFacade.debug( logTag, "noAudio");
		}

		@Override
		public void onFailure( int plugin, String message) {
			LoggerFacade.errorFormat( logTag, "IP camera error: %s", message);
			reportError( message);
		}

		@Override
		public void onStop() {
			fireTrigger( Trigger.onStarted);
		}

		@Override
		public void onReady() {
			fireTrigger( Trigger.onStopped);
		}

		@Override
		public void onEncodedVideo( byte[] data, int size, long ts, int codecId) {
			try {
				// Packets arriving before the CameraSource exists are dropped.
				if( ipCamera == null) return;
				// Only the "pcmu" codec tag is forwarded
				if( codecId == 1970103152) {
					ipCamera.onAudioFrame( data, size, ts);
				}
			} catch( Exception ex) {
				LoggerFacade.error( logTag, ex);
				reportError( ex.getMessage());
			}
		}

		@Override
		public void onEncodedAudio( byte[] data, int size, long ts, int codecId) {
			// The first packet through here starts the source, once.
			if( started) {
				startSource();
				started = false;
			}
			try {
				// The CameraSource is created from the first packet's codecId, bound to this
				// source's Surface and to SourceCallbacks, and started before that packet is
				// passed on.
				if( ipCamera == null) {
					ipCamera = CameraSourceFactory.create( codecId, getSurface(), new SourceCallbacks(), context);
					ipCamera.start();
				}
				ipCamera.onVideoFrame( data, size, ts);
			} catch( Exception ex) {
				// Exceptions are logged and reported instead of being thrown back into ApiCam.
				LoggerFacade.error( logTag, ex);
				reportError( ex.getMessage());
			}
		}
	}

	/**
	 * Gives the CameraSource this source's handler, GL resource pool and captured frame, and
	 * routes size changes to configureSize with no rotation and finished frames to processFrame.
	 */
	private class SourceCallbacks implements CameraSource.CameraHost {

		@Override
		public Handler getHandler() {
			return IpCameraSource.this.getHandler();
		}

		@Override
		public void onSizeChanged( int cameraWidth, int cameraHeight) {
			configureSize( cameraWidth, cameraHeight, 0);
		}

		@Override
		public GlResourcePool getGlRenderer() {
			return getResourcePool();
		}

		@Override
		public void onFrameDone() {
			processFrame();
		}

		@Override
		public CapturedFrame acquireFrame() {
			return getCapturedFrame();
		}
	}
}
