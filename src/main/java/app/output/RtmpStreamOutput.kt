/*
 * Pushes encoded audio and video to an RTMP server through RtmpConnection. connect() builds the
 * URL and opens the connection. setVideoFormat and setAudioFormat then send the codec config
 * headers taken from the MediaFormat csd buffers, and the state turns Ready once both have been
 * sent. Video samples that arrive before the video header are copied and sent ahead of the next
 * video sample, while audio samples before the audio header are dropped. Every write and format
 * call throws if the connection is not open.
 */
package app.output

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import app.stream.FlvTags
import app.stream.RtmpConnection
import app.stream.RtmpPublisher
import app.stream.StreamConfig
import com.bravaren.manycam.R
import io.reactivex.subjects.BehaviorSubject
import java.nio.ByteBuffer
import java.util.Objects

class RtmpStreamOutput(private val context: Context) {

    private val state = BehaviorSubject.createDefault(MuxerState.Waiting)
    fun getState() =
        state.hide()

    private val rtmpConnection: RtmpPublisher = RtmpConnection()
    private val pendingSamples = mutableListOf<Pair<ByteBuffer, MediaCodec.BufferInfo>>()

    private var videoReady = false
    private var audioReady = false

    private fun buildUrl(url: String, streamKey: String): String {
        val fullUrl = if (url.contains("://")) url else "rtmp://$url"
        return if (fullUrl.endsWith("/")) {
            "$fullUrl$streamKey"
        } else {
            "$fullUrl/$streamKey"
        }
    }

    private fun queueSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Copies into a direct buffer so the queued sample does not depend on the caller's buffer.
        // The source position is then reset to 0.
        val bufferCopy = ByteBuffer.allocateDirect(buffer.limit())
        bufferCopy.put(buffer)
        buffer.position(0)
        val infoCopy = MediaCodec.BufferInfo()
        infoCopy.set(info.offset, info.size, info.presentationTimeUs, info.flags)
        pendingSamples.add(Pair(bufferCopy, infoCopy))
    }

    private fun flushPendingSamples() {
        pendingSamples.forEach {
            val buffer = it.first
            val info = it.second
            // Timestamps go from microseconds to milliseconds by integer division, so 33366
            // becomes 33.
            rtmpConnection.writeVideo(buffer, buffer.limit(), info.presentationTimeUs / 1000)
        }
        pendingSamples.clear()
    }

    fun writeVideoSample(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        // Fails fast with a localized message whenever the connection is not open.
        if (!rtmpConnection.isConnected()) {
            throw RuntimeException(context.getString(R.string.err_rtmp_conn_failed))
        }
        // Video is held until setVideoFormat has sent the header.
        if (!videoReady) {
            queueSample(buffer, bufferInfo)
            return
        }
        // Flushing first keeps the earlier samples ahead of this one.
        if (pendingSamples.isNotEmpty())
            flushPendingSamples()
        rtmpConnection.writeVideo(buffer, buffer.limit(), bufferInfo.presentationTimeUs / 1000)
    }

    fun writeAudioSample(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        if (!rtmpConnection.isConnected()) {
            throw RuntimeException(context.getString(R.string.err_rtmp_conn_failed))
        }
        // Audio that arrives before setAudioFormat is discarded, not queued.
        if (!audioReady)
            return
        rtmpConnection.writeAudio(buffer, buffer.limit(), bufferInfo.presentationTimeUs / 1000)
    }

    fun disconnect() {
        rtmpConnection.close()
    }

    fun setAudioFormat(format: MediaFormat) {
        if (!rtmpConnection.isConnected())
            throw RuntimeException(context.getString(R.string.err_rtmp_conn_failed))
        // requireNotNull throws if the format lacks csd-0. The wrapped packet goes out as the
        // audio header.
        FlvTags.wrapAacPacket(requireNotNull(format.getByteBuffer("csd-0"))).also {
            rtmpConnection.writeAudioHeader(it, it.limit())
        }
        // Whichever format call comes second emits Ready.
        audioReady = true
        if (videoReady)
            state.onNext(MuxerState.Ready)
    }

    fun setVideoFormat(format: MediaFormat) {
        if (!rtmpConnection.isConnected())
            throw RuntimeException(context.getString(R.string.err_rtmp_conn_failed))
        // csd-0 and csd-1 are copied and combined into the video header tag. A missing buffer
        // throws.
        val sps = FlvTags.copyBuffer(Objects.requireNonNull(format.getByteBuffer("csd-0")))
        val pps = FlvTags.copyBuffer(Objects.requireNonNull(format.getByteBuffer("csd-1")))
        FlvTags.buildVideoTag(sps, pps).also {
            rtmpConnection.writeVideoHeader(it, it.limit())
        }
        videoReady = true
        if (audioReady)
            state.onNext(MuxerState.Ready)
    }

    /**
     * Must succeed before the format and write calls, which throw otherwise. Returns
     * RtmpConnection's result code.
     */
    fun connect(target: StreamConfig): Int {
        val url = buildUrl(target.name, target.url)
        return rtmpConnection.connect(url, target.streamKey, target.authToken)
    }
}
