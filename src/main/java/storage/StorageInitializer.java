/*
 * Hands the context to a StorageRegistry; this must run before any of the registry's getters.
 */
package storage;

import android.content.Context;

public final class StorageInitializer {
    public static void initialize(
            final StorageRegistry storage,
            final Context context) {
        storage.setContext(context);
    }
}
