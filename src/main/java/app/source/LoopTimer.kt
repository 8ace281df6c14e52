/*
 * Keeps timing for looped playback. advance turns per-loop media timestamps into a rising sequence
 * by adding the interval once per completed loop. start fixes a wall-clock origin that
 * getRemainingTime measures against and resume shifts past paused spans. updateLoop emits
 * onNewLoop when time crosses the current loop boundary.
 */
package app.source

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class LoopTimer {
    private var startNanos: Long = -1
    private var stopped = false
    private var frameInterval: Long = -1
    private var loopCount = 0
    private var firstTimestamp = -1L
    private var lastTimestamp: Long = -1
    private var pauseNanos: Long = 0
    private val mOnNewLoop: PublishSubject<Any> = PublishSubject.create()
    private var lastLoopTime = Long.MIN_VALUE

    private fun isRepeatedFrame(timestamp: Long): Boolean {
        return lastTimestamp > timestamp && timestamp == firstTimestamp
    }

    fun hasStarted(): Boolean {
        return startNanos != -1L
    }

    /**
     * Check if we've passed the loop boundary and update accordingly.
     */
    fun updateLoop(timeStamp: Long) {
        // With interval 5000 and loopCount 1, the boundary is 5000, so going from 4990 to 5010
        // emits once.
        val time = timeStamp / 1000
        val boundary = loopCount * frameInterval
        if (lastLoopTime + 1 <= boundary && boundary <= time) {
            mOnNewLoop.onNext(Any())
        }

        lastLoopTime = time
    }

    fun start(timeStamp: Long) {
        if (startNanos == -1L) {
            startNanos = System.nanoTime() - timeStamp
        }
    }

    val onNewLoop: Observable<Any>
        get() {
            return mOnNewLoop.hide()
        }

    fun getRemainingTime(timeStamp: Long): Long {
        return if (stopped) 0 else startNanos + timeStamp - System.nanoTime()
    }

    fun computeTimestamp(timeStamp: Long): Long {
        return timeStamp + frameInterval * loopCount
    }

    fun advance(timeStamp: Long): Long {
        if (firstTimestamp == -1L) {
            firstTimestamp = timeStamp
        }

        // A loop is counted when the first timestamp reappears after a larger one; for example,
        // after 900 comes 0 again, so loopCount becomes 1.
        if (isRepeatedFrame(timeStamp)) {
            loopCount += 1
        }

        lastTimestamp = timeStamp
        return timeStamp + frameInterval * loopCount
    }

    fun pause() {
        if (pauseNanos != 0L) return
        pauseNanos = System.nanoTime()
    }

    fun resume() {
        if (startNanos == -1L || pauseNanos == 0L) return
        // pauseNanos 0 means not paused; the paused span is added to the origin so it doesn't
        // count as elapsed.
        startNanos = startNanos + (System.nanoTime() - pauseNanos)
        pauseNanos = 0L
    }

    fun setFrameInterval(value: Long) {
        frameInterval = value
    }

    fun stop() {
        stopped = true
    }
}
