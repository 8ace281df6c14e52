package app.session

import com.bravaren.manycam.ActivityState
import g7.g_2
import y7.b_2

internal class EncoderConfig {

    private val mGlobalState = b_2.M<ActivityState>()
    /**
     * Starts as paused until the first onResume.
     */
    var paused = true
        private set

    fun getGlobalState(): g_2<ActivityState> {
        return mGlobalState.t()
    }

    fun onDestroy() {
        // The flag is updated before the new state is published.
        paused = true
        this.mGlobalState.d(ActivityState.Destroyed)
    }

    fun onPause() {
        paused = true
        this.mGlobalState.d(ActivityState.Paused)
    }

    fun onResume() {
        paused = false
        this.mGlobalState.d(ActivityState.Resumed)
    }
}
