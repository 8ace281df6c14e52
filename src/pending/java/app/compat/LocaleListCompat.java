/*
 * Wraps a list of locales behind a delegate. From API 24 the delegate is the platform LocaleList,
 * and on older releases it is a LocaleListArray. Lookups, equality, hash and string form all go to
 * that delegate.
 */
package app.compat;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {

    private LocaleListDelegate impl;

    static {
        // Builds an empty list once when the class is loaded.
        forLocales();
    }

    private LocaleListCompat(LocaleListDelegate delegate) {
        this.impl = delegate;
    }

    public static LocaleListCompat forLocales(Locale... paramVarArgs) {
        if (Build.VERSION.SDK_INT >= 24) {
            return wrap(new android.os.LocaleList(paramVarArgs));
        }
        return new LocaleListCompat(new LocaleListArray(paramVarArgs));
    }

    /**
     * Splits on '-' if present, otherwise on '_', and maps up to three parts to language, country
     * and variant; any further parts are ignored. Examples: "en-US" gives language en and country
     * US, and "de" gives only language de. The -1 limit keeps trailing empty parts, so "en-" gives
     * an empty country.
     */
    static Locale parseLanguageTag(String paramString) {
        if (paramString.contains("-")) {
            String[] parts = paramString.split("-", -1);
            if (parts.length > 2) {
                return new Locale(parts[0], parts[1], parts[2]);
            }
            if (parts.length > 1) {
                return new Locale(parts[0], parts[1]);
            }
            if (parts.length == 1) {
                return new Locale(parts[0]);
            }
        } else {
            if (!paramString.contains("_")) {
                return new Locale(paramString);
            }
            String[] parts = paramString.split("_", -1);
            if (parts.length > 2) {
                return new Locale(parts[0], parts[1], parts[2]);
            }
            if (parts.length > 1) {
                return new Locale(parts[0], parts[1]);
            }
            if (parts.length == 1) {
                return new Locale(parts[0]);
            }
        }
        throw new IllegalArgumentException("Can not parse language tag: [" + paramString + "]");
    }

    public static LocaleListCompat wrap(LocaleList params) {
        return new LocaleListCompat(new LocaleListImpl(params));
    }

    public Locale get(int paramInt) {
        return this.impl.get(paramInt);
    }

    public boolean equals(Object paramObject) {
        // Equal only to another LocaleListCompat whose delegate compares equal.
        return ((paramObject instanceof LocaleListCompat)) && (this.impl.equals(((LocaleListCompat)paramObject).impl));
    }

    public int hashCode() {
        return this.impl.hashCode();
    }

    public String toString() {
        return this.impl.toString();
    }
}
