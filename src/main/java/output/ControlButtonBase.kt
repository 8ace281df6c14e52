/*
 * Follows an output's state stream, maps each state to a ConnectionState for subclasses, and while
 * connected runs a one-second timer that formats elapsed time. changes() fires on each state
 * change and textChanges() on each tick; bindStream starts the flow and clear() disposes both
 * subscriptions.
 */
package output

import output.ConnectionState.Connected
import output.ConnectionState.Connecting
import output.ConnectionState.None
import app.output.BaseOutput
import app.output.Output
import app.output.OutputType
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit

abstract class ControlButtonBase : SourceItem {
    private val changeRelay = PublishSubject.create<Any>()
    private val textChangeRelay = PublishSubject.create<Any>()

    private var stream: Output? = null
    private var streamDisposable: Disposable? = null
    private var timerDisposable: Disposable? = null

    protected var state = None
    /**
     * Only updateElapsed writes this, and nothing resets it, so after a connection ends it keeps
     * the last time shown.
     */
    protected var elapsedText = "00:00"
        private set

    private val timeFormat = "%02d:%02d"

    abstract override val label: String
    abstract override val mode: OutputType
    abstract override val iconRes: Int
    abstract override val smallIconRes: Int
    abstract override val backgroundRes: Int
    abstract override val isConnected: Boolean
    abstract override val isConnecting: Boolean
    abstract override val id: Int

    override fun bindStream(stream: Output) {
        streamDisposable =
            stream.observeStates()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onStreamStateChanged(it) }

        this.stream = stream
    }

    override fun clear() {
        streamDisposable?.dispose()
        streamDisposable = null
        timerDisposable?.dispose()
        timerDisposable = null
    }

    override fun textChanges(): Observable<Any> = textChangeRelay.hide()

    override fun changes(): Observable<Any> = changeRelay.hide()

    /**
     * Any state other than Starting or Running, null included, maps to None.
     */
    private fun onStreamStateChanged(outputState: BaseOutput.OutputState?) {
        state = when (outputState) {
            BaseOutput.OutputState.Starting -> Connecting
            BaseOutput.OutputState.Running -> Connected
            else -> None
        }

        // Dropping the old timer on every state change means each new Connected phase counts again
        // from zero.
        timerDisposable?.dispose()
        timerDisposable = null

        // Once connected, tick every second to update the elapsed time text
        if (state == Connected) {
            // A zero initial delay emits 0 at once, so the text reads 00:00 immediately; ticks
            // arrive off the main thread, so textChanges() subscribers must not assume the UI
            // thread.
            timerDisposable = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe { onTimerTick(it) }
        }

        changeRelay.onNext(Any())
    }

    private fun onTimerTick(time: Long) {
        updateElapsed(time)
    }

    private fun updateElapsed(totalSeconds: Long) {
        // Minutes are not capped at 60: 75 s gives 01:15 and 6000 s gives 100:00.
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60

        // Locale.US keeps the digits ASCII whatever the device locale.
        elapsedText = String.format(Locale.US, timeFormat, minutes, seconds)
        textChangeRelay.onNext(Any())
    }
}
