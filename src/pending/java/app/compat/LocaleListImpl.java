/*
 * Delegate backed by the platform LocaleList, forwarding each call to it.
 */
package app.compat;

import android.os.LocaleList;

import java.util.Locale;

final class LocaleListImpl implements LocaleListDelegate {

    private final LocaleList localeList;


    LocaleListImpl(LocaleList delegate) {
        this.localeList = delegate;
    }


    @Override
    public Object unwrap() {
        return localeList;
    }

    @Override
    public boolean equals(Object object) {
        // Compares against the other delegate's unwrap result, so it matches any delegate holding
        // an equal LocaleList.
        return localeList.equals(((LocaleListDelegate) object).unwrap());
    }

    @Override
    public Locale get(int index) {
        return localeList.get(index);
    }

    @Override
    public int hashCode() {
        return localeList.hashCode();
    }

    @Override
    public String toString() {
        return localeList.toString();
    }
}
