package app.session

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.media.Size2
import com.bravaren.manycam.CallMode
import com.bravaren.manycam.R
import g7.g_2
import y7.a_2
import app.logging.LoggerFacade

/**
 * Each setting is held in a subject so observers get changes, and every setter also writes through
 * to preferences, except videoMode, which lives only in memory and resets on each load.
 */
class AppSettings(private val context: Context, private val preferences: SharedPreferences) {
    private val outputResolutionSubject: a_2<Size2> = a_2.M()
    private val autoPlaySubject: a_2<Boolean> = a_2.M()
    private val loopMovieSubject: a_2<Boolean> = a_2.M()
    private val mirrorFrontCameraSubject: a_2<Boolean> = a_2.M()
    private val requireConfirmRequestsSubject: a_2<Boolean> = a_2.M()
    private val videoCallsEnabledSubject: a_2<Boolean> = a_2.M()
    private val videoModeSubject: a_2<CallMode> = a_2.N(CallMode.Standard)
    /**
     * Starts from the manufacturer default; loadSettings then replaces it with the stored value,
     * if any.
     */
    private val useH264HwAccelerationSubject: a_2<Boolean> = a_2.N(isHwAcceleratedByDefault())
    private var videoCallsNoticeShown: Boolean = false
    private val receiveCallsInBackgroundSubject: a_2<Boolean> = a_2.M()
    private val useSimplifiedMediaPickerSubject: a_2<Boolean> = a_2.M()

    init {
        loadSettings()
    }

    private fun isHwAcceleratedByDefault(): Boolean {
        val list = listOf(
            "Samsung",
            "Xiaomi"
        )

        // The manufacturer match ignores case, so "samsung" and "SAMSUNG" both count.
        return list.any {
            s8.g_2.l(Build.MANUFACTURER, it, true)
        }
    }

    /**
     * Getter fallbacks apply only while a subject holds no value; after loadSettings they are
     * shadowed by the load defaults, which differ for auto play and confirm requests.
     */
    var isReceiveCallsInBackground: Boolean
        get() = receiveCallsInBackgroundSubject.O() ?: true
        set(receivePushInBg) {
            receiveCallsInBackgroundSubject.d(receivePushInBg)
            preferences.edit().putBoolean(context.getString(R.string.settings_receive_vc_in_background), receivePushInBg).apply()
        }

    var isLoopMovie: Boolean
        get() = loopMovieSubject.O() ?: false
        set(loopMovie) {
            loopMovieSubject.d(loopMovie)
            val editor: SharedPreferences.Editor = this.preferences.edit()
            editor.putBoolean(this.context.getString(R.string.settings_is_loop_movie), loopMovie)
            editor.apply()
        }

    var isUseH264HwAcceleration: Boolean
        get() = useH264HwAccelerationSubject.O() ?: false
        set(useHwAcceleration) {
            useH264HwAccelerationSubject.d(useHwAcceleration)
            preferences.edit().putBoolean(context.getString(R.string.settings_use_h264_hw_acceleration), useHwAcceleration).apply()
        }

    var isUseSimplifiedMediaPicker: Boolean
        get() = useSimplifiedMediaPickerSubject.O() ?: true
        set(useSimplifiedMediaPicker) {
            useSimplifiedMediaPickerSubject.d(useSimplifiedMediaPicker)
            preferences.edit().putBoolean(context.getString(R.string.settings_use_simplified_media_picker), useSimplifiedMediaPicker).apply()
        }

    val isVideoCallsNoticeShown: Boolean
        get() = this.videoCallsNoticeShown

    /**
     * One-way flag: nothing here sets it back to false.
     */
    fun markVideoCallsNoticeShown() {
        this.videoCallsNoticeShown = true
        this.preferences.edit().putBoolean(this.context.getString(R.string.settings_video_calls_beta_notification_shown), true).apply()
    }

    /**
     * Safe to force-unwrap because the subject is created with CallMode.Standard.
     */
    var videoMode: CallMode
        get() = videoModeSubject.O()!!
        set(mode) {
            videoModeSubject.d(mode)
        }

    val autoPlayChanges: g_2<Boolean>
        get() = this.autoPlaySubject.t()

    val loopMovieChanges: g_2<Boolean>
        get() = loopMovieSubject.t()

    val mirrorFrontCameraChanges: g_2<Boolean>
        get() = this.mirrorFrontCameraSubject.t()

    /**
     * Returns a fresh Size2 copy so callers cannot mutate the held value; before any load, an
     * empty Size2 is returned.
     */
    var outputResolution: Size2
        get() = outputResolutionSubject.O()?.let {
            Size2(it.width, it.height)
        } ?: Size2()
        set(value) {
            LoggerFacade.infoFormat("Settings", "Setting new output resolution: %s", value)
            this.outputResolutionSubject.d(value)
            // Stored as the string form of Size2, which loadSettings reads back through
            // Size2.parse, so toString and parse must stay round-trip compatible.
            this.preferences.edit().putString(this.context.getString(R.string.settings_output_resolution), value.toString()).apply()
        }

    val outputResolutionChanges: g_2<Size2>
        get() = this.outputResolutionSubject.t()

    val receiveCallsInBackgroundChanges: g_2<Boolean>
        get() = receiveCallsInBackgroundSubject.t()

    val requireConfirmRequestsChanges: g_2<Boolean>
        get() = requireConfirmRequestsSubject.t()

    val useH264HwAccelerationChanges: g_2<Boolean>
        get() = useH264HwAccelerationSubject.t()

    val useSimplifiedMediaPickerChanges: g_2<Boolean>
        get() = useSimplifiedMediaPickerSubject.t()

    val videoCallsEnabledChanges: g_2<Boolean>
        get() = videoCallsEnabledSubject.t()

    val videoModeChanges: g_2<CallMode>
        get() = videoModeSubject.t()

    var isAutoPlay: Boolean
        get() = autoPlaySubject.O() ?: false
        set(playbackState) {
            this.autoPlaySubject.d(playbackState)
            val editor: SharedPreferences.Editor = this.preferences.edit()
            editor.putBoolean(this.context.getString(R.string.settings_is_auto_play), playbackState)
            editor.apply()
        }

    var isRequireConfirmRequests: Boolean
        get() = requireConfirmRequestsSubject.O() ?: false
        set(requireConfirmRequests) {
            requireConfirmRequestsSubject.d(requireConfirmRequests)
            val editor: SharedPreferences.Editor = this.preferences.edit()
            editor.putBoolean(this.context.getString(R.string.settings_is_confirm_rq), requireConfirmRequests)
            editor.apply()
        }

    var isMirrorFrontCamera: Boolean
        get() = mirrorFrontCameraSubject.O() ?: true
        set(mirrorFrontCamera) {
            this.mirrorFrontCameraSubject.d(mirrorFrontCamera)
            this.preferences.edit().putBoolean(this.context.getString(R.string.settings_mirror_front_cam), mirrorFrontCamera).apply()
        }

    /**
     * Runs from init and again from AppLoader, so each call re-emits every value to subscribers
     * even when nothing changed.
     */
    fun loadSettings() {
        // The non-null assertion holds because getString returns the supplied default when the key
        // is absent.
        this.outputResolutionSubject.d(Size2.parse(this.preferences.getString(this.context.getString(R.string.settings_output_resolution), ResolutionPresets.DEFAULT.toString())!!))
        this.autoPlaySubject.d(this.preferences.getBoolean(this.context.getString(R.string.settings_is_auto_play), true))
        this.loopMovieSubject.d(this.preferences.getBoolean(this.context.getString(R.string.settings_is_loop_movie), false))
        this.mirrorFrontCameraSubject.d(this.preferences.getBoolean(this.context.getString(R.string.settings_mirror_front_cam), true))
        this.useH264HwAccelerationSubject.d(this.preferences.getBoolean(this.context.getString(R.string.settings_use_h264_hw_acceleration), isHwAcceleratedByDefault()))
        this.requireConfirmRequestsSubject.d(this.preferences.getBoolean(this.context.getString(R.string.settings_is_confirm_rq), true))
        // Always enabled on load; no setter exists for this subject.
        this.videoCallsEnabledSubject.d(true)
        this.videoCallsNoticeShown = this.preferences.getBoolean(this.context.getString(R.string.settings_video_calls_beta_notification_shown), false)
        this.receiveCallsInBackgroundSubject.d(this.preferences.getBoolean(this.context.getString(R.string.settings_receive_vc_in_background), true))
        this.useSimplifiedMediaPickerSubject.d(this.preferences.getBoolean(this.context.getString(R.string.settings_use_simplified_media_picker), true))
    }
}
