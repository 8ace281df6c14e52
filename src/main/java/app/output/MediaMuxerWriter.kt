/*
 * Wraps a MediaMuxer so that encoded video and audio samples can arrive before their tracks have
 * been added. While a track's index is still -1, its samples are copied into that track's pending
 * list. Once the index is set, the next sample for that track first flushes the list and is then
 * written directly. The muxer is started, and the state moves from Waiting to Ready, only when the
 * second of the two tracks is added, in either order. stop() stops and then releases the muxer.
 */
package app.output

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.subjects.BehaviorSubject
import java.nio.ByteBuffer

class MediaMuxerWriter(private val muxer: MediaMuxer) {

    /**
     * -1 means the track has not been added yet. Both write paths and both add methods test for
     * it.
     */
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1

    /**
     * A BehaviorSubject replays its latest value to new subscribers. It starts at Waiting and is
     * moved to Ready once both tracks exist; getState exposes it read-only through hide().
     */
    private val state = BehaviorSubject.createDefault(MuxerState.Waiting)
    fun getState() =
        state.hide()

    fun writeVideoSample(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        // Until addVideoTrack has run, video samples are copied and held rather than written.
        if (videoTrackIndex == -1) {
            queueVideoSample(buffer, bufferInfo)
        } else {
            // Draining the queue before writing the current sample keeps the earlier samples ahead
            // of it.
            if (pendingVideoSamples.isNotEmpty())
                flushVideoSamples()
            muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo)
        }
    }

    fun writeAudioSample(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        if (audioTrackIndex == -1) {
            // The audio queue is capped at five samples, so a sixth audio sample that arrives
            // before addAudioTrack throws. Video has no such cap.
            if (pendingAudioSamples.size == 5)
                throw RuntimeException("No audio")
            queueAudioSample(buffer, bufferInfo)
        } else {
            if (pendingAudioSamples.isNotEmpty())
                flushAudioSamples()
            muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo)
        }
    }

    fun stop() {
        muxer.stop()
        muxer.release()
    }

    /**
     * Holds private copies of the video samples queued before the track existed.
     */
    private val pendingVideoSamples = mutableListOf<Pair<ByteBuffer, MediaCodec.BufferInfo>>()

    /**
     * Copies both the bytes and the BufferInfo, so a queued sample does not depend on the caller's
     * objects after the call returns.
     */
    private fun queueVideoSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bufferCopy = ByteBuffer.allocate(buffer.limit())
        bufferCopy.put(buffer)
        // Puts the caller's buffer position back to 0 after put() has advanced it.
        buffer.position(0)
        val infoCopy = MediaCodec.BufferInfo()
        // BufferInfo is mutable, so its fields are copied into a fresh instance.
        infoCopy.set(info.offset, info.size, info.presentationTimeUs, info.flags)
        pendingVideoSamples.add(Pair(bufferCopy, infoCopy))
    }

    private fun queueAudioSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val bufferCopy = ByteBuffer.allocate(buffer.limit())
        bufferCopy.put(buffer)
        buffer.position(0)
        val infoCopy = MediaCodec.BufferInfo()
        infoCopy.set(info.offset, info.size, info.presentationTimeUs, info.flags)
        pendingAudioSamples.add(Pair(bufferCopy, infoCopy))
    }

    /**
     * Track order example: addVideoTrack first gets its index and does not start the muxer.
     * addAudioTrack then sees that the video index is set, starts the muxer and emits Ready.
     */
    fun addAudioTrack(format: MediaFormat) {
        audioTrackIndex = muxer.addTrack(format)
        if (videoTrackIndex != -1) {
            muxer.start()
            state.onNext(MuxerState.Ready)
        }
    }

    fun addVideoTrack(format: MediaFormat) {
        videoTrackIndex = muxer.addTrack(format)
        if (audioTrackIndex != -1) {
            muxer.start()
            state.onNext(MuxerState.Ready)
        }
    }

    /**
     * Writes every queued pair in arrival order, then clears the list so nothing is written twice.
     */
    private fun flushVideoSamples() {
        pendingVideoSamples.forEach {
            muxer.writeSampleData(audioTrackIndex, it.first, it.second)
        }
        pendingVideoSamples.clear()
    }

    /**
     * Holds private copies of the audio samples queued before the track existed, at most five.
     */
    private val pendingAudioSamples = mutableListOf<Pair<ByteBuffer, MediaCodec.BufferInfo>>()

    private fun flushAudioSamples() {
        pendingAudioSamples.forEach {
            muxer.writeSampleData(videoTrackIndex, it.first, it.second)
        }
        pendingAudioSamples.clear()
    }
}
