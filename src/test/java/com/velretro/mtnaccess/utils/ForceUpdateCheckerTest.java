/*
 * Robolectric test of ForceUpdateChecker when the configuration cannot be fetched, so the cached
 * copy decides. decided writes a cached configuration with the given required version and a store
 * URL, runs check, and waits for either listener callback. The sentinel "no answer" tells a
 * callback that has not come yet apart from the null written by onUpdateNotNeeded.
 */
package com.velretro.mtnaccess.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velretro.mtnaccess.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forced-update rule against the installed version 1.2.15 (the manifest's). */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateCheckerTest {

    /** The store URL the checker hands on when the cached configuration requires this version, or null for no update. */
    private static String decided(String version) {
        Context app = RuntimeEnvironment.getApplication();
        CacheService.getQNCacheInstance(app).set(CacheService.cache_key_config, "{\"force_update_current_version\":\"" + version + "\",\"force_update_store_url\":\"https://store.example/app\"}");
        // A one-element array lets the anonymous listener hand its answer back out.
        String[] url = {"no answer"};
        ForceUpdateChecker.with(app).onUpdateNeeded(new ForceUpdateChecker.OnUpdateNeededListener() {
            @Override
            public void onUpdateNeeded(String updateUrl) {
                url[0] = updateUrl;
            }

            @Override
            public void onUpdateNotNeeded() {
                url[0] = null;
            }
        }).check();
        // Work runs until either callback has replaced the sentinel.
        TestDevice.runUntil(() -> !"no answer".equals(url[0]));
        return url[0];
    }

    @Test
    public void whenConfigCdnFailsTheCachedCopyDecidesNumberByNumberAndAnEqualVersionNeedsNoUpdate() throws Exception {
        // The configuration fetch fails, so check falls back to the cached configuration written
        // by decided.
        TestDevice.loadServerData("{\"failLists\": [\"configuration\"]}");
        // Part by part, 1.2.100 is above the installed 1.2.15 because 100 > 15, so an update is
        // required.
        assertEquals("https://store.example/app", decided("1.2.100")); // below 1.2.15 as text
        // Here 9 < 15, so the required version is older than the installed one and no update is
        // needed.
        assertNull(decided("1.2.9")); // above 1.2.15 as text
        assertNull(decided("1.2.15"));
    }
}
