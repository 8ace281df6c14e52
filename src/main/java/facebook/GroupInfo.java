package facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record storing basic information about facebook groups
 */
public class GroupInfo extends NamedTarget {
    /**
     * Throws JSONException when "name" or "id" is missing.
     */
    public GroupInfo(JSONObject blob) throws JSONException {
        super(blob);
    }
}
