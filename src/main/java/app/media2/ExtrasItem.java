/*
 * Concrete extras holder whose CREATOR and parcel constructor only delegate to BundleItem, so its
 * parcel form is the single bundle.
 */
package app.media2;

import android.os.Parcel;

public final class ExtrasItem extends BundleItem<ExtrasItem, BundleItem.Builder> {
    public static final Creator<ExtrasItem> CREATOR = new Creator<ExtrasItem>() {

        public ExtrasItem createFromParcel(Parcel parcel) {
            return new ExtrasItem(parcel);
        }

        public ExtrasItem[] newArray(int size) {
            return new ExtrasItem[size];
        }
    };

    ExtrasItem(Parcel parcel) {
        super(parcel);
    }
}
