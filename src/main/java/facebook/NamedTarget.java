/*
 * A destination parsed from JSON; getString throws JSONException when name or id is missing.
 */
package facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic stream target
 */
public class NamedTarget implements Comparable<NamedTarget> {

    public final String name;
    public final String id;

    public NamedTarget(JSONObject blob) throws JSONException {
        name = blob.getString("name");
        id = blob.getString("id");
    }

    @Override
    public int compareTo(NamedTarget o) {
        // Compares the other id to this one, so sorting puts ids in descending string order.
        return o.id.compareTo(id);
    }
}
