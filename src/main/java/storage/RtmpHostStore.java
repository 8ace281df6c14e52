/*
 * Keeps user-defined RTMP hosts in the custom_rtmp_targets_storage preferences, one entry per host
 * whose key is the host id and whose value is the host as JSON. The constructor first copies any
 * hosts from the legacy list in default preferences, then rebuilds the in-memory set from every
 * entry. Hosts are changed through their own setters but reach storage only when save() is called.
 * remove() drops a host from both the set and the file, and addHost creates, persists and
 * registers a new one.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.logging.LoggerFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Stores custom RTMP hosts in shared preferences
public class RtmpHostStore {
    private static final String LOG_TAG = "b";
    private final Set<RtmpHost> hosts;
    private final SharedPreferences preferences;

    /**
     * Inner (non-static) class so that save() and remove() can call the owning store.
     */
    public class RtmpHost {

        private final long timestamp;
        private String key;
        private String name;
        private final String id;
        private String password;
        private String url;
        private String username;

        /**
         * Used for new hosts: each gets a random UUID id and the current time as its creation
         * timestamp.
         */
        RtmpHost(final String name, final String url, final String key, final String username, final String password) {
            this(name, url, key, username, password, UUID.randomUUID().toString(), System.currentTimeMillis());
        }

        /**
         * Creates a new RTMP host.
         *
         * @param name     The display name of the host.
         * @param url      The RTMP url.
         * @param key      The RTMP key
         * @param username The username.
         * @param password The user password
         * @param id       The id.
         * @param timestamp The creation timestamp.
         */
        private RtmpHost(
                final String name,
                final String url,
                final String key,
                final String username,
                final String password,
                final String id,
                final long timestamp) {
            this.name = name;
            this.url = url;
            this.key = key;
            this.username = username;
            this.password = password;
            this.id = id;
            this.timestamp = timestamp;
        }

        /**
         * Converts this host to JSON object.
         *
         * @return The JSONObject.
         * @throws JSONException The json exception.
         */
        private JSONObject toJson() throws JSONException {
            // The id is left out because it is the preference key; parseHost takes it back from
            // there.
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", getName());
            jsonObject.put("url", getUrl());
            jsonObject.put("key", getKey());
            jsonObject.put("username", getUsername());
            jsonObject.put("password", getPassword());
            jsonObject.put("timestamp", getTimestamp());
            return jsonObject;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Hashes by id while equality stays the default identity check, so set operations match
         * only the same object instance, such as the one remove() is called on.
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }

        public boolean hasUsername() {
            return !TextUtils.isEmpty(username);
        }

        public void remove() {
            removeHost(this);
        }

        /**
         * Writes the current fields under this host's id, overwriting its previous entry; it does
         * not add the host to the store's set.
         */
        public void save() {
            saveHost(this);
        }

        /**
         * Setters change only memory; call save() to persist.
         */
        public void setPassword(final String password) {
            this.password = password;
        }

        public void setKey(final String key) {
            this.key = key;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setUrl(final String url) {
            this.url = url;
        }

        public void setUsername(final String username) {
            this.username = username;
        }

        /**
         * Only name and url are printed, so the key and credentials do not appear in the text.
         */
        @Override
        public String toString() {
            return String.format("RTMP Host:\n" + "  name: %s\n" + "  url: %s\n", name, url);
        }

    }

    /**
     * Migration must run before loadHosts so the migrated entries, already in the preferences
     * object through apply(), are picked up by getAll.
     */
    RtmpHostStore(final Context context) {
        preferences = context.getSharedPreferences("custom_rtmp_targets_storage", 0);
        hosts = new HashSet<>();
        migrateLegacy(context);
        loadHosts();
    }

    /**
     * Parse host
     *
     * @param key The host key (or ID).
     * @param jsonHostObject The host json object.
     * @return The parsed host.
     * @throws JSONException When an error occurs.
     */
    private RtmpHost parseHost(final String key, final String jsonHostObject) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonHostObject);

        // optString turns a missing field into an empty string, and a missing timestamp becomes
        // the load time, so partial entries still parse; only malformed JSON throws.
        final String name = jsonObject.optString("name");
        final String url = jsonObject.optString("url");
        final String streamKey = jsonObject.optString("key");
        final String username = jsonObject.optString("username");
        final String password = jsonObject.optString("password");
        final long timestamp = jsonObject.optLong("timestamp", System.currentTimeMillis());

        return new RtmpHost(name, url, streamKey, username, password, key, timestamp);
    }

    /**
     * Load hosts
     */
    private void loadHosts() {
        // Clearing first makes a reload replace the set rather than add second instances of the
        // same hosts.
        hosts.clear();
        // Every entry in this file is read as a host; one that fails to parse is logged and
        // skipped, and loading continues.
        final Map<String, String> prefs = (Map<String, String>) preferences.getAll();
        for (final Map.Entry<String, String> entry : prefs.entrySet()) {
            final String key = entry.getKey();
            final String val = entry.getValue();
            try {
                final RtmpHost host = parseHost(key, val);
                hosts.add(host);
            } catch (final JSONException e) {
                LoggerFacade.error(LOG_TAG, "Failed to load rtmp host", e);
            }
        }
    }

    /**
     * @param context The application context.
     * @return The list of old hosts.
     */
    private List<RtmpHost> readLegacyHosts(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("rtmp_host_list")) {
            return Collections.emptyList();
        }
        final List<RtmpHost> hosts = new ArrayList<>();
        // The legacy value is one JSON object with a hostlist array whose items use user and pass
        // for the credentials. getString throws on any missing field, and the catch then keeps the
        // hosts read before the failure and drops the rest.
        final String hostsStr = prefs.getString("rtmp_host_list", "");
        try {
            final JSONObject jsonObject = new JSONObject(hostsStr);
            final JSONArray hostsList = jsonObject.getJSONArray("hostlist");
            for (int i = 0; i < hostsList.length(); i++) {
                final JSONObject hostObject = hostsList.getJSONObject(i);
                // Legacy entries had no ids or timestamps, so each gets a new UUID and the
                // migration time.
                hosts.add(
                        new RtmpHost(
                                hostObject.getString("name"),
                                hostObject.getString("url"),
                                hostObject.getString("key"),
                                hostObject.getString("user"),
                                hostObject.getString("pass")));
            }
        } catch (final Exception e) {
            LoggerFacade.error(LOG_TAG, "Failed to load old rtmp targets", e);
        }

        return hosts;
    }

    /**
     * Read all from legacy storage and convert to new
     *
     * @param context The application context.
     */
    private void migrateLegacy(final Context context) {
        final List<RtmpHost> legacyHosts = readLegacyHosts(context);
        for (final RtmpHost host : legacyHosts) {
            saveHost(host);
        }
        // The legacy key is removed even when parsing failed, so migration is attempted at most
        // once per stored list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("rtmp_host_list").apply();
    }

    private void removeHost(final RtmpHost host) {
        hosts.remove(host);
        preferences.edit().remove(host.getId()).apply();
    }

    /**
     * A JSON failure is only logged; nothing is written and the caller is not told.
     */
    private void saveHost(final RtmpHost host) {
        try {
            final JSONObject hostObject = host.toJson();
            preferences.edit().putString(host.getId(), hostObject.toString()).apply();
        } catch (final JSONException e) {
            LoggerFacade.error(LOG_TAG, "Failed to save rtmp host", e);
        }
    }

    /**
     * Add new host.
     *
     * @param name     The display name.
     * @param url      The RTMP host url.
     * @param key      The stream key.
     * @param username The username.
     * @param password The password.
     * @return The new host.
     */
    public RtmpHost addHost(final String name, final String url, final String key, final String username, final String password) {
        // Persisted before being added to the set. The returned instance is the one held in the
        // set, so calling remove() on it finds it.
        final RtmpHost newHost = new RtmpHost(name, url, key, username, password);
        saveHost(newHost);
        hosts.add(newHost);
        return newHost;
    }

    /**
     * Returns the live set itself, so callers see later additions and removals and can change it
     * without touching storage.
     */
    public Set<RtmpHost> getHosts() {
        return hosts;
    }
}
