/*
 * Caches a privacy choice, a destination choice, and group and page ids from the
 * facebook_fragment_storage preferences. The constructor and clear() both run loadState, which
 * repairs out-of-range choices. Each setter updates the field and then persists it with apply().
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

public class FacebookFragmentStorage {

    private int privacy;
    private final SharedPreferences preferences;
    private String groupId;
    private String pageId;
    private int whereTo;

    FacebookFragmentStorage(final Context context) {
        preferences = context.getSharedPreferences("facebook_fragment_storage", 0);
        loadState();
    }

    /**
     * After the file is wiped, reloading resets privacy and whereTo to 0 and both ids to null.
     */
    public void clear() {
        preferences.edit().clear().apply();
        loadState();
    }

    public int getPrivacy() {
        return privacy;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getPageId() {
        return pageId;
    }

    public int getWhereTo() {
        return whereTo;
    }

    private void loadState() {
        privacy = preferences.getInt("privacy_selection", 0);
        whereTo = preferences.getInt("where_to_selection", 0);
        groupId = preferences.getString("group_id", null);
        pageId = preferences.getString("page_id", null);

        // Valid privacy is 0 to 3 and whereTo is 0 to 2. A stored 7 becomes 3 and is written back
        // through the setter, so the repair persists.
        if(privacy < 0 || privacy > 3){
            setPrivacy(3);
        }

        if(whereTo < 0 || whereTo > 2){
            setWhereTo(2);
        }
    }

    public void setPrivacy(final int privacy) {
        this.privacy = privacy;
        preferences.edit().putInt("privacy_selection", privacy).apply();
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
        preferences.edit().putString("group_id", groupId).apply();
    }

    public void setPageId(final String pageId) {
        this.pageId = pageId;
        preferences.edit().putString("page_id", pageId).apply();
    }

    public void setWhereTo(final int whereTo) {
        this.whereTo = whereTo;
        preferences.edit().putInt("where_to_selection", whereTo).apply();
    }

}
