/*
 * Publishes the preview video and the audio as an NDI source. start() creates an audio thread and
 * a video thread, then blocks while the video thread connects NDI and sets up a shared EGL pbuffer
 * context, a renderer and a framebuffer. Only when connect returns 0 does the state become Running
 * and the audio and video subscriptions begin. Each video frame is drawn into a temporary RGBA
 * texture, read back into a byte array and sent from the video thread. Frames that arrive while
 * one is still in flight are dropped. stop() cancels the subscriptions and tears down NDI and EGL
 * on the video thread before its looper quits.
 */
package app.output

import android.content.Context
import android.graphics.RectF
import android.net.nsd.NsdManager
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import app.contacts.DeviceInfo
import app.gl.EglContextProvider
import app.gl.Matrix2
import app.logging.LoggerFacade
import app.media.Size2
import app.render.RgbaRenderer
import app.session.AnalyticsEvents
import app.texture.RgbaTexture
import app.di2.Injector
import preview.PreviewRenderer
import com.bravaren.manycam.ActivityState
import com.bravaren.manycam.R
import com.bravaren.manycam.jni.Ndi
import javax.inject.Inject
import audio.AudioControl
import io.reactivex.disposables.CompositeDisposable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.webrtc.EglBase
import org.webrtc.ThreadUtils
import threading.ThreadPool
import app.render2.CapturedFrame
import transform.RectTransform

class NdiOutput(eventListener: BaseOutput.OutputListener) : BaseOutput(eventListener) {
    private val disposables = CompositeDisposable()

    /**
     * Kotlin runs initializers in source order, so disposables must be declared above this block
     * or it would not be set yet. Injector.inject fills the lateinit fields before anything below
     * uses them.
     */
    init {
        Injector.inject(this)
        disposables.add(
            encoderConfig.getGlobalState()
                .subscribeOn(ThreadPool.getScheduler())
                .subscribe {
                    // Stops the output automatically when the global activity state reports
                    // Destroyed while the output is running.
                    if (it == ActivityState.Destroyed && isRunning()) stop()
                }
        )
    }
    private val tag = NdiOutput::class.java.simpleName

    /**
     * Injected device info; its name forms part of the NDI source name.
     */
    @Inject
    lateinit var mTheDevice: DeviceInfo

    override fun getName() =
        context.getString(R.string.ndi_output_name)

    override fun getSource() =
        OutputType.LiveStream

    @Inject
    lateinit var mVideoDataSource: PreviewRenderer
    @Inject
    lateinit var mAudioDataSource: AudioControl
    /**
     * connect, the video format, video sends and disconnect run on the video handler thread. The
     * audio format is set on whichever thread delivers audio.
     */
    private val ndi = Ndi()

    private lateinit var mAudioHandler: Handler
    private lateinit var mVideoHandler: Handler

    /**
     * RGBA readback buffer, reallocated whenever the output size changes.
     */
    private lateinit var mVideoData: ByteArray

    private lateinit var mEglContext: EglBase
    private lateinit var mRgbaRenderer: RgbaRenderer
    /**
     * -1 until start generates the framebuffer on the video thread.
     */
    private var framebuffer = -1

    /**
     * Set on the first audio buffer only, so later buffers of a different length do not change the
     * NDI audio format.
     */
    private var audioFormatSet = false

    override fun start() {
        val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager?
        setState(BaseOutput.OutputState.Starting)

        // Separate threads keep audio sends from waiting behind video rendering.
        mAudioHandler = HandlerThread("NDI Audio Output").let {
            it.start()
            Handler(it.looper)
        }
        mVideoHandler = HandlerThread("NDI Output Stream").let {
            it.start()
            Handler(it.looper)
        }

        // invokeAtFrontUninterruptibly blocks until the runnable finishes, so the isRunning()
        // check below sees the connect result. It also makes the EGL context current on the video
        // thread, where every GL call in renderVideoFrame must run.
        ThreadUtils.invokeAtFrontUninterruptibly(mVideoHandler, Runnable {
            val result = ndi.connect("ManyCam Android: ${mTheDevice.name}")
            // A non-zero result is reported but setup continues. The state never becomes Running,
            // so start returns before subscribing.
            if (result != 0) {
                reportError(context.getString(R.string.failed_to_run_ndi, result))
            }
            // Sharing the provider's context lets this context sample its textures. makeCurrent
            // needs a surface, hence the dummy pbuffer.
            mEglContext = EglBase.create(EglContextProvider.getSharedContext(), EglBase.CONFIG_PIXEL_RGBA_BUFFER)
            mEglContext.createDummyPbufferSurface()
            mEglContext.makeCurrent()
            mRgbaRenderer = RgbaRenderer()
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            val framebuffers = IntArray(1)
            GLES20.glGenFramebuffers(1, framebuffers, 0)
            framebuffer = framebuffers[0]
            if (result == 0) setState(BaseOutput.OutputState.Running)
        })
        // Skips subscribing and the analytics report when the connection failed.
        if (!isRunning()) return
        disposables.add(
            mAudioDataSource
                .getAudioOutput()
                .subscribe({
                    // Runs on the source's thread; only the NDI send is moved to the audio
                    // handler.
                    onAudioData(it.first, it.second)
                }, {
                    reportError(it.localizedMessage)
                })
        )
        disposables.add(
            mVideoDataSource
                .getOutput()
                .subscribe({
                    onVideoFrame(it)
                }, {
                    reportError(it.localizedMessage)
                })
        )
        AnalyticsEvents.reportNdiOutput()
    }

    override fun stop() {
        setState(BaseOutput.OutputState.Stopping)

        // Disposing first stops new frames and audio from being posted during teardown.
        disposables.dispose()

        // Teardown runs on the video thread because the EGL context is current there. Stopped is
        // reported only after it has run.
        mVideoHandler.post(Runnable {
            ndi.disconnect()
            mEglContext.releaseSurface()
            mEglContext.release()
            setState(BaseOutput.OutputState.Stopped)
        })
        // quitSafely lets messages already queued, including this teardown and any pending frame
        // render, finish first.
        mVideoHandler.looper.quitSafely()
        // Queued audio sends are discarded rather than drained.
        mAudioHandler.removeCallbacksAndMessages(null)
        mAudioHandler.looper.quitSafely()
    }

    override fun isLocal() = true
    override fun getDescription() = "NDI"

    /**
     * Size last sent to setOutputVideoFormat; each incoming frame's size is compared with it.
     */
    private var lastSize = Size2()

    private fun isNewFormat(capturedFrame: CapturedFrame) =
        capturedFrame.size != lastSize

    private fun onAudioData(bufferData: ByteArray, timestamp: Long) {
        // Input is 16-bit little-endian PCM at two bytes per sample. For example, 4096 bytes give
        // 2048 shorts, and an odd trailing byte is ignored.
        val data = ShortArray(bufferData.size / 2)
        val shortBufferData = ByteBuffer.wrap(bufferData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Sets the short view's position to 0 before the bulk get.
        shortBufferData.rewind()
        shortBufferData.get(data)
        if (!audioFormatSet) {
            // The first buffer's sample count becomes the fixed NDI audio frame length.
            ndi.setOutputAudioFormat(44100, 1, data.size)
            audioFormatSet = true
        }
        // data is a fresh array on each call, so handing it to another thread shares nothing with
        // later calls.
        mAudioHandler.post(Runnable {
            ndi.sendAudioFrame(data, timestamp)
        })
    }

    /**
     * Passed to every drawImage call as its rect transform. The rect spans -1 to 1 on both axes,
     * with top given as 1 and bottom as -1.
     */
    private val flipTransform = RectTransform.fromRect(RectF(-1f, 1f, 1f, -1f))

    @Volatile
    private var frameBusy = false

    private fun renderVideoFrame(frame: CapturedFrame) {
        try {
            if (isNewFormat(frame)) {
                // A 90 or 270 rotation swaps the dimensions. For example, 1280x720 at 90 becomes
                // 720x1280, with a buffer of 720*1280*4 = 3,686,400 bytes.
                val isPortrait = frame.rotation == 90 || frame.rotation == 270
                val size =
                    if (isPortrait) {
                        Size2(frame.height, frame.width)
                    } else {
                        Size2(frame.width, frame.height)
                    }
                ndi.setOutputVideoFormat(size.width, size.height)
                // Four bytes per RGBA pixel. The byte count is the same with or without the swap.
                mVideoData = ByteArray(size.area * 4)
                lastSize = Size2(size.width, size.height)
            }
            val sourceFrame = frame.frame
            // A temporary texture is created for each frame at the source size and deleted in the
            // finally below.
            val targetFrame = RgbaTexture("Ndi Output Texture", sourceFrame.width, sourceFrame.height)
            var frameRendered = false
            try {
                GLES20.glViewport(0, 0, sourceFrame.width, sourceFrame.height)
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
                // Attaches the temporary texture so the draw and the readback below target it.
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, targetFrame.handle, 0)

                // An incomplete framebuffer reports an error and leaves frameRendered false, so
                // nothing is sent.
                if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    mRgbaRenderer.drawImage(flipTransform, textureMatrix, sourceFrame)
                    // Reads the rendered pixels directly into mVideoData through a wrapping
                    // ByteBuffer.
                    GLES20.glReadPixels(0, 0, targetFrame.width, targetFrame.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(mVideoData))
                    frameRendered = true
                } else {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE)
                    reportError(context.getString(R.string.err_internal_error))
                }
            } finally {
                // Always unbinds, drops the reference taken in onVideoFrame and deletes the
                // texture, even when a GL call throws.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE)
                frame.releaseRef()
                targetFrame.delete()
            }

            if (frameRendered) {
                // The result is logged only when it changes. For example, results 0, 0, 1 log "No
                // recipients" once and then "Has recipients".
                val result = ndi.sendVideoFrame(mVideoData, frame.timestamp)
                if (lastRecipientCount != result) {
                    when (result) {
                        0 -> LoggerFacade.info(tag, "No recipients")
                        1 -> LoggerFacade.info(tag, "Has recipients, sending...")
                        else -> {}
                    }
                    lastRecipientCount = result
                }
            }
        } finally {
            // Clearing this even after an exception keeps later frames from being dropped
            // indefinitely.
            frameBusy = false
        }
    }

    /**
     * Passed unchanged to every drawImage call.
     */
    private val textureMatrix = Matrix2()
    /**
     * -1 makes the first send result always count as a change.
     */
    private var lastRecipientCount = -1

    private fun onVideoFrame(frame: CapturedFrame) {
        if (!isRunning() || frameBusy)
            return
        frameBusy = true
        // Keeps the frame alive until renderVideoFrame releases it. Dropped frames are never
        // referenced.
        frame.addRef()

        mVideoHandler.post(Runnable {
            renderVideoFrame(frame)
        })
    }
}
