package facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record storing basic information about facebook pages
 */
public class PageInfo extends NamedTarget {
    public final String accessToken;

    /**
     * Also requires "access_token". This page token is used to start streams on the page.
     */
    public PageInfo(JSONObject blob) throws JSONException {
        super(blob);
        accessToken = blob.getString("access_token");
    }
}
