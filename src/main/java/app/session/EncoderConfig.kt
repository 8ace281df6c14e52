/*
 * Broadcasts lifecycle changes as ActivityState events and keeps a paused flag, which is true
 * until onResume and true again after onPause or onDestroy. The PublishSubject does not replay, so
 * subscribers see only events sent after they subscribe.
 */
package app.session

import com.bravaren.manycam.ActivityState
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class EncoderConfig {

    private val mGlobalState = PublishSubject.create<ActivityState>()
    var paused = true
        private set

    fun getGlobalState(): Observable<ActivityState> {
        return mGlobalState.hide()
    }

    fun onDestroy() {
        paused = true
        this.mGlobalState.onNext(ActivityState.Destroyed)
    }

    fun onPause() {
        paused = true
        this.mGlobalState.onNext(ActivityState.Paused)
    }

    fun onResume() {
        paused = false
        this.mGlobalState.onNext(ActivityState.Resumed)
    }
}
