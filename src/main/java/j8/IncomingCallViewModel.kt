/*
 * Maps the call manager's status stream to a main-thread LiveData that is true only in the Waiting
 * state. It forwards answer, decline and back presses to the manager, with back acting as decline.
 */
package j8

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.call.ConnectionState
import app.call.VideoCallManager
import app.di2.Injector
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/** The incoming call screen's actions over the call manager: answer, decline. */
class IncomingCallViewModel : ViewModel() {
    @Inject
    lateinit var videoCallManager: VideoCallManager

    private val waiting = MutableLiveData<Boolean>()
    private val subscription: Disposable

    init {
        // Injection must come first, because the next line reads the lateinit manager, which would
        // throw while unset.
        Injector.inject(this)
        subscription = videoCallManager.statusStream().observeOn(AndroidSchedulers.mainThread())
            .subscribe { waiting.value = it == ConnectionState.Waiting }
    }

    /** The answer button shows while the call waits for an answer. */
    fun callViewsVisible(): LiveData<Boolean> = waiting

    /**
     * Ends the status subscription together with the view model.
     */
    override fun onCleared() = subscription.dispose()

    fun onAnswer() = videoCallManager.acceptCall()

    fun onDecline() = videoCallManager.endCurrentCall()

    fun onBackPressed() = onDecline()
}
