/*
 * Drives two pieces of UI state on the main thread. Construction injects the fields and watches
 * the output manager. A started StreamControl output feeds its flag into remoteControlVisible, and
 * a stopping one sets it to false. observeActiveSource must be called separately to follow the
 * preview's active source; after that, each source's startFlow feeds flashState and toggleFlash
 * can act on it. Until that call, flashState holds no value and activeSource stays null.
 */
package app.topbar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.di2.Injector
import app.output.Output
import app.output.OutputManager
import app.output.StreamControl
import app.preview.PreviewController
import app.source.ActiveSource
import app.source.SourceControl
import app.source.SourceControl2
import app.functional.Optional
import com.bravaren.manycam.account.DisposableViewModel
import com.bravaren.manycam.ui.activity.start.FlashState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/**
 * Exposes the active source's flash state and the stream flag as LiveData.
 */
class StartViewModel : DisposableViewModel() {
    @Inject
    lateinit var videoLayer: PreviewController

    @Inject
    lateinit var outputManager: OutputManager

    /**
     * Kept outside addDisposable, so a source change can dispose just this one subscription.
     */
    private var flashStateSubscription: Disposable? = null
    /**
     * Also registered with addDisposable, so it is released both on replacement and when the view
     * model is cleared.
     */
    private var videoSubscription: Disposable? = null

    /**
     * Set from the active source cast to SourceControl2 and read by toggleFlash; null when no
     * source is active.
     */
    private var activeSource: SourceControl2? = null
    private val flashState = MutableLiveData<FlashState>()
    private val remoteControlVisible = MutableLiveData<Boolean>()

    init {
        // Must precede the outputManager access below.
        Injector.inject(this)
        addDisposable(outputManager.observeStarted()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { stream: Output ->
                this.onOutputStarted(
                    stream
                )
            })
        addDisposable(outputManager.observeStopped()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { stream: Output ->
                this.onOutputStopped(
                    stream
                )
            })
    }

    private fun onOutputStarted(stream: Output) {
        observeVideoStream(stream)
    }

    private fun onOutputStopped(stream: Output) {
        clearVideoStream(stream)
    }

    /**
     * Only StreamControl outputs carry the flag. If a second one starts before the first stops,
     * the earlier subscription is disposed before being replaced.
     */
    private fun observeVideoStream(stream: Output) {
        if (stream is StreamControl) {
            videoSubscription?.dispose()
            videoSubscription = stream.observeFlag().observeOn(AndroidSchedulers.mainThread()).subscribe {
                this.onVideoActiveChanged(
                    it
                )
            }.also { addDisposable(it) }
        }
    }

    private fun onVideoActiveChanged(active: Boolean) {
        remoteControlVisible.value = active
    }

    private fun clearVideoStream(stream: Output) {
        if (stream is StreamControl) {
            // Resets visibility even when the stopping stream is not the one being observed.
            remoteControlVisible.value = false
            videoSubscription?.dispose()
            videoSubscription = null
        }
    }

    /**
     * Disposes the previous source's flash-state subscription first, so a new source or an empty
     * value never leaves the old one posting.
     */
    private fun onActiveSourceChanged(active: Optional<*>) {
        flashStateSubscription?.dispose()
        // Stays null when no source is present, so the stored subscription is cleared as well.
        var flashStateChanges: Disposable? = null
        if (active.isPresent) {
            // The same value is cast twice, so it must implement both SourceControl2 and
            // ActiveSource or a ClassCastException is thrown.
            activeSource = active.orElseThrow() as SourceControl2?
            val source = active.orElseThrow() as ActiveSource
            flashStateChanges = source.startFlow.observeOn(AndroidSchedulers.mainThread())
                .subscribe { state: FlashState -> this.postFlashState(state) }
        } else {
            activeSource = null
            // With no source, there is no flash to control, so the control is hidden.
            flashState.value = FlashState.Hide
        }
        flashStateSubscription = flashStateChanges
    }

    private fun postFlashState(state: FlashState) {
        flashState.value = state
    }

    fun getFlashState(): LiveData<FlashState> {
        return flashState
    }

    fun getRemoteControlVisible(): LiveData<Boolean> {
        return remoteControlVisible
    }

    /**
     * Acts only on a facing camera, whose stopPlayback toggles the torch; the stored value must
     * also implement SourceControl.
     */
    fun toggleFlash() {
        if (activeSource != null && activeSource!!.info.isFacingCamera) {
            (activeSource as SourceControl).stopPlayback()
        }
    }

    fun observeActiveSource() {
        // Each call adds another subscription, so call this once per view model.
        addDisposable(videoLayer.stateFlow
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { active: Optional<*> ->
                this.onActiveSourceChanged(
                    active
                )
            })
    }

    override fun onCleared() {
        super.onCleared()
        // Not registered with addDisposable, so it is disposed here.
        flashStateSubscription?.dispose()
        flashStateSubscription = null
    }
}
