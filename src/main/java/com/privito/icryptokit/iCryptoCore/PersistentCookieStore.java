/*
 * Wraps an in-memory java.net cookie store and mirrors it to private SharedPreferences as one JSON
 * array. The constructor reloads that array into memory and drops cookies that have expired. After
 * that, every add, remove and removeAll rewrites the whole array, while the read methods only
 * consult memory. Expiry is saved as an absolute time in milliseconds and turned back into a
 * remaining max-age on load, so a cookie's lifetime keeps running while the app is closed. Without
 * a context nothing is loaded or saved, and the store lives only in memory.
 */
package com.privito.icryptokit.iCryptoCore;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * A CookieStore kept in SharedPreferences, so that cookies carry over between the requests of
 * HttpNetworking, each of which builds its own client and store.
 */
class PersistentCookieStore implements CookieStore {

    private static final String PREFS = "iCryptoCookies";
    private static final String KEY = "cookies";

    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    PersistentCookieStore(Context context) {
        prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return;
        try {
            // A missing entry yields an empty array. A malformed record aborts the loop, and the
            // cookies loaded before it are kept.
            JSONArray saved = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject c = saved.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(c.getString("name"), c.getString("value"));
                cookie.setDomain(c.optString("domain", null));
                cookie.setPath(c.optString("path", null));
                cookie.setSecure(c.optBoolean("secure"));
                cookie.setHttpOnly(c.optBoolean("httpOnly"));
                long expiry = c.optLong("expiry", -1);
                // A saved -1 marks a session cookie and stays -1. Example: an expiry 90,000 ms in
                // the future gives max-age 90; one already past clamps to 0, and hasExpired then
                // discards it.
                cookie.setMaxAge(expiry < 0 ? -1 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
                if (!cookie.hasExpired()) store.add(new URI(c.getString("uri")), cookie);
            }
        } catch (Exception e) {
            Utils.log("Saved cookies could not be read " + e, "PersistentCookieStore");
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public boolean removeAll() {
        boolean removed = store.removeAll();
        save();
        return removed;
    }

    private void save() {
        if (prefs == null) return;
        JSONArray all = new JSONArray();
        try {
            for (URI uri : store.getURIs()) {
                for (HttpCookie cookie : store.get(uri)) {
                    JSONObject c = new JSONObject();
                    c.put("uri", uri.toString());
                    c.put("name", cookie.getName());
                    c.put("value", cookie.getValue());
                    c.put("domain", cookie.getDomain());
                    c.put("path", cookie.getPath());
                    c.put("secure", cookie.getSecure());
                    c.put("httpOnly", cookie.isHttpOnly());
                    // Session cookies (negative max-age) are saved as -1, others as now plus
                    // max-age in milliseconds. For example, max-age 3600 saved at time T is stored
                    // as T + 3,600,000.
                    c.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                    all.put(c);
                }
            }
        } catch (JSONException e) {
            Utils.log("Cookies could not be saved " + e, "PersistentCookieStore");
            return;
        }
        // apply writes asynchronously, but the in-memory store is already current, so the read
        // methods never wait on it.
        prefs.edit().putString(KEY, all.toString()).apply();
    }
}
