/*
 * Keeps an in-memory cache of configuration and licence content, seeded from bundled assets and
 * then refreshed from the network. initCache first stores the bundled configurator.json and
 * licence bytes, then requests the remote configurator.json. Its "contents" array lists further
 * files, and each one is fetched and cached under its name plus "." plus its type. The service and
 * the cache are both process-wide singletons sharing one static Context, which must be set through
 * getInstance before initCache runs.
 */
package com.velretro.mtnaccess.utils;

import android.content.Context;
import android.util.Log;

import com.fewlaps.quitnowcache.QNCache;
import com.velretro.mtnaccess.MTNAccess;
import com.velretro.mtnaccess.net.Url;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheService {
    private static CacheService cacheService;
    private static QNCache<Object> stringCache;
    public static String cache_key_config = "configurator.json";
    public static String cache_key_regula_licence = "idscanner_android.license";
    public static Context context;

    public static CacheService getInstance(Context mcontext) {
        if (cacheService == null) {
            cacheService = new CacheService();
            // The context is only taken when the instance is first created; later calls ignore
            // their argument.
            context = mcontext;
        }
        return cacheService;
    }

    public static QNCache getQNCacheInstance(Context mcontext) {
        if (stringCache != null) {
            return stringCache;
        } else {
            stringCache = new QNCache.Builder().build();
            context = mcontext;
            return stringCache;
        }
    }

    /**
     * Order matters here: the local step creates stringCache, which the network callbacks then use
     * directly.
     */
    public void initCache() {
        initCacheFromLocalContents();
        getConfigFile();
    }

    /**
     * To put the config file and licence bundled in the app assets into the cache
     */
    private void initCacheFromLocalContents() {
        String configString = getContentsFromAssets(cache_key_config);
        // A missing config asset leaves no entry, but the licence below is always stored, as an
        // empty array if reading fails.
        if (null != configString) {
            getQNCacheInstance(context).set(cache_key_config, configString);
        }
        byte[] regula_licence = getContentsFromAssetsByteArray(cache_key_regula_licence);
        getQNCacheInstance(context).set(cache_key_regula_licence, regula_licence);
    }

    private String getContentsFromAssets(String filePath) {
        String contents = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(filePath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            contents = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return contents;
    }

    private byte[] getContentsFromAssetsByteArray(String filePath) {
        byte[] buffer = new byte[0];
        InputStream is = null;
        try {
            is = context.getAssets().open(filePath);
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // This resets the buffer to empty, so a failed open or read returns zero bytes instead
            // of a partly filled buffer.
            buffer = new byte[0];
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * To download the contents from server and cache it
     *
     * @param response- string response of the configurator.json file get from server
     */
    private void downloadContents(String response) {
        try {
            JSONObject responseJsonObject = new JSONObject(response);
            JSONArray jsonArray = responseJsonObject.getJSONArray("contents");
            int length = jsonArray.length();
            // A JSONException from any entry, such as one with a url but no name or type, jumps to
            // the catch and skips every later entry.
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("url")) {
                    getContentsFromServer(jsonObject.getString("url"), jsonObject.getString("name"), jsonObject.getString("type"));
                }
            }
        } catch (Exception e) {
            Log.e("Cache_Service", "Error while converting the string response to json object" + e.getMessage());
        }
    }


    /**
     * To get the config file from server
     */
    private void getConfigFile() {
        CachingStringRequest stringRequest = new CachingStringRequest(Url.cache_config_url, response -> {
            // The remote copy is keyed by its full URL, not by cache_key_config.
            stringCache.set(Url.cache_config_url, response);
            downloadContents(response);

        }, error ->
                Log.e("Cache_Service", "Error while getting contents from config file"));
        MTNAccess.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * To get the contents from server and cache it.
     */
    private void getContentsFromServer(String url, String name, String type) {
        CachingStringRequest serverRequest = new CachingStringRequest(url, response -> {
            // ISO-8859-1 turns each character from 0 to 255 into one byte, which reverses a decode
            // made with the same charset. An entry named "idscanner_android" with type "license"
            // lands under the key "idscanner_android.license" and so replaces the bundled licence.
            if (type.equals("license")) {
                stringCache.set(name + "." + type, response.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                stringCache.set(name + "." + type, response);
            }

        }, error ->
                Log.e("Cache_Service", "Error while getting contents"));
        MTNAccess.getInstance().addToRequestQueue(serverRequest);
    }

}
