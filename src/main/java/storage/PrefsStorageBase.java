/*
 * Base for preference-backed stores: its constructor opens the private file named by getPrefsName
 * and immediately calls loadState.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

abstract class PrefsStorageBase {

    protected final SharedPreferences preferences;

    PrefsStorageBase(final Context context) {
        preferences = context.getSharedPreferences(getPrefsName(), 0);
        loadState();
    }

    /**
     * Called during construction, before subclass fields are initialized, so it must return a
     * constant.
     */
    protected abstract String getPrefsName();

    protected abstract void loadState();
}
