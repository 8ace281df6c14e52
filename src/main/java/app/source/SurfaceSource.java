/*
 * Gives a source a Surface that producers draw into, backed by a SurfaceTexture on a GL texture.
 * Each new frame is handled on the source's handler thread: the texture is latched, subclass hooks
 * may skip it, it is drawn into the current CapturedFrame, and processFrame plus onFrameDrawn run
 * after an optional delay. Subclasses supply the renderer and may override the timing hooks. The
 * GL objects are created and released on the handler thread.
 */
package app.source;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import app.gl.FrameBuffer;
import app.gl.TextureHandle;
import app.logging.LoggerFacade;
import app.preview.Overlay;
import app.render.OemRenderer;

import app.render2.CapturedFrame;

import org.webrtc.ThreadUtils;

import sources.MediaSource;

public abstract class SurfaceSource extends TextureBaseSource {
	private SurfaceTexture surfaceTexture;
	private Surface surface;
	private FrameBuffer eglContext;
	private OemRenderer renderer;
	private TextureHandle textureTarget;

	protected SurfaceSource(MediaSource context, SourceListener host) {
		super( context, host);
		// Blocks until setupSurface has run on the handler thread, so getSurface is non-null once
		// the constructor returns.
		ThreadUtils.invokeAtFrontUninterruptibly( getHandler(), this::setupSurface);
	}

	private void onFrameReady( SurfaceTexture surfaceTexture) {
		renderFrame( surfaceTexture);
	}

	/**
	 * The frame-available listener may fire on another thread, so rendering is posted to the
	 * handler, where the GL objects live.
	 */
	private void onFrameAvailable( SurfaceTexture texture) {
		getHandler().post( () -> onFrameReady( texture));
	}

	private void deliverFrame( long ts) {
		try {
			processFrame();
			onFrameDrawn( ts);
		} catch( Throwable e) {
			// Errors are logged and reported rather than thrown on the handler thread.
			LoggerFacade.error( getTag(), e);
			reportError( e.getLocalizedMessage());
		}
	}

	private void renderFrame( SurfaceTexture surfaceTexture) {
		try {
			// The timestamp is read after updateTexImage, which latches the frame it belongs to.
			surfaceTexture.updateTexImage();
			long ts = surfaceTexture.getTimestamp();
			onFrameUpdated( ts);
			if( shouldSkipFrame( ts)) {
				onFrameSkipped();
				return;
			}

			// Convert the texture into output buffer
			renderToOutput();
			long delay = getFrameDelay( ts);
			// getFrameDelay is in nanoseconds and postDelayed takes milliseconds, e.g. 33,000,000
			// ns becomes 33 ms; the default delay is 0.
			getHandler().postDelayed( () -> deliverFrame( ts), delay / 1000 / 1000);
		} catch( Throwable e) {
			LoggerFacade.error( getTag(), e);
			reportError( e.getLocalizedMessage());
		}
	}

	private void renderToOutput() {
		CapturedFrame vf = getCapturedFrame();
		// Nothing is drawn when no CapturedFrame is available.
		if( vf != null) {
			GLES20.glViewport( 0, 0, getWidth(), getHeight());
			if( eglContext.attachTexture( vf.getFrame())) {
				GLES20.glClearColor( 0, 0, 0, 0);
				renderer.drawTexture( textureTarget.getTextureId());
				eglContext.unbind();
				GLES20.glFlush();
			}
			Overlay.checkGlError( "Render to output failed");
		}
	}

	public Surface getSurface() {
		return surface;
	}

	protected abstract OemRenderer createRenderer();

	@Override
	protected void release() {
		// Resources are freed by a task queued on the handler, after any work already queued
		// there.
		getHandler().post( this::releaseResources);
		super.release();
	}

	protected void setupSurface() {
		assertGlThread();

		textureTarget = getResourcePool().createTextureHandle();
		surfaceTexture = new SurfaceTexture( textureTarget.getTextureId());
		surfaceTexture.setOnFrameAvailableListener( st->onFrameAvailable( st));
		surface = new Surface( surfaceTexture);
		eglContext = getResourcePool().createFramebuffer();
		renderer = createRenderer();
	}

	protected void releaseResources() {
		assertGlThread();

		if( surface != null) {
			surface.release();
			surface = null;
		}
		if( surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		getResourcePool().releaseTextureHandle( textureTarget);
		getResourcePool().releaseFramebuffer( eglContext);
		if( renderer != null) renderer.release();
	}

	protected void setMirror( boolean mirror) {
		renderer.setFlipped( mirror);
	}

	protected void configureSize( int width, int height, int angle) {
		// For 90 or 270 degrees the buffer gets swapped sizes, e.g. 640×480 at 90 becomes 480×640.
		boolean fliped = ( angle == 90) || (  angle == 270);
		int bw, bh;
		if( fliped) {
			bw = height; bh = width;
		} else {
			bw = width; bh = height;
		}
		surfaceTexture.setDefaultBufferSize( bw, bh);
		renderer.drawOverlay(angle);
	}

	protected void onFrameUpdated( long ts) {
		// Stub
	}

	protected void onFrameDrawn( long ts) {
		// Stub
	}

	protected long getFrameDelay( long ts) {
		return 0;
	}

	protected boolean shouldSkipFrame( long ts) {
		return false;
	}

	protected void onFrameSkipped() {
		// Stub
	}
}
