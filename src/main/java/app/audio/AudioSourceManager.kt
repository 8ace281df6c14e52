/*
 * Collects source lifecycle callbacks as tasks in a concurrent queue and applies them in order
 * inside processPending, so the selection fields and maps change only during that call. Each
 * processPending then drains the queue, drops a frame from each tracked source except nextSource,
 * and polls one frame each from the current, next and fallback sources. Every non-null polled
 * frame goes to that source's own PcmPlayer. The current and next frames stay readable through
 * getCurrentTrack and getNextTrack until the following call.
 */
package app.audio

import audiosource.AudioSource2
import audiosource.AudioSource3
import audiosource.AudioSourceObserver
import app.logging.LoggerFacade
import app.media.ErrorHandler
import com.bravaren.manycam.R
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedDeque

class AudioSourceManager(private val errorHandler: ErrorHandler) : AudioSource3, AudioSourceObserver {
    private var currentSource: AudioSource2? = null
    private var currentTrack: AudioFrame? = null
    private var nextTrack: AudioFrame? = null
    private var fallbackSource: AudioSource2? = null
    private var nextSource: AudioSource2? = null
    /**
     * Last selected source; it is kept even when it equals currentSource, so onSourceRemoved can
     * still restore it as nextSource.
     */
    private var pendingSource: AudioSource2? = null
    private val taskQueue: Queue<Runnable> = ConcurrentLinkedDeque()
    /**
     * One player per source; the sample rate and channel mask of the source's first non-null frame
     * set the player's format.
     */
    private val trackControllers: MutableMap<AudioSource2, PcmPlayer> = HashMap()
    /**
     * Sources whose frames are dropped each cycle unless they are nextSource; promotion takes a
     * source out and puts the previous current source back.
     */
    private val activeSources = HashSet<AudioSource2>()

    // Queued tasks run on the next processPending() call.
    private fun post(runnable: Runnable) {
        taskQueue.add(runnable)
    }

    /**
     * Null frames, from a muted or empty poll, leave any existing player as it is and never create
     * one.
     */
    private fun updateTrack(audioSource: AudioSource2, audioFrame: AudioFrame?) {
        if (audioFrame == null) {
            return
        }
        var trackController = trackControllers[audioSource]
        if (trackController == null) {
            val channelMask = audioFrame.getChannelMask()
            val sampleRate = audioFrame.getSampleRate()
            trackController = PcmPlayer("Audio Track")
            // The callback reports a playback error through errorHandler; if open returns, the
            // player is stored and fed frames either way.
            trackController.open(sampleRate, channelMask) {
                errorHandler.showError(R.string.err_failed_to_access_playback)
            }
            trackControllers[audioSource] = trackController
        }

        trackController.queueFrame(audioFrame)
    }

    override fun onSourceRemoved(audioSource: AudioSource2) {
        post {
            if (audioSource == pendingSource) {
                nextSource = pendingSource
            }
            if (currentSource == audioSource) {
                currentSource = null
                currentTrack = null
            }
            activeSources.add(audioSource)
        }
    }

    override fun onFallbackSource(audioSource: AudioSource2?) {
        post { fallbackSource = audioSource }
    }

    override fun onSourcePaused(audioSource: AudioSource2) {
        post {
            trackControllers[audioSource]?.pausePlayback()
        }
    }

    override fun onSourceResumed(audioSource: AudioSource2) {
        post {
            trackControllers[audioSource]?.startPlayback()
        }
    }

    override fun getCurrentTrack(): AudioFrame? {
        return currentTrack
    }

    override fun processPending() {
        while (!taskQueue.isEmpty()) {
            try {
                taskQueue.remove().run()
            } catch (e: Exception) {
                LoggerFacade.error("AudioDataSourceManager", e)
            }
        }
        // nextSource is left out here because it is polled below instead.
        for (audioSource in activeSources) {
            if (audioSource != nextSource) {
                audioSource.dropFrame()
            }
        }
        if (currentSource != null) {
            val source = currentSource
            // A muted current source is not polled, so currentTrack becomes null and its player
            // gets nothing this cycle.
            val audioFrame = when (source?.isMuted()) {
                true -> null
                else -> source?.pollFrame()
            }
            updateTrack(source!!, audioFrame)
            currentTrack = audioFrame
        }
        if (nextSource != null) {
            nextSource?.let { it ->
                nextTrack = it.pollFrame()
                updateTrack(it, nextTrack)
            }
        }
        // The fallback source is polled every cycle, independent of current and next, and its
        // frame is not exposed through either getter.
        fallbackSource?.let { it ->
            val fallbackFrame = it.pollFrame()
            updateTrack(it, fallbackFrame)
        }
    }

    override fun onSourceSelected(audioSource: AudioSource2) {
        post {
            pendingSource = audioSource
            nextSource = null
            // Selecting the source that is already current leaves nextSource null, so it is not
            // polled twice: selecting A while A is current sets only pendingSource to A.
            if (audioSource != currentSource) {
                nextSource = pendingSource
            }
        }
    }

    override fun onSourceCleared(audioSource: AudioSource2) {
        post {
            pendingSource = null
            nextSource = null
        }
    }

    override fun onSourceAdded(audioSource: AudioSource2) {
        post { activeSources.add(audioSource) }
    }

    override fun getNextTrack(): AudioFrame? {
        return nextTrack
    }

    override fun onSourceReleased(audioSource: AudioSource2) {
        post {
            // Playback is stopped before the player leaves the map; a later frame from the same
            // source would create a new player.
            activeSources.remove(audioSource)
            val trackController = trackControllers[audioSource]
            if (trackController != null) {
                trackController.stopPlayback()
                trackControllers.remove(audioSource)
            }
        }
    }

    override fun onSourcePromoted(audioSource: AudioSource2) {
        post {
            if (audioSource == nextSource) {
                nextSource = null
            }
            activeSources.remove(audioSource)
            // The previous current source, if different, returns to activeSources so its frames
            // are dropped from then on.
            if (currentSource != null && currentSource != audioSource) {
                activeSources.add(currentSource!!)
            }
            currentSource = audioSource
            // currentTrack stays null until the next processPending polls the new current source.
            currentTrack = null
        }
    }

}
