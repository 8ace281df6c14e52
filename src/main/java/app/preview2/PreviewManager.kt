/*
 * Keeps video sources on preview boxes (Item) from previewBoxProvider, records in boxesBySource
 * which boxes show each source, and stops a source once no box is left on it. Sources come from
 * SourceStorage.getOrCreateSource with a listener whose state changes post the source's removal to
 * the main thread. Mode changes from settings drive the rest: entering a live mode moves the
 * previewed source into the selected box, leaving it restores the boxes, and moving between live
 * modes swaps the call source and previewed source between the selected and fallback boxes. Every
 * path that changes a box's source also updates the map, because the stop decision reads only the
 * map.
 */
package app.preview2

import android.annotation.SuppressLint
import app.contract.AuthFlow
import app.preview.Item
import app.session.AppSettings
import app.source.ActiveSource
import app.source.Source
import app.source.SourceListener
import com.bravaren.manycam.CallMode
import devices.CameraController
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import sources.MediaSource
import sources.VideoCallSource

@SuppressLint("CheckResult")
class PreviewManager(
    private val sourceStorage: SourceStorage,
    private val previewBoxProvider: AuthFlow,
    settings: AppSettings,
) : CameraController {

    /**
     * First stored source whose info is a facing camera, or null when there is none.
     */
    override val config: Source?
        get() = sourceStorage.findLiveSource()

    /**
     * A key exists only while its set is non-empty, so releasePreviewBox treats a missing key as
     * meaning that no box shows that source.
     */
    private val boxesBySource = HashMap<ActiveSource, MutableSet<Item>>()

    /**
     * Previous mode, which setMode compares against each new value to detect moves into and out of
     * live modes.
     */
    private var mode = CallMode.Standard

    init {
        settings.videoModeChanges.subscribe { mode ->
            setMode(mode)
        }
    }

    private fun addPreviewBox(
        source: ActiveSource,
        item: Item,
    ) {
        // The set is created on first use, and adding the same box twice has no effect.
        if (!boxesBySource.containsKey(source)) {
            boxesBySource[source] = HashSet()
        }
        boxesBySource[source]?.add(item)
    }

    /**
     * With outputInLive true, the call source goes to the selected box and the previewed source to
     * the fallback box; false swaps the two roles.
     */
    private fun routeBoxes(outputInLive: Boolean) {
        val liveBox = if (outputInLive)
            previewBoxProvider.selected
        else
            previewBoxProvider.fallback

        val offlineBox = if (outputInLive)
            previewBoxProvider.fallback
        else
            previewBoxProvider.selected

        val videoCallSource = sourceStorage.findVideoCallSource()

        if (videoCallSource != null) {
            attachPreviewBox(videoCallSource, liveBox)
        }

        val previewSource = previewBoxProvider.current.currentSource()

        // With nothing to preview, the offline box is released rather than left on its old source.
        if (previewSource == null) {
            setOptions(offlineBox)
        } else {
            attachPreviewBox(previewSource, offlineBox)
        }
    }

    /**
     * Both boxes are released first. Releasing the selected box may reassign
     * previewBoxProvider.selected through findPreviewBox, so the box filled below is whichever one
     * is selected after both releases.
     */
    private fun restoreBoxes() {
        setOptions(previewBoxProvider.fallback)
        setOptions(previewBoxProvider.selected)

        val activeSource = sourceStorage.activeSource

        // The source saved by promoteCallSource is reopened from its info, and the slot is then
        // cleared so it is restored only once.
        if (activeSource != null) {
            val activeSourceInfo = activeSource.context
            applyConfig(activeSourceInfo, previewBoxProvider.selected)
            sourceStorage.activeSource = null
        }
    }

    private fun promoteCallSource() {
        val previewSource = previewBoxProvider.current.currentSource()

        if (previewSource != null) {
            val liveBox = previewBoxProvider.selected
            // Saving the displaced source lets restoreBoxes reopen it later; detaching only
            // updates the map and neither stops nor unsubscribes that source.
            sourceStorage.activeSource = liveBox.currentSource()
            detachPreviewBox(liveBox.currentSource(), liveBox)
            liveBox.setSource(previewSource)
            addPreviewBox(previewSource, liveBox)
        }

    }

    /**
     * Prefers a selectable box on the same source, then a selectable box on any source in HashMap
     * iteration order, then the provider's default.
     */
    private fun findPreviewBox(source: ActiveSource): Item {
        return boxesBySource[source]?.firstOrNull {
            it.isSelectable()
        } ?: boxesBySource.entries
            .flatMap {
                it.value
            }
            .firstOrNull {
                it.isSelectable()
            } ?: previewBoxProvider.default
    }

    private fun attachPreviewBox(
        source: ActiveSource,
        item: Item,
    ) {
        // The source the box already shows stays; releasing it would stop it.
        if (item.currentSource() === source) return
        // The old source is released without shifting selection, so this box stays selected; it
        // stops only if no other box still shows it.
        if (item.hasSource()) {
            releasePreviewBox(item, false)
        }

        // The box is registered before setSource, so the map already lists it when the source
        // changes.
        addPreviewBox(source, item)

        item.setSource(source)
    }

    private fun detachPreviewBox(
        source: ActiveSource?,
        item: Item,
    ) {
        boxesBySource[source]?.remove(item)

        val leftBoxes = boxesBySource[source]

        // Empty sets are dropped so that key presence in boxesBySource still means some box shows
        // the source.
        if (leftBoxes?.isEmpty() == true) {
            boxesBySource.remove(source)
        }
    }

    private fun releasePreviewBox(
        item: Item,
        shouldShiftPrimary: Boolean = true,
    ) {
        val source = item.currentSource()

        // Detaching first means findPreviewBox cannot pick this box again, and the key check below
        // sees the map without it. Example: with source S on boxes A and B, releasing A leaves S
        // running on B; releasing B then removes S's key and stops S.
        detachPreviewBox(source, item)

        item.unsubscribe()

        val shiftPrimarySelection = item.isSelected() and shouldShiftPrimary

        if (shiftPrimarySelection) {
            val otherSelectedItem = findPreviewBox(source)
            previewBoxProvider.selected = otherSelectedItem
        }

        // A source that no preview box shows any more is stopped
        if (!boxesBySource.containsKey(source)) {
            source?.stop()
        }
    }

    override fun setOptions(previewBox: Item) {
        releasePreviewBox(previewBox)
    }

    override fun applyConfig(
        info: MediaSource,
        previewBox: Item,
    ) {
        // The listener is used only when storage creates the source; for an existing source it is
        // ignored and the one given at creation stays. Any state change reported to it schedules
        // the source's removal.
        val source = sourceStorage.getOrCreateSource(info, object : SourceListener {
            override fun onStateChanged(source: ActiveSource) {
                onSourceClosed(this@PreviewManager, source)
            }
        })
        attachPreviewBox(source, previewBox)
    }

    override fun resolveSource(
        info: VideoCallSource,
    ): ActiveSource {
        return sourceStorage.getOrCreateSource(info, object : SourceListener {
            override fun onStateChanged(source: ActiveSource) {
                onSourceClosed(this@PreviewManager, source)
            }
        }).also { source ->
            val previewBox = previewBoxProvider.fallback

            // Sets the source straight on the fallback box and registers it, without
            // attachPreviewBox releasing whatever the box showed before.
            previewBox.setSource(source)

            addPreviewBox(source, previewBox)
        }
    }

    companion object {

        private fun onSourceClosed(previewManager: PreviewManager, source: ActiveSource) {
            previewManager.scheduleSourceRemoval(source)
        }

        /**
         * Unsubscribes and forgets every box on the source, removes it from storage (which emits
         * it on stateFlow), then drops its map entry; stop is not called here.
         */
        private fun removeSource(previewManager: PreviewManager, source: ActiveSource, emitted: ActiveSource) {
            val boxes = previewManager.boxesBySource[source]
            boxes?.let {
                boxes.forEach(Item::unsubscribe)
                boxes.clear()
            }

            previewManager.sourceStorage.removeSource(source)

            previewManager.boxesBySource.remove(source)
        }
    }

    /**
     * Posting through the main-thread scheduler makes the removal run later on the main thread,
     * even when the listener fires on another thread.
     */
    private fun scheduleSourceRemoval(source: ActiveSource) {
        Observable.just(source)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { destination ->
                removeSource(this, source, destination)
            }
    }

    /**
     * Example: non-live to live promotes the previewed source; live to non-live restores the boxes
     * and releases fallback; live to live, even the same mode, re-routes with outputInLive true
     * only for CallOutputInLive; non-live to non-live does nothing.
     */
    private fun setMode(value: CallMode) {
        val previousMode = mode

        mode = value

        if (!previousMode.isLive() && value.isLive()) {
            promoteCallSource()
        } else if (previousMode.isLive() && !value.isLive()) {
            restoreBoxes()
            setOptions(previewBoxProvider.fallback)
        }

        if (previousMode.isLive() && value.isLive()) {
            val outputInLive = value == CallMode.CallOutputInLive
            routeBoxes(outputInLive)
        }
    }
}
