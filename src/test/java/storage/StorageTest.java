/*
 * Round-trip tests for the preference-backed stores. Each test writes through one store instance
 * and reads through a fresh instance built on the same Context. A pass therefore shows that the
 * value reached the SharedPreferences file and was not only held in memory. Two tests first seed
 * the files directly, to check how a store treats values it did not write itself.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings stores keep what was set across a new instance on the same preferences. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Robolectric's application context, which every store instance in a test shares, so all of
     * them read and write the same preference files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void prefsStorageBaseSubclassReloadsSavedState() {
        new EffectSelectorStorage(context).setSelectedTab(3);
        assertEquals(3, new EffectSelectorStorage(context).getSelectedTab());
    }

    @Test
    public void facebookStorageRepairsOutOfRangeValuesAndClears() {
        SharedPreferences prefs = context.getSharedPreferences("facebook_fragment_storage", 0);
        // Seeds values outside the store's range, 7 and -1, and uses commit so they are on disk
        // before the store reads them.
        prefs.edit().putInt("privacy_selection", 7).putInt("where_to_selection", -1).putString("page_id", "p").commit();

        FacebookFragmentStorage storage = new FacebookFragmentStorage(context);
        assertEquals(3, storage.getPrivacy());
        assertEquals(2, storage.getWhereTo());
        // The repaired privacy value is written back as well as returned, so the raw file now
        // holds 3 instead of 7.
        assertEquals(3, prefs.getInt("privacy_selection", 0));
        assertEquals("p", storage.getPageId());

        storage.clear();
        assertEquals(0, storage.getPrivacy());
        // A fresh instance reads null, so clear removed the page id from the file and not only
        // from this instance.
        assertNull(new FacebookFragmentStorage(context).getPageId());
    }

    @Test
    public void rtmpHostsPersistAndRemove() {
        RtmpHostStore.RtmpHost added = new RtmpHostStore(context).addHost("Home", "rtmp://127.0.0.1/live", "k", "u", "pw");

        Set<RtmpHostStore.RtmpHost> loaded = new RtmpHostStore(context).getHosts();
        assertEquals(1, loaded.size());
        RtmpHostStore.RtmpHost host = loaded.iterator().next();
        assertEquals(added.getId(), host.getId());
        assertEquals("rtmp://127.0.0.1/live", host.getUrl());
        assertEquals("pw", host.getPassword());

        // Calling remove on the loaded host, not on the store that added it, still deletes the
        // host from the file.
        host.remove();
        assertEquals(0, new RtmpHostStore(context).getHosts().size());
    }

    @Test
    public void legacyRtmpHostListIsMigratedOnce() {
        SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(context);
        // Seeds the older JSON host list under the default preferences file, a place the store
        // itself never wrote to.
        legacy.edit().putString("rtmp_host_list",
                "{\"hostlist\":[{\"name\":\"Old\",\"url\":\"rtmp://127.0.0.1/a\",\"key\":\"k\",\"user\":\"\",\"pass\":\"\"}]}").commit();

        Set<RtmpHostStore.RtmpHost> hosts = new RtmpHostStore(context).getHosts();
        assertEquals(1, hosts.size());
        assertEquals("Old", hosts.iterator().next().getName());
        // The first load deletes the legacy key, so the second store reads one host instead of
        // migrating the list again and doubling it.
        assertFalse(legacy.contains("rtmp_host_list"));
        assertEquals(1, new RtmpHostStore(context).getHosts().size());
    }
}
