/*
 * Base Parcelable that carries one Bundle, which it reads first and writes first, ahead of any
 * subclass fields.
 */
package app.media2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class BundleParcel implements Parcelable {
    private final Bundle bundle;

    BundleParcel(Parcel parcel) {
        this.bundle = parcel.readBundle();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(this.bundle);
    }
}
