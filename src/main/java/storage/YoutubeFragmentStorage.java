/*
 * Caches a YouTube privacy choice plus a saved title and description from the
 * youtube_fragment_storage preferences, loaded at construction and again after clear(). Each
 * setter persists with apply() and then updates the field.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public class YoutubeFragmentStorage {

    private int privacy;
    private final SharedPreferences preferences;
    private String savedTitle;
    private String savedDesc;

    YoutubeFragmentStorage(final Context context) {
        preferences = context.getSharedPreferences("youtube_fragment_storage", 0);
        loadState();
    }

    /**
     * Wipes the file, then reloads: privacy becomes 0 and title and description null.
     */
    public void clear() {
        preferences.edit().clear().apply();
        loadState();
    }

    public int getPrivacy() {
        return privacy;
    }

    public String getSavedDesc() {
        return savedDesc;
    }

    public String getSavedTitle() {
        return savedTitle;
    }

    private void loadState() {
        privacy = preferences.getInt("privacy_selection", 0);
        // Privacy outside 0 to 3 is held as 3 but not written back, so the stored value stays
        // until setPrivacy or clear() replaces it.
        if ((privacy < 0) || (privacy > 3)) {
            privacy = 3;
        }
        savedTitle = preferences.getString("saved_title", null);
        savedDesc = preferences.getString("saved_desc", null);
    }

    public void setPrivacy(final int privacy) {
        preferences.edit().putInt("privacy_selection", privacy).apply();
        this.privacy = privacy;
    }

    public void setSavedDesc(final String desc) {
        preferences.edit().putString("saved_desc", desc).apply();
        this.savedDesc = desc;
    }

    public void setSavedTitle(final String title) {
        preferences.edit().putString("saved_title", title).apply();
        this.savedTitle = title;
    }

}
