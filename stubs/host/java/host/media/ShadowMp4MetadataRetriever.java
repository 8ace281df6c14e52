/*
 * Reads the URI's MP4 after Robolectric's own setup and answers only video rotation from it; other
 * keys fall through.
 */
package host.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stands in for the native metadata reader behind {@link MediaMetadataRetriever} for MP4 files
 * (Robolectric's own shadow reads no file): a content URI's video rotation comes from its video
 * track's header, as on a device; other keys are Robolectric's.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever extends ShadowMediaMetadataRetriever {
    private Mp4Movie movie;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            movie = in != null ? Mp4Movie.read(in) : null;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        Mp4Movie.Track video = movie != null ? movie.find("video/") : null;
        if (key == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION && video != null) {
            return String.valueOf(video.rotation);
        }
        return super.extractMetadata(key);
    }
}
