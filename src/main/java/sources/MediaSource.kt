/*
 * Base for all media sources: a mutable type, display name and required permissions.
 */
package sources

import app.source.CameraType as SourceType

abstract class MediaSource(var type: SourceType) {
    abstract val displayName: String

    open val permissions: Array<String> = arrayOf()
}
