/*
 * Media source for a movie at a content Uri, requiring the external storage read permission.
 */
package sources

import android.Manifest
import android.net.Uri
import app.source.CameraType as SourceType

class MovieSource(private val contentUri: Uri) : MediaSource(SourceType.Movie) {
    fun getUri(): Uri {
        return contentUri
    }

    override fun equals(other: Any?): Boolean {
        // Equal when both are movies with equal Uris; hashCode uses that same Uri, keeping the two
        // consistent.
        return if (other is MovieSource) other.contentUri == contentUri else super.equals(other)
    }

    override fun hashCode(): Int {
        return contentUri.hashCode()
    }

    override val displayName: String
        get() = "Movie"

    override val permissions: Array<String>
        get() = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
}
