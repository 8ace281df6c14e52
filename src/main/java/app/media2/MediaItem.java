/*
 * Abstract Parcelable base for media entries whose fields are written and read in one fixed order.
 * Subclasses call super first and then append their own fields, so base and subclass layouts must
 * both match between writeToParcel and the parcel constructor.
 */
package app.media2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MediaItem<P extends MediaItem, E> implements Parcelable {
    private final String description;
    private final ItemMeta meta;
    private final String subtitle;
    private final List<String> tags;
    private final String title;
    private final Uri uri;

    protected MediaItem(Parcel parcel) {
        this.uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        this.tags = readTags(parcel);
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.subtitle = parcel.readString();
        // The meta is read as a nested parcelable through the builder, which always builds, so
        // meta is never null after reading even when null was written.
        this.meta = new ItemMeta.Builder().readFrom(parcel).build();
    }

    // An empty list is stored as null
    private List<String> readTags(Parcel in) {
        List<String> listTags = new ArrayList();
        in.readStringList(listTags);
        // A non-empty result is an unmodifiable view, so callers of this object cannot change its
        // tags.
        return listTags.size() == 0 ? null : Collections.unmodifiableList(listTags);
    }

    public int describeContents() {
        return 0;
    }

    public Uri getUri() {
        return this.uri;
    }

    public ItemMeta getMeta() {
        return this.meta;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.uri, 0);
        dest.writeStringList(this.tags);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.subtitle);
        // Written as a nested parcelable, matching the readParcelable inside
        // ItemMeta.Builder.readFrom.
        dest.writeParcelable(this.meta, 0);
    }
}
