/*
 * Drives a CameraX Preview into the surface supplied by SurfaceSource and keeps the reported frame
 * size, rotation and mirroring in step with the display. onStartSource fetches the process camera
 * provider asynchronously. onCameraProviderReady then builds the Preview and attaches a surface
 * provider and a capture-session callback, and bindUseCases binds it and sets up flash and zoom.
 * Transformation updates and orientation changes both run on the source handler's thread and share
 * rotatedSize, sensorRotation and lastDisplayRotation. Stopping or switching unbinds on the main
 * thread, then blocks the caller on previewLatch until the surface release is reported.
 */
package app.source

import android.hardware.camera2.CameraCaptureSession
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import com.google.common.util.concurrent.ListenableFuture
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.activity.start.FlashState
import com.bravaren.manycam.ui.activity.start.SourceState
import app.logging.LoggerFacade
import app.media.OrientedSize
import app.media.Size2
import org.webrtc.ThreadUtils
import app.render.DefaultRenderer
import app.render.OemRenderer
import app.screen.Orientation
import sources.DefaultCameraSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal class CameraXSource(
    info: DefaultCameraSource,
    listener: SourceListener
) : SurfaceSource(info, listener), SourceControl {

    /**
     * Runs on the source handler's looper, so transformation updates share a thread with
     * applyDisplayRotation, which is posted to the same handler.
     */
    private val executor = HandlerExecutor(getHandler().looper)
    /**
     * Output frame size after rotation; getWidth and getHeight report it, and it is transposed
     * whenever a rotation swaps the axes.
     */
    private val rotatedSize: Size2 = OrientedSize()
    /**
     * Replaced each time a surface is provided, and counted down once that surface is released.
     */
    @Volatile
    private var previewLatch = CountDownLatch(1)
    private lateinit var mPreview: Preview

    private lateinit var mCameraProvider: ProcessCameraProvider
    /**
     * Null until the first successful bind; a failed rebind leaves the previous value in place.
     */
    private var cameraBinding: Camera? = null
    /**
     * sensorRotation is the total rotation in degrees from sensor to output frame, seeded from
     * CameraX's rotationDegrees and then shifted by display changes; lastDisplayRotation is the
     * renderer angle those changes are measured from.
     */
    private var sensorRotation = 0
    private var lastDisplayRotation = 0

    /**
     * Zoom range of the bound camera, read in bindUseCases; setVolume clamps to it, and both stay
     * 0 before any bind.
     */
    private var minZoomRatio = 0f
    private var maxZoomRatio = 0f

    /**
     * Transformation update held back while paused; the capture-session callback runs it on
     * configuration or drops it on failure.
     */
    private var pendingRunnable: Runnable? = null
    private var paused = false

    override fun getWidth() = rotatedSize.width

    override fun getHeight() = rotatedSize.height

    override fun createRenderer(): OemRenderer = DefaultRenderer()

    override fun getTag(): String = "CameraX"

    /**
     * Scales the current zoom ratio by volume and clamps it to the camera's range. For example,
     * ratio 2.0 and volume 1.5 request 3.0, which a maximum of 2.5 clamps to 2.5. Does nothing
     * when no camera is bound.
     */
    override fun setVolume(volume: Float) {
        cameraBinding?.apply {
            val normalizedZoom = cameraInfo.zoomState.value!!.zoomRatio
            val scale = normalizedZoom * volume
            cameraControl.setZoomRatio(
                scale.coerceIn(minZoomRatio, maxZoomRatio)
            )
        }
    }

    override fun getName(): String = requireContext().getString(R.string.camera_source_name)

    fun getApiName(): String = "CameraX"

    override fun onStartSource() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            onCameraProviderReady(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    override fun onStopSource() {

        setFlashButtonState(FlashState.Hide)
        // The unbind runs on the main looper while this thread blocks until it returns.
        ThreadUtils.invokeAtFrontUninterruptibly(Handler(Looper.getMainLooper())) {
            unbindCameraOnFrontThread()
        }
        // Waits at most a minute for the latest surface's release callback, ignoring the timeout
        // result. Before any surface request this is the initial latch, which nothing counts down.
        previewLatch.await(1, TimeUnit.MINUTES)

    }

    override fun switchCamera() {
        checkState()
        // Makes the transformation update from the next camera wait until its capture session is
        // configured.
        paused = true
        ThreadUtils.invokeAtFrontUninterruptibly(Handler(Looper.getMainLooper())) {
            unbindCameraOnFrontThread()
        }
        previewLatch.await(1, TimeUnit.MINUTES)
        setStarted(false)
        (context as DefaultCameraSource).toggleCamera()
        // onStartSource only requests the provider; binding happens later on the main executor, so
        // setStarted(true) runs before the new camera is bound.
        onStartSource()
        setStarted(true)
    }

    override fun stopPlayback() {
        checkState()
        cameraBinding?.apply {
            // Toggles the torch: a torch state of ON is read as on and turned off, anything else is
            // turned on.
            val torchOn = cameraInfo.torchState.value == TorchState.ON

            cameraControl.enableTorch(!torchOn)
        }
    }

    /**
     * The argument is unused: applyDisplayRotation reads the renderer's orientation, and posting
     * to the queue front runs it ahead of other queued work.
     */
    override fun onOrientationChanged(orientation: Orientation) {
        getHandler().postAtFrontOfQueue { applyDisplayRotation() }
    }

    private fun bindUseCases() {

        try {
            // The earlier binding is dropped first, and the previous camera's torch observers are
            // removed so its torch state no longer drives the flash button.
            mCameraProvider.unbindAll()
            cameraBinding?.apply {
                cameraInfo?.let {
                    it.torchState?.apply { removeObservers(ProcessLifecycleOwner.get()) }
                }
            }

            val cameraSelector =
                if (isFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA

            // Bound to ProcessLifecycleOwner, so the camera follows the whole app's lifecycle
            // rather than one screen's.
            cameraBinding = mCameraProvider.bindToLifecycle(
                ProcessLifecycleOwner.get(),
                cameraSelector,
                mPreview
            ).apply {
                // Set the initial flash button state
                val hasFlash = cameraInfo.hasFlashUnit()
                setFlashButtonState(if (hasFlash) FlashState.Off else FlashState.Hide)
                if (hasFlash) {
                    cameraInfo.torchState
                        .observe(ProcessLifecycleOwner.get(), ::updateTorchState)
                }

                // !! throws if the zoom state has no value; the catch below then logs it and
                // cameraBinding is not reassigned.
                minZoomRatio = cameraInfo.zoomState.value!!.minZoomRatio
                maxZoomRatio = cameraInfo.zoomState.value!!.maxZoomRatio
            }

        } catch (ex: Exception) {
            LoggerFacade.error("CameraX", "Use case binding failed", ex)
        }
    }

    /**
     * Any state but ON, including null, shows the flash as off.
     */
    private fun updateTorchState(state: Int?) {
        setFlashButtonState(
            if (state == null || state != TorchState.ON) {
                FlashState.Off
            } else {
                FlashState.On
            }
        )
    }

    private fun hasBothCameras(): Boolean {
        return mCameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                && mCameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
    }

    private val isFrontCamera: Boolean get() = getInfo() == CameraType.FrontCamera

    /**
     * Shifts sensorRotation by the change in display angle since the last update. For example,
     * with the back camera, a last angle of 0 and a current angle of 90 give -90, so
     * sensorRotation goes from 90 to 0, the size is transposed and rotation 0 is configured. The
     * front camera negates the change, and an unchanged angle does nothing.
     */
    private fun applyDisplayRotation() {
        // Apply the change of the display rotation since the last update to the sensor rotation
        var relativeRotation = lastDisplayRotation - getRenderer().orientation.angle
        if (isFrontCamera) {
            relativeRotation = -relativeRotation
        }
        if (relativeRotation != 0) {
            sensorRotation += relativeRotation
            lastDisplayRotation = getRenderer().orientation.angle

            // Swap our width and height values when the rotation is transposed.
            if (abs(relativeRotation) == 90 || abs(relativeRotation) == 270)
                rotatedSize.transpose()

            // Total rotation from camera sensor to our frame
            val rotation = (sensorRotation + 360) % 360
            configureSize(
                rotatedSize.width,
                rotatedSize.height,
                rotation
            )
            setMirror(isFrontCamera and getSettings().isMirrorFrontCamera)
        }

    }

    /**
     * Runs on the main executor after the provider future completes, so get() returns without
     * waiting.
     */
    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<*>) {
        mCameraProvider = cameraProviderFuture.get() as ProcessCameraProvider

        var targetResolution = getSettings().outputResolution
        if (getRenderer().orientation.isPortrait) targetResolution = targetResolution.transpose()

        // Watch the capture session configuration to run a deferred transformation update
        val builder = Preview.Builder()
        val extender = Camera2Interop.Extender(builder)
        extender.setSessionStateCallback(object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A failed configuration below discards the deferred update instead.
                pendingRunnable?.run()
                pendingRunnable = null
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                pendingRunnable = null
            }

        })

        mPreview = builder
            .setTargetResolution(Size(targetResolution.width, targetResolution.height))
            .build()

        // CameraX calls this for each surface request; each request gets a fresh latch, stored
        // before the surface is provided, so a stop waits on the latest one.
        mPreview.setSurfaceProvider { request ->

            request.setTransformationInfoListener(executor) {
                // Recomputes the output size from the crop rectangle and resets the rotation
                // baseline that applyDisplayRotation later measures against.
                val runnable = Runnable {
                    rotatedSize.withSize(
                        it.cropRect.width(),
                        it.cropRect.height()
                    )

                    if (getRenderer().orientation.isPortrait) rotatedSize.transpose()
                    lastDisplayRotation = getRenderer().orientation.angle
                    sensorRotation = it.rotationDegrees
                    configureSize(
                        rotatedSize.width,
                        rotatedSize.height,
                        it.rotationDegrees
                    )

                    setMirror(isFrontCamera and getSettings().isMirrorFrontCamera)
                }

                // While switching cameras, leave the update to the capture session state callback
                if (paused) pendingRunnable = runnable else runnable.run()
            }

            // The release is told on the main thread: the source's own thread is the one that
            // waits for it in onStopSource.
            val latch = CountDownLatch(1)
            previewLatch = latch
            request.provideSurface(
                getSurface(),
                ContextCompat.getMainExecutor(requireContext())
            ) { latch.countDown() }
        }

        // The surface provider and session callback are attached before binding, so the bound
        // Preview's requests reach them.
        bindUseCases()

        // The switch-camera state is offered only when both a front and a back camera exist.
        if (hasBothCameras()) setSourceRelatedState(SourceState.SwitchCamera)
    }

    /**
     * Callers in this class run it on the main looper and wait for it.
     */
    private fun unbindCameraOnFrontThread() {
        mCameraProvider.unbindAll()
    }
}
