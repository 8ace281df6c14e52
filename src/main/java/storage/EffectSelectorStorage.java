/*
 * Keeps the selected effects tab in its own preferences file. The tab is loaded once through the
 * base constructor and each change is written straight back. It defaults to 0.
 */
package storage;

import android.content.Context;

public class EffectSelectorStorage extends PrefsStorageBase {

    /**
     * No initializer here: one would run after the base constructor's loadState and overwrite the
     * loaded tab.
     */
    private int selectedTab;

    public EffectSelectorStorage(final Context context) {
        super(context);
    }

    @Override
    protected String getPrefsName() {
        return "effect_selector_storage";
    }

    @Override
    protected void loadState() {
        selectedTab = preferences.getInt("selected_effects_tab", 0);
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(final int selectedTab) {
        this.selectedTab = selectedTab;
        preferences.edit().putInt("selected_effects_tab", selectedTab).apply();
    }
}
