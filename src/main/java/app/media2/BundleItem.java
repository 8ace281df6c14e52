/*
 * Keeps key/value extras in an Android Bundle that a self-typed builder fills, and offers read
 * access and cloned copies. It parcels the whole bundle as one value, and the parcel constructor
 * reads it back with the builder class's loader.
 */
package app.media2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

public abstract class BundleItem<P extends BundleItem, E extends BundleItem.Builder> implements Parcelable {
    private final Bundle bundle;

    public abstract static class Builder<P extends BundleItem, E extends Builder> {
        private Bundle bundle;

        public Builder() {
            this.bundle = new Bundle();
        }

        public E putString(String key, String value) {
            this.bundle.putString(key, value);
            // The unchecked cast returns the concrete builder subtype, so calls chain without
            // casts at the call site.
            return (E) this;
        }

        public E putAll(P extras) {
            if (extras != null) {
                // copyBundle hands over a clone, so the source item's bundle is only read, never
                // changed.
                this.bundle.putAll(extras.copyBundle());
            }
            return (E) this;
        }
    }

    protected BundleItem(Builder<P, E> builder) {
        // Cloning decouples the item from its builder: later puts on the same builder leave this
        // item unchanged.
        this.bundle = (Bundle) builder.bundle.clone();
    }

    public int describeContents() {
        return 0;
    }

    public Object getExtra(String key) {
        return this.bundle.get(key);
    }

    public Bundle copyBundle() {
        return (Bundle) this.bundle.clone();
    }

    public String getStringExtra(String key) {
        return this.bundle.getString(key);
    }

    public Set<String> getKeys() {
        return this.bundle.keySet();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(this.bundle);
    }

    BundleItem(Parcel in) {
        this.bundle = in.readBundle(Builder.class.getClassLoader());
    }
}
