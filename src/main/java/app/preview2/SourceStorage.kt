/*
 * Keeps one opened source per MediaSource description, creating the concrete class for its camera
 * type and opening it the first time it is requested. Removed sources are pushed to stateFlow
 * subscribers. When the EGL context provider emits an empty value, observed on the main thread,
 * every held source is stopped, and each failure is logged so the rest still stop. activeSource is
 * a slot PreviewManager uses to remember the source a promotion displaced.
 */
package app.preview2

import android.annotation.SuppressLint
import app.call.VideoCallInput
import app.functional.Optional
import app.gl.EglContextProvider
import app.logging.LoggerFacade
import app.source.ActiveSource
import app.source.BaseSource
import app.source.CameraType
import app.source.CameraXSource
import app.source.P2pSource
import app.source.SourceListener
import app.source.VideoSource2
import devices.DeviceListProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.Collections
import sources.DefaultCameraSource
import sources.ImageSource
import sources.IpCameraSource
import sources.MediaSource
import sources.MovieSource
import sources.RemoteDeviceSource
import sources.VideoCallSource

@SuppressLint("CheckResult")
class SourceStorage(
    eglContextHolder: EglContextProvider
) : DeviceListProvider {

    /**
     * Emits each source handed to removeSource; stateFlow exposes it hidden, so outside callers
     * cannot push into it.
     */
    private val mOnSourceDestroyedSubject = PublishSubject.create<ActiveSource>()

    init {
        eglContextHolder.observe()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { value -> stopAllOnContextLost(this, value) }
    }

    /**
     * Reuse depends on MediaSource equality and hashCode, since each description maps to at most
     * one source.
     */
    private val sources = HashMap<MediaSource, BaseSource>()

    var activeSource: ActiveSource? = null

    /**
     * Read-only view of the live map, so later additions and removals show through.
     */
    override val devices: Collection<BaseSource>
        get() = Collections.unmodifiableCollection(sources.values)

    override val stateFlow: Observable<ActiveSource>
        get() = mOnSourceDestroyedSubject.hide()

    /**
     * With several facing cameras, the pick follows HashMap iteration order.
     */
    fun findLiveSource(): ActiveSource? {
        return sources.values.find {
            it.info.isFacingCamera()
        }
    }

    fun getOrCreateSource(info: MediaSource, listener: SourceListener): BaseSource {
        val found = sources[info]

        // requestOpen runs only for a new source; an existing one is returned as it is, and the
        // listener argument is unused.
        if (found == null) {
            val new = createSource(info, listener)

            sources[info] = new

            new.requestOpen()

            return new
        }

        return found
    }

    /**
     * The info is cast to the subtype its type names, so a mismatched subtype throws
     * ClassCastException; any unlisted type throws Exception.
     */
    private fun createSource(info: MediaSource, listener: SourceListener): BaseSource {
        return when (info.type) {
            CameraType.FrontCamera, CameraType.BackCamera ->
                CameraXSource(info as DefaultCameraSource, listener)

            CameraType.P2P ->
                P2pSource(info as RemoteDeviceSource, listener)

            CameraType.Image ->
                app.source.ImageSource(info as ImageSource, listener)

            CameraType.Movie ->
                VideoSource2(info as MovieSource, listener)

            CameraType.IpCamera ->
                app.source.IpCameraSource(info as IpCameraSource, listener)

            CameraType.VideoCall ->
                VideoCallInput(info as VideoCallSource, listener)

            else ->
                // Unsupported by app camera source type
                throw Exception("Unrecognized source type '${info.type}'")
        }
    }

    /**
     * The source is emitted even if its description had no entry.
     */
    fun removeSource(source: ActiveSource) {
        sources -= source.context
        mOnSourceDestroyedSubject.onNext(source)
    }

    companion object {

        private fun stopAllOnContextLost(storage: SourceStorage, value: Optional<*>) {
            // Only an empty value triggers the stop; a present value is ignored.
            if (value.isEmpty) {
                storage.sources.values.forEach { source ->
                    try {
                        source.stop()
                    } catch (e: Throwable) {
                        LoggerFacade.error(TAG, e)
                    }
                }
            }
        }

        private const val TAG = "SourceStorage"
    }

    fun findVideoCallSource(): ActiveSource? {
        return sources.values.find {
            it.info == CameraType.VideoCall
        }
    }
}
