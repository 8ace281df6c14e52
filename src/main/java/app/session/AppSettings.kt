/*
 * Keeps user preferences in memory as RxJava BehaviorSubjects backed by SharedPreferences, so
 * readers get the current value and observers get each change. loadSettings copies every stored
 * key, or its default, into the matching subject. It runs from init and can be called again to
 * re-read storage. Each setter first pushes the new value to its subject and then saves it with
 * apply(). Video mode lives only in memory. Video calls are set to enabled on every load and have
 * no setter. The notice flag is a plain field with no stream.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.media.Size2
import com.bravaren.manycam.CallMode
import com.bravaren.manycam.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import app.logging.LoggerFacade
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppSettings @Inject constructor(private val context: Context, private val preferences: SharedPreferences) {
    /**
     * Subjects created without a value stay empty only until loadSettings runs in init, so the
     * getters' elvis fallbacks cover just that window.
     */
    private val outputResolutionSubject: BehaviorSubject<Size2> = BehaviorSubject.create()
    private val autoPlaySubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val loopMovieSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val mirrorFrontCameraSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val requireConfirmRequestsSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val videoCallsEnabledSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * videoMode is never written to preferences, so it starts at Standard on every launch; the
     * getter's !! relies on this default.
     */
    private val videoModeSubject: BehaviorSubject<CallMode> = BehaviorSubject.createDefault(CallMode.Standard)
    private val useH264HwAccelerationSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(isHwAcceleratedByDefault())
    /**
     * A plain field, so changes to it produce no observable stream.
     */
    private var videoCallsNoticeShown: Boolean = false
    private val receiveCallsInBackgroundSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    private val useSimplifiedMediaPickerSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    init {
        loadSettings()
    }

    /**
     * Uses full case-insensitive equality with Build.MANUFACTURER. For example, "samsung" matches,
     * but "Samsung Electronics" does not, because this is not a prefix check.
     */
    private fun isHwAcceleratedByDefault(): Boolean {
        val list = listOf(
            "Samsung",
            "Xiaomi"
        )

        return list.any {
            Build.MANUFACTURER.equals(it, true)
        }
    }

    var isReceiveCallsInBackground: Boolean
        get() = receiveCallsInBackgroundSubject.value ?: true
        set(receivePushInBg) {
            // BehaviorSubject does not filter duplicates, so subscribers are notified on every
            // set, even when the value is unchanged.
            receiveCallsInBackgroundSubject.onNext(receivePushInBg)
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // after subscribers have already seen the value.
            preferences.edit().putBoolean(context.getString(R.string.settings_receive_vc_in_background), receivePushInBg).apply()
        }

    var isLoopMovie: Boolean
        get() = loopMovieSubject.value ?: false
        set(loopMovie) {
            loopMovieSubject.onNext(loopMovie)
            val editor: SharedPreferences.Editor = this.preferences.edit()
            editor.putBoolean(this.context.getString(R.string.settings_is_loop_movie), loopMovie)
            editor.apply()
        }

    var isUseH264HwAcceleration: Boolean
        get() = useH264HwAccelerationSubject.value ?: false
        set(useHwAcceleration) {
            useH264HwAccelerationSubject.onNext(useHwAcceleration)
            preferences.edit().putBoolean(context.getString(R.string.settings_use_h264_hw_acceleration), useHwAcceleration).apply()
        }

    var isUseSimplifiedMediaPicker: Boolean
        get() = useSimplifiedMediaPickerSubject.value ?: true
        set(useSimplifiedMediaPicker) {
            useSimplifiedMediaPickerSubject.onNext(useSimplifiedMediaPicker)
            preferences.edit().putBoolean(context.getString(R.string.settings_use_simplified_media_picker), useSimplifiedMediaPicker).apply()
        }

    val isVideoCallsNoticeShown: Boolean
        get() = this.videoCallsNoticeShown

    /**
     * The flag is only ever set to true, both in memory and in preferences.
     */
    fun markVideoCallsNoticeShown() {
        this.videoCallsNoticeShown = true
        this.preferences.edit().putBoolean(this.context.getString(R.string.settings_video_calls_beta_notification_shown), true).apply()
    }

    var videoMode: CallMode
        get() = videoModeSubject.value!!
        set(mode) {
            videoModeSubject.onNext(mode)
        }

    /**
     * hide() gives observers a read-only view, and each new subscriber receives the current value
     * immediately.
     */
    val autoPlayChanges: Observable<Boolean>
        get() = this.autoPlaySubject.hide()

    val loopMovieChanges: Observable<Boolean>
        get() = loopMovieSubject.hide()

    val mirrorFrontCameraChanges: Observable<Boolean>
        get() = this.mirrorFrontCameraSubject.hide()

    var outputResolution: Size2
        get() = outputResolutionSubject.value?.let {
            Size2(it.width, it.height)
        } ?: Size2()
        set(value) {
            LoggerFacade.infoFormat("Settings", "Setting new output resolution: %s", value)
            this.outputResolutionSubject.onNext(value)
            // The value is stored as value.toString() and read back with Size2.parse in
            // loadSettings, so those two formats must stay compatible.
            this.preferences.edit().putString(this.context.getString(R.string.settings_output_resolution), value.toString()).apply()
        }

    val outputResolutionChanges: Observable<Size2>
        get() = this.outputResolutionSubject.hide()

    val receiveCallsInBackgroundChanges: Observable<Boolean>
        get() = receiveCallsInBackgroundSubject.hide()

    val requireConfirmRequestsChanges: Observable<Boolean>
        get() = requireConfirmRequestsSubject.hide()

    val useH264HwAccelerationChanges: Observable<Boolean>
        get() = useH264HwAccelerationSubject.hide()

    val useSimplifiedMediaPickerChanges: Observable<Boolean>
        get() = useSimplifiedMediaPickerSubject.hide()

    val videoCallsEnabledChanges: Observable<Boolean>
        get() = videoCallsEnabledSubject.hide()

    val videoModeChanges: Observable<CallMode>
        get() = videoModeSubject.hide()

    var isAutoPlay: Boolean
        get() = autoPlaySubject.value ?: false
        set(playbackState) {
            this.autoPlaySubject.onNext(playbackState)
            val editor: SharedPreferences.Editor = this.preferences.edit()
            editor.putBoolean(this.context.getString(R.string.settings_is_auto_play), playbackState)
            editor.apply()
        }

    var isRequireConfirmRequests: Boolean
        get() = requireConfirmRequestsSubject.value ?: false
        set(requireConfirmRequests) {
            requireConfirmRequestsSubject.onNext(requireConfirmRequests)
            val editor: SharedPreferences.Editor = this.preferences.edit()
            editor.putBoolean(this.context.getString(R.string.settings_is_confirm_rq), requireConfirmRequests)
            editor.apply()
        }

    var isMirrorFrontCamera: Boolean
        get() = mirrorFrontCameraSubject.value ?: true
        set(mirrorFrontCamera) {
            this.mirrorFrontCameraSubject.onNext(mirrorFrontCamera)
            this.preferences.edit().putBoolean(this.context.getString(R.string.settings_mirror_front_cam), mirrorFrontCamera).apply()
        }

    fun loadSettings() {
        // The !! holds because getString returns the supplied non-null default when the key is
        // absent.
        this.outputResolutionSubject.onNext(Size2.parse(this.preferences.getString(this.context.getString(R.string.settings_output_resolution), ResolutionPresets.DEFAULT_SIZE.toString())!!))
        this.autoPlaySubject.onNext(this.preferences.getBoolean(this.context.getString(R.string.settings_is_auto_play), true))
        this.loopMovieSubject.onNext(this.preferences.getBoolean(this.context.getString(R.string.settings_is_loop_movie), false))
        this.mirrorFrontCameraSubject.onNext(this.preferences.getBoolean(this.context.getString(R.string.settings_mirror_front_cam), true))
        // With nothing stored, the manufacturer check decides. Once the user toggles the setting,
        // the stored choice wins.
        this.useH264HwAccelerationSubject.onNext(this.preferences.getBoolean(this.context.getString(R.string.settings_use_h264_hw_acceleration), isHwAcceleratedByDefault()))
        this.requireConfirmRequestsSubject.onNext(this.preferences.getBoolean(this.context.getString(R.string.settings_is_confirm_rq), true))
        // No stored key and no setter, so every load emits true to videoCallsEnabledChanges.
        this.videoCallsEnabledSubject.onNext(true)
        // Assigns the field directly without notifying anyone, unlike the subject-backed settings.
        this.videoCallsNoticeShown = this.preferences.getBoolean(this.context.getString(R.string.settings_video_calls_beta_notification_shown), false)
        this.receiveCallsInBackgroundSubject.onNext(this.preferences.getBoolean(this.context.getString(R.string.settings_receive_vc_in_background), true))
        this.useSimplifiedMediaPickerSubject.onNext(this.preferences.getBoolean(this.context.getString(R.string.settings_use_simplified_media_picker), true))
    }
}
