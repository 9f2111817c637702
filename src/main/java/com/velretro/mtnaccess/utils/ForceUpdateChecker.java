/*
 * Runs one uncached request for the remote configuration and then calls exactly one listener
 * method, using the answer or, on failure, the cached copy. decide parses the JSON and compares
 * its required version with the installed versionName through compareVersions. Any exception on
 * the way counts as no update needed. onUpdateNeeded must be called before check, because decide
 * always calls into the listener.
 */
package com.velretro.mtnaccess.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.StringRequest;
import com.velretro.mtnaccess.MTNAccess;
import com.velretro.mtnaccess.net.Url;

import org.json.JSONObject;

/**
 * Decides from the remote configuration whether the installed version must be updated. The
 * configuration is the one config-cdn serves (Url.cache_config_url); when that request fails, the
 * copy CacheService keeps under "configurator.json". An update is needed when
 * "force_update_current_version" is above the installed version; the listener then gets
 * "force_update_store_url". A missing or unreadable configuration needs no update.
 */
public class ForceUpdateChecker {

    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_STORE_URL = "force_update_store_url";

    private static final String TAG = "ForceUpdateChecker";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);

        void onUpdateNotNeeded();
    }

    private final Context context;
    private OnUpdateNeededListener listener;

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new checker, so no listener is shared between checks.
     */
    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Calls exactly one listener method, on the UI thread, once the configuration request answers.
     */
    public void check() {
        // Not from Volley's cache: a soft-expired entry would answer twice (cached, then refreshed).
        MTNAccess.getInstance().addToRequestQueue(new StringRequest(Url.cache_config_url, this::decide,
                error -> decide(CacheService.getQNCacheInstance(context).get(CacheService.cache_key_config))).setShouldCache(false));
    }

    /**
     * config is an Object so that both the response string and the cached value can be passed in.
     * Anything that is not a String, including null, means no update.
     */
    private void decide(Object config) {
        String storeUrl = null;
        try {
            if (config instanceof String) {
                JSONObject json = new JSONObject((String) config);
                // A missing key gives "", which splits into one empty part that reads as 0, so it
                // is never above the installed version.
                String required = json.optString(KEY_CURRENT_VERSION, "");
                String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                if (compareVersions(required, installed) > 0) {
                    // A missing store URL still reports an update, with an empty string as the
                    // URL.
                    storeUrl = json.optString(KEY_STORE_URL, "");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "No usable remote configuration, so no update is needed " + e);
        }
        if (storeUrl != null) {
            listener.onUpdateNeeded(storeUrl);
        } else {
            listener.onUpdateNotNeeded();
        }
    }

    /**
     * Compares dotted versions number by number ("1.10" is above "1.9"); a missing or
     * non-numeric part counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        // Runs up to the longer array. So "2" and "2.0.0" compare equal, while "1.2.1" is above
        // "1.2" because the third part compares 1 against 0.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(part(pa, i), part(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            // A non-numeric part such as "3-beta" reads as 0 instead of failing the comparison.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
