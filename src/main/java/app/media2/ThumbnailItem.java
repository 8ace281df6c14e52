/*
 * Parcelable thumbnail entry: the base class's bundle comes first, then a bitmap, a URI, an
 * enabled flag and a label. writeToParcel mirrors that exact order.
 */
package app.media2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

public final class ThumbnailItem extends BundleParcel {
    public static final Creator<ThumbnailItem> CREATOR = new Creator<ThumbnailItem>() {
        public ThumbnailItem createFromParcel(Parcel in) {
            return new ThumbnailItem(in);
        }

        public ThumbnailItem[] newArray(int size) {
            return new ThumbnailItem[size];
        }
    };
    private final boolean enabled;
    private final String label;
    private final Bitmap thumbnail;
    private final Uri uri;

    ThumbnailItem(Parcel parcel) {
        super(parcel);
        this.thumbnail = (Bitmap) parcel.readParcelable(Bitmap.class.getClassLoader());
        this.uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        this.enabled = parcel.readByte() != (byte) 0;
        this.label = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public Uri getUri() {
        return this.uri;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The bundle must go first because the parcel constructor reads it first through super.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.thumbnail, 0);
        dest.writeParcelable(this.uri, 0);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeString(this.label);
    }
}
