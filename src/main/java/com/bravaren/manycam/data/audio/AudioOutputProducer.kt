/*
 * Produces the mixed audio output stream on its own loop thread, at a fixed 10 ms pace. On each
 * tick the loop advances the audio source. Only while the process is started and the stream has
 * observers does it mix both tracks with microphone samples from a ring buffer into a new frame.
 * The first subscriber starts the microphone, and the last dispose stops it and clears the ring
 * buffer. toggleMute flips the microphone gain and publishes it on the mic status stream.
 */
package com.bravaren.manycam.data.audio

import android.os.Process
import android.util.Pair
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import audio.AudioControl
import app.audio.AudioOutput
import audiosource.AudioSource3
import com.bravaren.manycam.R
import io.reactivex.Observable
import java.nio.ShortBuffer
import kotlin.math.abs
import app.audio.AudioFrame
import app.audio.MicrophoneRecorder
import net.sourceforge.resample.Resample
import app.media.ErrorHandler
import app.media.ShortRingBuffer
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

// Audio output producer. On every 10 ms timer tick, mixes the two frames of the
// audio source and the microphone into 441 signed 16-bit mono samples at
// 44100Hz (882 bytes). Source frames at other sample rates are resampled to
// 44100Hz first.
class AudioOutputProducer(
  private val audioSource: AudioSource3,
  private val errorHandler: ErrorHandler
) : LifecycleEventObserver, AudioOutput, AudioControl {
  /**
   * Read by the loop thread on every tick and written from the process lifecycle callbacks.
   */
  @Volatile
  private var started = false
  private var subscriberCount = 0
  private val outputSubject: PublishSubject<Pair<ByteArray, Long>> = PublishSubject.create()

  @Volatile
  private var gain = 1.0f
  private val micRingBuffer: ShortRingBuffer = ShortRingBuffer(MicrophoneRecorder.computeBufferSize())
  private val microphone: MicrophoneRecorder
  private val micBuffer = ShortArray(441)

  private val micStatusSubject: BehaviorSubject<Float> = BehaviorSubject.createDefault(1.0f)


  // 441 samples at 16-bit = 882 bytes per frame
  private val readBuffers = arrayOf(ShortArray(441), ShortArray(441))
  private var readBuffer = ShortArray(0)  // Reusable buffer for multi-channel to mono conversion
  private val resampleBufOutput = ShortArray(441)
  /**
   * Last input rate for each resampler index, 0 for the current track and 1 for the next. The
   * initial 0 never equals a real rate, so the first frame that is not at 44100 sets that
   * resampler up.
   */
  private val resampleLastInRate = intArrayOf(0, 0)

  init {
    val thread = AudioLoopThread()
    thread.start()
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    microphone = MicrophoneRecorder(object : MicrophoneRecorder.Listener {
      override fun onAudioFrame(frame: ShortBuffer, start: Int, end: Int) {
        frame.position(0)
        micRingBuffer.writeBuffer(frame)
      }

      override fun onRecordFailed() {
        errorHandler.reportError(R.string.err_failed_to_access_microphone)
      }

    })
  }

  /**
   * A mono frame is returned as its own sample array. Other channel counts are mixed per index
   * into the shared readBuffer, which is reallocated when the frame count changes and is
   * overwritten by the next call.
   */
  private  fun extractSamples(frame: AudioFrame): ShortArray {
    val frameCount = frame.getFrameCount()
    if (readBuffer.size != frameCount) {
      readBuffer = ShortArray(frameCount)
    }

    val channelCount = frame.getChannels()
    return if (channelCount == 1) {
      frame.samples
    } else {
      for (i in 0 until frameCount) {
        readBuffer[i] = frame.getMixedSample(i)
      }
      readBuffer
    }
  }

  /**
   * Input already at 44100 is returned as is, without copying into outBuffer. Otherwise the
   * resampler for this index is reset and set up again only when the input rate differs from the
   * last one seen. Its output is then copied into outBuffer, which is returned.
   */
  private fun resampleTo44100(
    resampleSource: Int,
    source: ShortArray,
    sourceSampleRate: Int,
    outBuffer: ShortArray
  ): ShortArray {
    if (44100 == sourceSampleRate) {
      return source
    }

    if (sourceSampleRate != resampleLastInRate[resampleSource]) {
      resampleLastInRate[resampleSource] = sourceSampleRate
      Resample.a(resampleSource)
      Resample.b(
        resampleSource,
        resampleLastInRate[resampleSource],
        44100,
        source.size,
        1
      )
    }

    // Resamples this pass
    val inS = Resample.c(resampleSource, source, resampleBufOutput, 0, false)
    System.arraycopy(resampleBufOutput, 0, outBuffer, 0, inS)

    // A single output sample means another pass is run and copied in
    if (inS == 1) {
      val count = Resample.c(resampleSource, source, resampleBufOutput, 0, false)
      val outBufPos = if (count == outBuffer.size) 0 else 1
      System.arraycopy(resampleBufOutput, 0, outBuffer, outBufPos, count)
    }

    return outBuffer
  }

  private fun mixToBytes(micSamples: ShortArray, out: ByteArray) {
    val desktopFrame: AudioFrame = audioSource.getCurrentTrack() ?: AudioFrame.silence

    val cameraFrame: AudioFrame = audioSource.getNextTrack() ?: AudioFrame.silence

    // Microphone gain
    val outputGain = gain

    // Mix three sources
    val desktopFrameSamples = extractSamples(desktopFrame).let { if (it === readBuffer) it.copyOf() else it }
    val desktopFrameInSampleRate = desktopFrame.getSampleRate()
    val desktopFrameSamplesResampled = resampleTo44100(
      0,
      desktopFrameSamples,
      desktopFrameInSampleRate,
      readBuffers[0]
    )

    val usbCameraFrameSamples = extractSamples(cameraFrame)
    val usbCameraFrameInSampleRate = cameraFrame.getSampleRate()
    val usbCameraFrameSamplesResampled = resampleTo44100(
      1,
      usbCameraFrameSamples,
      usbCameraFrameInSampleRate,
      readBuffers[1]
    )

    var bytePos = 0
    for (i in 0 until 441) {
      // Each input is scaled to about -1..1 before the sum is taken and clamped. Example: desktop
      // 20000 and camera 20000 give 0.61 + 0.61 = 1.22, which is clamped to 1.0 and written as
      // 32767; with gain 0 the microphone adds nothing.
      val desktopVal = desktopFrameSamplesResampled[i] / 32767.0f
      val usbCameraVal = usbCameraFrameSamplesResampled[i] / 32767.0f
      val mic = micSamples[i] / 32767.0f * outputGain

      // Unified addition and clamping
      val mixedSample =
        (desktopVal + usbCameraVal + mic).coerceIn(-1.0f, 1.0f)

      val intValue = (mixedSample * 32767.0f).toInt()
      // The low byte goes first, so samples are little-endian; -1 is written as 0xFF, 0xFF.
      out[bytePos++] = (intValue shr 0 and 0xFF).toByte()
      out[bytePos++] = (intValue shr 8 and 0xFF).toByte()
    }
  }

  private fun emitFrame(tick: Long) {
    // When output is disabled the ring buffer is not read, so no microphone samples are consumed
    // on that tick.
    if (!isOutputEnabled()) return

    micRingBuffer.readOrSilence(micBuffer)

    // New buffer per frame
    val frame = ByteArray(882)

    mixToBytes(micBuffer, frame)

    // Emits the audio output frame
    outputSubject.onNext(Pair(frame, tick))
  }

  private fun setGain(value: Float) {
    gain = value.coerceIn(0.0f, 1.0f)
    micStatusSubject.onNext(gain)
  }

  private fun isOutputEnabled(): Boolean {
    return started && outputSubject.hasObservers()
  }

  private fun stopMicrophone() {
    if (microphone.isRecording()) microphone.disable()
    micRingBuffer.clear()
  }

  private fun startMicrophone() {
    if (!microphone.isRecording()) microphone.enable()
  }

  override fun getRecordingStatus(): Observable<Boolean> = microphone.isRecordingSubject

  /**
   * If the microphone is unavailable, only a request is made and the gain stays the same. If it is
   * available but not recording, nothing happens. Otherwise gain 0 becomes 1 and any other value
   * becomes 0.
   */
  override fun toggleMute() {
    if (!microphone.isAvailable()) {
      microphone.requestMicrophone()
    } else if (microphone.isRecording()) {
      setGain(if (gain == 0.0f) 1.0f else 0.0f)
    }
  }

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    when (event) {
      Lifecycle.Event.ON_START -> started = true
      Lifecycle.Event.ON_STOP -> started = false
      else -> {}
    }
  }

  override fun getAudioOutput(): Observable<Pair<ByteArray, Long>> =
    outputSubject.hide().doOnSubscribe {
      // Stream is being subscribed to
      ++subscriberCount
      startMicrophone()
    }.doOnDispose {
      // Stream is being unsubscribed from
      --subscriberCount
      // The microphone stops only when the count returns to zero, so other subscribers keep it
      // running.
      if (subscriberCount == 0) stopMicrophone()
    }

  override fun getMicStatus(): Observable<Float> = micStatusSubject.hide()

  private inner class AudioLoopThread : Thread("AudioManager") {
    override fun run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
      var nextTick: Long = System.nanoTime()
      while (true) {
        // Deadline of the next tick, 10 ms ahead
        val deadline = nextTick + 10000000L
        if (isInterrupted) return

        // Advance the audio source, then emit the mixed frame
        audioSource.processPending()
        emitFrame(nextTick)

        nextTick = System.nanoTime()
        // Example: work that takes 3 ms leaves 7 ms, which is slept off, and the next tick sits at
        // the deadline. 15 ms leaves -5 ms, within one tick, so the schedule is kept. 25 ms leaves
        // -15 ms, and nextTick stays at the current time.
        val remaining = deadline - nextTick
        if (remaining > 0) {
          try {
            Thread.sleep(remaining / 1000000, (remaining % 1000000).toInt())
          } catch (e: InterruptedException) {
            // Sets again the interrupt flag that the exception cleared, so the check at the top of
            // the loop ends the thread.
            interrupt()
          }
          nextTick = deadline
        } else if (abs(remaining) <= 10000000L) {
          // Slightly late keeps the tick schedule; far behind restarts from now
          nextTick = deadline
        }
      }
    }
  }


  companion object {
  }
}
