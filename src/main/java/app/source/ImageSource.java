/*
 * Shows a single still image as a source. onStartSource decodes the picture from the context URI
 * on the calling thread, finds its rotation from MediaStore or else from EXIF, and copies the
 * pixels into a buffer. uploadImage then runs on the handler thread: it uploads the pixels into an
 * input texture and draws them once, rotated, into an output texture wrapped in a CapturedFrame.
 * The ready flag is false between those two steps, so getRenderTarget returns null until the drawn
 * frame exists and the same frame after that. onStopSource posts releaseImage to the same handler.
 */
package app.source;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.bravaren.manycam.R;
import com.bravaren.manycam.ui.activity.start.SourceState;

import app.gl.FrameBuffer;
import app.gl.Matrix2;
import app.logging.LoggerFacade;
import app.preview.Overlay;
import app.render.RgbaRenderer;
import app.texture.RgbaTexture;

import app.render2.CapturedFrame;

import transform.RectTransform;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public class ImageSource extends TextureBaseSource {
	private final static String logTag = "v";
	private RgbaTexture inputTexture, outputTexture;
	private RgbaRenderer matrixRenderer;
	private FrameBuffer eglHelper;
	private CapturedFrame renderTarget;
	private int imageWidth, imageHeight, orientation;

	public ImageSource( sources.ImageSource context, SourceListener host) {
		super( context, host);
	}

	/**
	 * Returns the MediaStore orientation column of the first row, or -1 when the query gives no
	 * cursor, no row or no column, or throws; -1 is what makes onStartSource fall back to EXIF.
	 */
	private int readOrientation( Uri uri) {
		int rotation = -1;
		try ( Cursor cursor = getAppContext().getContentResolver().query( uri, new String[] {
				MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null)) {

			if( cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0) {
				rotation = cursor.getInt( 0);
			}
		} catch( Exception e) {
			LoggerFacade.error( logTag, e);
		}
		return rotation;
	}

	/**
	 * Runs on the handler thread, where the GL objects are created. The bitmap is recycled only
	 * after its pixels, already copied into data, are uploaded, and ready is set last so
	 * getRenderTarget never returns a half-built frame.
	 */
	private void uploadImage( ByteBuffer data, Bitmap imageBitmap) {
		inputTexture = getResourcePool().createTexture( "Image Source In", imageWidth, imageHeight);
		inputTexture.upload( imageWidth, imageHeight, data);
		outputTexture = getResourcePool().createTexture( "Image Source Out", imageWidth, imageHeight);
		renderTarget = new CapturedFrame( outputTexture);
		renderTarget.setRotation( orientation);

		matrixRenderer = new RgbaRenderer();
		eglHelper = getResourcePool().createFramebuffer();
		drawImage();
		imageBitmap.recycle();
		setReady( true);
	}

	private void releaseImage() {
		getResourcePool().releaseTexture( inputTexture);
		getResourcePool().releaseTexture( outputTexture);
		getResourcePool().releaseFramebuffer( eglHelper);
		if( matrixRenderer != null) matrixRenderer.release();
	}

	/**
	 * Builds a rotation about the z axis by orientation degrees, e.g. 90 for an image tagged
	 * ROTATE_90, and draws the input texture through it into the output texture over the full
	 * image size; nothing is drawn if the framebuffer cannot attach the output.
	 */
	private void drawImage() {
		Matrix2 matrix = new Matrix2();
		Matrix.rotateM( matrix.values, 0, orientation, 0, 0, 1);
		GLES20.glViewport( 0, 0, imageWidth, imageHeight);
		if( eglHelper.attachTexture( renderTarget.getFrame())) {
			GLES20.glClearColor( 0, 0, 0, 0);
			matrixRenderer.drawImage( RectTransform.FLIPPED, matrix, inputTexture);
			eglHelper.unbind();
			GLES20.glFlush();
			Overlay.checkGlError( "ImageSource render failed");
		}
	}

	/**
	 * Any other EXIF value, including the flipped and transposed ones and a missing tag, maps to
	 * 0.
	 */
	private int orientationToDegrees( ExifInterface exif) {
		int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch( orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	@Override
	public String getTag() {
		return logTag;
	}

	@Override
	public CapturedFrame getRenderTarget() {
		if( renderTarget == null || !isReady()) {
			return null;
		}
		// The frame's reference count is raised for each caller before it is handed out.
		renderTarget.addRef();
		return renderTarget;
	}

	@Override
	protected void onStartSource() {
		Bitmap imageBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			sources.ImageSource imageContext = (sources.ImageSource)getContext();
			InputStream in = getAppContext().getContentResolver().openInputStream( imageContext.getUri());
			// A null result from decodeStream becomes a NullPointerException here and ends in the
			// generic open-failure error below.
			imageBitmap = Objects.requireNonNull( BitmapFactory.decodeStream( in, null, options));
			orientation = readOrientation( imageContext.getUri());
			// If the content provider gives no orientation, read it from the raw EXIF data.
			if( orientation == -1) {
				in = Objects.requireNonNull( getAppContext().getContentResolver().openInputStream( imageContext.getUri()));
				orientation = orientationToDegrees( new ExifInterface( in));
			}
			imageWidth = imageBitmap.getWidth();
			imageHeight = imageBitmap.getHeight();
		} catch( OutOfMemoryError e) {
			// An image too large to decode gets its own message instead of the generic one; either
			// error returns before the ready flag, state or upload are touched.
			showError( R.string.err_image_is_too_large);
			return;
		} catch( Exception e) {
			showError( R.string.err_failed_to_open_image);
			LoggerFacade.error( logTag, e);
			return;
		}
		// For an ARGB_8888 bitmap this is four bytes per pixel, e.g. 4000×3000 gives 48,000,000
		// bytes; the position is reset to 0 after the copy so the upload reads from the start.
		final ByteBuffer imageData = ByteBuffer.allocate( imageBitmap.getByteCount());
		imageData.position( 0);
		imageBitmap.copyPixelsToBuffer( imageData);
		imageData.position( 0);
		final Bitmap finalImageBitmap = imageBitmap;
		// Clearing ready before posting keeps getRenderTarget returning null until uploadImage
		// finishes on the handler thread.
		setReady( false);
		getHandler().post( () -> uploadImage( imageData, finalImageBitmap));
		setState( SourceState.SelectImage);
	}

	@Override
	protected void onStopSource() {
		LoggerFacade.info( logTag, "Stopping image source");
		setState( SourceState.None);
		// Released on the handler thread, where the textures, framebuffer and renderer were
		// created.
		getHandler().post( this::releaseImage);
	}

	@Override
	public String getName() {
		return "Image Source";
	}
}
