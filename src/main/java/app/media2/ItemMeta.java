/*
 * Immutable Parcelable that wraps one string value and is built through its nested builder. The
 * builder can also pull a nested ItemMeta out of a parcel with readParcelable and copy its value,
 * which is how an enclosing item reads back what writeParcelable stored.
 */
package app.media2;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemMeta implements Parcelable {
    public static final Creator<ItemMeta> CREATOR = new Creator<ItemMeta>() {
        public ItemMeta createFromParcel(Parcel in) {
            return new ItemMeta(in);
        }

        public ItemMeta[] newArray(int size) {
            return new ItemMeta[size];
        }
    };
    private final String value;

    public int describeContents() {
        return 0;
    }

    public String getValue() {
        return this.value;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.value);
    }

    private ItemMeta(Builder builder) {
        this.value = builder.value;
    }

    ItemMeta(Parcel in) {
        this.value = in.readString();
    }

    public static class Builder {
        private String value;

        public ItemMeta build() {
            return new ItemMeta(this);
        }

        Builder readFrom(Parcel parcel) {
            // If a null meta was written, readParcelable yields null and copyFrom leaves value
            // unset, so build still returns a non-null ItemMeta whose value is null.
            return copyFrom((ItemMeta) parcel.readParcelable(ItemMeta.class.getClassLoader()));
        }

        public Builder copyFrom(ItemMeta meta) {
            if (meta == null) {
                return this;
            }
            return setValue(meta.getValue());
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }
    }
}
