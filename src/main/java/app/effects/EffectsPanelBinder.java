/*
 * Static helper that passes the storage registry to the panel's injected settings setter.
 */
package app.effects;

import storage.StorageRegistry;

public final class EffectsPanelBinder {

    public static void bindSettings(EffectsPanelFragment target, StorageRegistry storage) {
        target.setSettings(storage);
    }
}
