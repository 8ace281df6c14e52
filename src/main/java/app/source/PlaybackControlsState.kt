/*
 * Keeps four UI states for a source in BehaviorSubjects seeded with defaults, so each new
 * subscriber first receives the latest value. Subclasses push changes through the protected
 * setters, and the getters hand out read-only views through hide(). getStartFlow carries the flash
 * state, getSessionFlow the play/pause pair and getRunningFlow the progress flag.
 */
package app.source

import android.util.Pair
import com.bravaren.manycam.ui.activity.start.FlashState
import com.bravaren.manycam.ui.activity.start.PlaybackAction
import com.bravaren.manycam.ui.activity.start.SourceState
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Holds the button states of a source and exposes them as observables.
 */
internal abstract class PlaybackControlsState : ActiveSource {
    private val mShowProgressObservable = BehaviorSubject.createDefault(false)
    /**
     * The pair holds the playback action and whether the button is visible; it starts hidden but
     * flagged visible.
     */
    private val mPlayPauseButtonStateObservable =
        BehaviorSubject.createDefault(Pair(PlaybackAction.Hide, true))
    private val mFlashButtonStateObservable = BehaviorSubject.createDefault(FlashState.Hide)
    private val mSourceRelatedStateObservable =
        BehaviorSubject.createDefault<SourceState>(SourceState.None)

    protected fun setFlashButtonState(state: FlashState) {
        mFlashButtonStateObservable.onNext(state)
    }

    protected fun setPlayPauseButtonState(state: PlaybackAction, visible: Boolean) {
        mPlayPauseButtonStateObservable.onNext(Pair(state, visible))
    }

    protected fun setSourceRelatedState(state: SourceState) {
        mSourceRelatedStateObservable.onNext(state)
    }

    protected fun setShowProgress(show: Boolean) {
        mShowProgressObservable.onNext(show)
    }

    override fun getId(): Int {
        return SourceUtil.identityHash(this)
    }

    /**
     * Returns the opposite of what SourceUtil.isDisabled reports for this source.
     */
    override fun isActive(): Boolean {
        return !SourceUtil.isDisabled(this)
    }

    override fun getStateFlow(): Observable<SourceState> {
        return mSourceRelatedStateObservable.hide()
    }

    override fun getSessionFlow(): Observable<Pair<PlaybackAction, Boolean>> {
        return mPlayPauseButtonStateObservable.hide()
    }

    override fun getRunningFlow(): Observable<Boolean> {
        return mShowProgressObservable.hide()
    }

    override fun getStartFlow(): Observable<FlashState> {
        return mFlashButtonStateObservable.hide()
    }

}
