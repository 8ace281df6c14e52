/*
 * Contract for a camera controller that resolves video-call sources, exposes its current
 * configuration and applies per-source options.
 */
package devices

import app.preview.Item
import app.source.ActiveSource
import app.source.Source
import sources.MediaSource
import sources.VideoCallSource

interface CameraController {
    val config: Source?
    fun resolveSource(source: VideoCallSource): ActiveSource
    fun applyConfig(source: MediaSource, options: Item)
    fun setOptions(options: Item)
}
