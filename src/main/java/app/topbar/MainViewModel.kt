/*
 * Collects state from injected services and republishes it as LiveData for the views. The
 * constructor injects the fields, then subscribes to error, token, device, call, chat, contact,
 * microphone and output streams. Most of these streams are moved to the main thread before a small
 * handler sets one LiveData. bindPreviewBoxes adds the preview box, pip and active-source
 * subscriptions once the layout exists. Each new active source clears and rebuilds the per-source
 * subscriptions. Started and stopped StreamControl outputs drive videoCallActive through one
 * replaceable subscription, and onCleared releases the subscriptions kept outside addDisposable.
 */
package app.topbar

import android.annotation.SuppressLint
import android.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.AudioOutput
import app.call.CallEvent
import app.call.VideoCallManager
import app.contacts.SessionStore
import app.contacts.ChatManager
import app.contacts.ContactRepository
import app.contacts.Device
import app.contacts.DeviceRepository
import app.di2.Injector
import app.logging.LoggerFacade
import app.media.ErrorHandler
import app.media.TextureBinding
import app.output.Output
import app.output.OutputManager
import app.output.PhotoCapture
import app.output.StreamControl
import app.preview.Item
import app.preview.PreviewController
import app.session.AppSettings
import app.source.ActiveSource
import app.functional.Optional
import com.annimon.stream.OptionalBoolean
import app.functional.OptionalInt
import com.bravaren.manycam.account.DisposableViewModel
import com.bravaren.manycam.data.audio.MuteState
import com.bravaren.manycam.ui.activity.start.PlaybackAction as PipVisibility
import com.bravaren.manycam.ui.activity.start.SourceState as SourceStatus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

/**
 * Exposes device, contact, microphone, preview and source state as LiveData.
 */
@SuppressLint("CheckResult")
class MainViewModel : DisposableViewModel() {
    @Inject
    lateinit var contactListStorage: ContactRepository

    @Inject
    lateinit var errorHandler: ErrorHandler

    @Inject
    lateinit var microphone: AudioOutput

    @Inject
    lateinit var accessTokenProvider: SessionStore

    @Inject
    lateinit var videoCallManager: VideoCallManager

    @Inject
    lateinit var messagesStorage: ChatManager

    @Inject
    lateinit var deviceListStorage: DeviceRepository

    @Inject
    lateinit var settings: AppSettings

    @Inject
    lateinit var videoLayer: PreviewController

    @Inject
    lateinit var outputManager: OutputManager

    @Inject
    lateinit var photoMaker: PhotoCapture

    @Inject
    lateinit var soundPlayer: TextureBinding

    private val activeSourceName = MutableLiveData<String>()
    private val errorCount = MutableLiveData<Int>()
    private val signedIn = MutableLiveData<OptionalBoolean>()
    private val videoCallState = MutableLiveData<Optional<CallEvent>>()
    private val micLive = MutableLiveData<MuteState>()

    /**
     * pipPreview carries the selected item and its visibility. previewBoxLives holds one LiveData
     * per preview box, indexed like videoLayer.items.
     */
    private val pipPreview = MutableLiveData<Pair<Item, Boolean>>()
    private val previewBoxLives = ArrayList<MutableLiveData<Pair<Item, Boolean>>>()

    /**
     * Starts as Optional.empty rather than null, which the !! in getActiveVideoSource relies on.
     */
    private val activeVideoSourceLive = MutableLiveData<Optional<ActiveSource>>(Optional.empty())
    private val pipSourceStateLive = MutableLiveData<Pair<PipVisibility, Boolean>>()
    private val sourceStatusLive = MutableLiveData<SourceStatus>()

    private val videoCallsEnabled = MutableLiveData<Boolean>()
    private val eventCount = MutableLiveData<Int>()
    private val videoCallActive = MutableLiveData<Boolean>()

    /**
     * Holds at most one subscription, to the most recently started StreamControl flag.
     */
    private var audioSubscription: Disposable? = null
    /**
     * Per-source subscriptions, cleared rather than disposed on each source change so the
     * container stays usable until onCleared.
     */
    private val sourceSubscriptions = CompositeDisposable()

    @Volatile
    var deviceCount: Int = 0

    init {
        // Must run first, because every lateinit field below is read later in this block.
        Injector.inject(this)

        // Initialize preview box observables.
        for (i in 0..3) {
            previewBoxLives.add(MutableLiveData())
        }

        this.messagesStorage.publishChatState()

        addDisposable(errorHandler.observeActiveSourceName().observeOn(AndroidSchedulers.mainThread()).subscribe { name: Optional<String> ->
            this.onActiveSourceName(
                name
            )
        })
        addDisposable(errorHandler.observeErrorCount().observeOn(AndroidSchedulers.mainThread()).subscribe { count: Int ->
            this.onErrorCount(
                count
            )
        })
        // Only the token's presence reaches signedIn; the token value itself is never stored.
        addDisposable(accessTokenProvider.observeToken().observeOn(AndroidSchedulers.mainThread()).subscribe { token: Optional<String?> ->
            this.onTokenChanged(
                token
            )
        })
        // No observeOn here, so onDeviceListChanged runs on the emitting thread. That is
        // acceptable because it writes only the volatile deviceCount and no LiveData.
        addDisposable(deviceListStorage.devices.subscribe { devices: List<Device?> ->
            this.onDeviceListChanged(
                devices
            )
        })
        addDisposable(videoCallManager.stateStream()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { value: Optional<CallEvent> -> this.onVideoCallStateChanged(value) })
        addDisposable(settings.videoCallsEnabledChanges
            .subscribe { value: Boolean -> this.onVideoCallsEnabledChanged(value) })
        addDisposable(messagesStorage.unreadCountStream.observeOn(AndroidSchedulers.mainThread()).subscribe { count: OptionalInt ->
            this.onUnreadCountChanged(
                count
            )
        })
        // combineLatest waits for one value from each stream, then emits again whenever either
        // changes, passing the latest pair to sumCounts.
        addDisposable(
            Observable.combineLatest(
                contactListStorage.observeContactCount(),
                messagesStorage.unreadCountStream,
                BiFunction<OptionalInt, OptionalInt, Int> { p1: OptionalInt, p2: OptionalInt -> this.sumCounts(p1, p2) }
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { count: Int -> this.onEventCount(count) })
        // Emits nothing until both microphone streams have reported once; each later pair goes
        // through resolveMicState.
        addDisposable(
            Observable.combineLatest(
                microphone.getMicStatus(),
                microphone.getRecordingStatus(),
                BiFunction<Float, Boolean, MuteState> { p1: Float, p2: Boolean -> this.resolveMicState(p1, p2) }
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { state: MuteState ->
                    this.onMicStateChanged(
                        state
                    )
                })
        // Both output streams are handled, but only StreamControl outputs change anything, through
        // observeOutputStream and clearOutputStream.
        addDisposable(outputManager.observeStarted()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { stream: Output -> this.onOutputStarted(stream) })
        addDisposable(outputManager.observeStopped()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { stream: Output -> this.onOutputStopped(stream) })
    }

    /**
     * Call once after the preview layout exists. A repeated call adds duplicate subscriptions, and
     * box and pip must be non-null. The boxes and sources report on their own threads, so their
     * values reach the live data on the main thread.
     */
    fun bindPreviewBoxes() {
        val boxes = videoLayer.items
        // The captured index i selects previewBoxLives[i], so the number of items must fit the
        // four slots created in init.
        for (i in boxes.indices) {
            val box = boxes.get(i)
            addDisposable(box!!.observeVisibility().observeOn(AndroidSchedulers.mainThread()).subscribe { visible: Boolean ->
                this.onPreviewBoxVisible(
                    i, box, visible
                )
            })
        }
        val pip = videoLayer.selected
        addDisposable(pip!!.observeVisibility().observeOn(AndroidSchedulers.mainThread()).subscribe { visible: Boolean ->
            this.onPipVisible(
                pip,
                visible
            )
        })
        // Each emission goes through setActiveVideoSource, which replaces the per-source
        // subscriptions.
        addDisposable(videoLayer.stateFlow.observeOn(AndroidSchedulers.mainThread()).subscribe { source: Optional<ActiveSource> ->
            this.onPipSourceChanged(
                source
            )
        })
    }

    private fun onPreviewBoxVisible(index: Int, box: Item, visible: Boolean) {
        previewBoxLives.get(index).setValue(Pair(box, visible))
    }

    private fun onPipVisible(pip: Item, visible: Boolean) {
        pipPreview.setValue(Pair(pip, visible))
    }

    private fun onPipSourceChanged(source: Optional<ActiveSource>) {
        setActiveVideoSource(source)
    }

    @SuppressLint("CheckResult") fun refreshDevices() {
        // Success does nothing; a failure is only logged through onDeviceUpdateError.
        deviceListStorage.buildReload()
            .subscribe({ noOp() }) { error: Throwable ->
                onDeviceUpdateError(error)
            }
    }

    /**
     * signedIn becomes true when a token exists.
     */
    private fun onTokenChanged(token: Optional<*>) {
        signedIn.setValue(OptionalBoolean.of(token.isPresent))
    }

    private fun noOp() {
        // Do nothing
    }

    /**
     * Counts only mobile devices. A null entry in the list throws in isMobileDevice.
     */
    private fun onDeviceListChanged(devices: List<Device?>) {
        // fromIterable and toList run synchronously on the calling thread, so deviceCount is
        // updated before this method returns.
        Observable.fromIterable(devices)
            .filter { device: Device? ->
                this.isMobileDevice(
                    device
                )
            }
            .toList()
            .subscribe { filtered: MutableList<Device?> ->
                this.onDevicesLoaded(
                    filtered
                )
            }
    }

    private fun onDeviceUpdateError(error: Throwable) {
        LoggerFacade.error(
            MainViewModel::class.java.simpleName, "Failed to update device list",
            error
        )
    }

    private fun onVideoCallStateChanged(value: Optional<CallEvent>) {
        videoCallState.setValue(value)
    }

    private fun onVideoCallsEnabledChanged(value: Boolean) {
        videoCallsEnabled.setValue(value)
    }

    private fun setActiveVideoSource(source: Optional<ActiveSource>) {
        activeVideoSourceLive.setValue(source)
        // clear() disposes the previous source's two subscriptions, so the old source stops
        // writing pipSourceStateLive and sourceStatusLive.
        sourceSubscriptions.clear()

        if (source.isPresent) {
            sourceSubscriptions.add(
                source.orElseThrow().sessionFlow.observeOn(AndroidSchedulers.mainThread()).subscribe { value: Pair<PipVisibility, Boolean> ->
                    this.onSourceStateChanged(
                        value
                    )
                })
            sourceSubscriptions.add(
                source.orElseThrow().stateFlow.observeOn(AndroidSchedulers.mainThread()).subscribe { status: SourceStatus? ->
                    this.onSourceStatus(
                        status
                    )
                })
        } else {
            // With no source, fixed defaults are published directly, because no flow exists to
            // supply them.
            pipSourceStateLive.setValue(Pair(PipVisibility.Hide, true))
            sourceStatusLive.setValue(SourceStatus.None)
        }
    }

    private fun onUnreadCountChanged(count: OptionalInt) {
        // An empty unread count is skipped, so eventCount keeps its previous value.
        if (count.isPresent) {
            eventCount.setValue(count.orElse(0))
        }
    }

    private fun onSourceStateChanged(value: Pair<PipVisibility, Boolean>) {
        pipSourceStateLive.setValue(value)
    }

    /**
     * A missing count is treated as zero: 3 contacts and an empty unread count give 3 + 0 = 3.
     */
    private fun sumCounts(contactCount: OptionalInt, unreadCount: OptionalInt): Int {
        val contacts = contactCount.orElse(0)
        val unread = unreadCount.orElse(0)
        return contacts + unread
    }

    private fun onSourceStatus(status: SourceStatus?) {
        // A null status emitted by the source throws here inside the subscriber.
        sourceStatusLive.setValue(status!!)
    }

    private fun onEventCount(eventCount: Int) {
        this.eventCount.setValue(eventCount)
    }

    private fun resolveMicState(volume: Float, isEnabled: Boolean): MuteState {
        // Muted whenever recording is off, or when volume is exactly 0f. For example, (0.5, true)
        // gives UnMuted, while (0.0, true) and (0.5, false) both give Muted.
        if (!isEnabled) {
            return MuteState.Muted
        } else if (volume == 0f) {
            return MuteState.Muted
        } else {
            return MuteState.UnMuted
        }
    }

    private fun onMicStateChanged(state: MuteState) {
        micLive.setValue(state)
    }

    private fun onOutputStarted(stream: Output) {
        observeOutputStream(stream)
    }

    private fun onOutputStopped(stream: Output) {
        clearOutputStream(stream)
    }

    val activeSourceNameLiveData: LiveData<String>
        get() = activeSourceName

    private fun onActiveSourceName(name: Optional<String>) {
        // An empty name is skipped, so the last known name stays published.
        if (name.isPresent) {
            activeSourceName.setValue(name.orElseThrow())
        }
    }

    private fun onErrorCount(count: Int) {
        errorCount.setValue(count)
    }

    val errorCountLiveData: LiveData<Int>
        get() = errorCount

    private fun isMobileDevice(device: Device?): Boolean {
        return device!!.isMobile
    }

    private fun onDevicesLoaded(devices: MutableList<Device?>) {
        // Only the number of mobile devices is kept; the filtered list itself is discarded.
        deviceCount = devices.size
    }

    fun toggleMicrophone() {
        microphone.toggleMute()
    }

    val signedInLiveData: LiveData<OptionalBoolean>
        get() = signedIn

    /**
     * False until a value is set, then true while a token is present.
     */
    val isSignedIn: Boolean
        get() {
            val state: OptionalBoolean? = signedIn.getValue()
            return state != null && state.orElse(false)
        }

    val videoCallStateLiveData: LiveData<Optional<CallEvent>>
        get() = videoCallState

    val micLiveData: LiveData<MuteState>
        get() = micLive

    fun takePhoto() {
        // The capture is requested first, then the shutter sound plays, both on the caller's
        // thread.
        photoMaker.takePhoto()
        soundPlayer.playShutter()
    }

    val previewBoxes: LiveData<Pair<Item, Boolean>>
        get() = pipPreview

    val previewBoxSources: MutableList<MutableLiveData<Pair<Item, Boolean>>>
        get() = previewBoxLives

    fun startVideoCall() {
        // Only resets the call manager's state subject.
        this.videoCallManager.clearStateSubject()
    }

    fun getActiveVideoSource(): Optional<ActiveSource> {
        // The !! holds because the LiveData starts with Optional.empty and setActiveVideoSource
        // only stores non-null Optionals.
        return activeVideoSourceLive.getValue()!!
    }

    fun getPipSourceState(): LiveData<Pair<PipVisibility, Boolean>> {
        return pipSourceStateLive
    }

    fun getSourceStatus(): LiveData<SourceStatus> {
        return sourceStatusLive
    }

    val videoCallsEnabledLiveData: LiveData<Boolean>
        get() = videoCallsEnabled

    val eventCountLiveData: LiveData<Int>
        get() = eventCount

    /**
     * Same single-slot pattern as the start-state view model: a second started stream disposes
     * the stored subscription before replacing it.
     */
    private fun observeOutputStream(stream: Output) {
        if (stream is StreamControl) {
            audioSubscription?.dispose()
            audioSubscription = stream.observeFlag().observeOn(AndroidSchedulers.mainThread()).subscribe {
                this.onOutputActiveChanged(
                    it
                )
            }
        }
    }

    private fun onOutputActiveChanged(active: Boolean) {
        videoCallActive.value = active
    }

    private fun clearOutputStream(stream: Output) {
        // Any stopping StreamControl resets the flag and drops the stored subscription, whether or
        // not it was the one being observed.
        if (stream is StreamControl) {
            videoCallActive.value = false
            audioSubscription?.dispose()
            audioSubscription = null
        }
    }

    fun getVideoActive(): LiveData<Boolean> {
        return videoCallActive
    }

    override fun onCleared() {
        super.onCleared()

        // These two are kept out of addDisposable, so they are released here. Disposing the
        // composite also disposes anything added to it later.
        sourceSubscriptions.dispose()
        audioSubscription?.dispose()
        audioSubscription = null
    }
}
