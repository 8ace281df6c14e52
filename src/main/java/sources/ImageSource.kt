/*
 * Media source for an image at a content Uri, requiring the external storage read permission.
 */
package sources

import android.Manifest
import android.net.Uri
import app.source.CameraType as SourceType

class ImageSource(private val contentUri: Uri) : MediaSource(SourceType.Image) {
    fun getUri(): Uri {
        return contentUri
    }

    override fun equals(obj: Any?): Boolean {
        // Images are equal when their Uris are; other objects fall back to the inherited identity
        // equality.
        return if (obj is ImageSource) obj.contentUri == contentUri else super.equals(obj)
    }

    override fun hashCode(): Int {
        return contentUri.hashCode()
    }

    override val displayName: String
        get() = "Image"

    override val permissions: Array<String>
        get() = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
        )
}
