/*
 * A MediaItem that appends an Attributes object and a caption after the base fields. The
 * attributes are read through Attributes.Builder.readFrom, matching the nested writeParcelable,
 * and the caption after them, so both methods must keep this order.
 */
package app.media2;

import android.os.Parcel;

public final class AudioItem extends MediaItem<AudioItem, Object> {
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    private final Attributes attributes;
    private final String caption;

    AudioItem(Parcel parcel) {
        super(parcel);
        this.attributes = new Attributes.Builder().readFrom(parcel).build();
        this.caption = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public Attributes getAttributes() {
        return this.attributes;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.attributes, 0);
        dest.writeString(this.caption);
    }
}
