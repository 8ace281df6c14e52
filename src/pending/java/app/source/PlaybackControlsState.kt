package app.source

import android.util.Pair
import com.bravaren.manycam.ui.activity.start.FlashButtonState
import com.bravaren.manycam.ui.activity.start.PlayPauseButtonState
import com.bravaren.manycam.ui.activity.start.SourceRelatedButtonState
import g7.g_2
import y7.a_2

/**
 * Holds the button states of a source and exposes them as observables.
 */
internal abstract class PlaybackControlsState : ActiveSource {
    /**
     * Each observable starts with a value, so subscribers always receive a current state at once.
     */
    private val mShowProgressObservable = a_2.N(false)
    /**
     * Starts hidden with the visible flag true; the pair carries both values in one update.
     */
    private val mPlayPauseButtonStateObservable =
        a_2.N(Pair(PlayPauseButtonState.Hide, true))
    private val mFlashButtonStateObservable = a_2.N(FlashButtonState.Hide)
    private val mSourceRelatedStateObservable =
        a_2.N<SourceRelatedButtonState>(SourceRelatedButtonState.None)

    protected fun setFlashButtonState(state: FlashButtonState) {
        mFlashButtonStateObservable.d(state)
    }

    protected fun setPlayPauseButtonState(state: PlayPauseButtonState, visible: Boolean) {
        mPlayPauseButtonStateObservable.d(Pair(state, visible))
    }

    protected fun setSourceRelatedState(state: SourceRelatedButtonState) {
        mSourceRelatedStateObservable.d(state)
    }

    protected fun setShowProgress(show: Boolean) {
        mShowProgressObservable.d(show)
    }

    /**
     * The id is derived from object identity, so two instances never share it while both are
     * alive.
     */
    override fun getId(): Int {
        return SourceUtil.identityHash(this)
    }

    /**
     * Returns whatever SourceUtil.isDisabled reports for this source, passed through unchanged.
     */
    override fun isActive(): Boolean {
        return SourceUtil.isDisabled(this)
    }

    /**
     * Each flow exposes one observable; subclasses change state only through the protected
     * setters.
     */
    override fun getStateFlow(): g_2<SourceRelatedButtonState> {
        return mSourceRelatedStateObservable.t()
    }

    override fun getSessionFlow(): g_2<Pair<PlayPauseButtonState, Boolean>> {
        return mPlayPauseButtonStateObservable.t()
    }

    override fun getRunningFlow(): g_2<Boolean> {
        return mShowProgressObservable.t()
    }

    override fun getStartFlow(): g_2<FlashButtonState> {
        return mFlashButtonStateObservable.t()
    }

}
