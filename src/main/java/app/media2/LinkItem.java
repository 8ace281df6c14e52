/*
 * A MediaItem that appends three deprecated legacy fields and a link text after the base fields.
 * writeToParcel and the parcel constructor must keep the same order (base fields, name,
 * description, URI, link text), or reading misaligns every later field.
 */
package app.media2;

import android.net.Uri;
import android.os.Parcel;

public final class LinkItem extends MediaItem<LinkItem, Object> {
    public static final Creator<LinkItem> CREATOR = new Creator<LinkItem>() {
        public LinkItem createFromParcel(Parcel in) {
            return new LinkItem(in);
        }

        public LinkItem[] newArray(int size) {
            return new LinkItem[size];
        }
    };
    @Deprecated
    private final String legacyDescription;
    @Deprecated
    private final String legacyName;
    @Deprecated
    private final Uri legacyUri;
    private final String linkText;

    LinkItem(Parcel parcel) {
        super(parcel);
        this.legacyName = parcel.readString();
        this.legacyDescription = parcel.readString();
        // The legacy URI is nested as a Parcelable and read with Uri's class loader; a null
        // written here reads back as null.
        this.legacyUri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        this.linkText = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public String getLinkText() {
        return this.linkText;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.legacyName);
        dest.writeString(this.legacyDescription);
        dest.writeParcelable(this.legacyUri, 0);
        dest.writeString(this.linkText);
    }
}
