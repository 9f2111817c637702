/*
 * Helpers built around two SharedPreferences files: one holds the offline event queue, credential
 * records and counters, the other holds private keys by alias. Every preference access goes
 * through prefs, which caches the application context in a static field. Methods called without a
 * context, such as the key methods, therefore only work after some earlier call has supplied one.
 * A credential record's key is also the alias of its key pair, which is how deregistration removes
 * both.
 */
package com.privito.icryptokit.iCryptoCore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers of the SDK: logging, network state, the offline event queue, the local
 * credential records and keys, and the encodings the FIDO messages use.
 */
public class Utils {

    private static final String USER_DEFAULTS = "iCryptoUserDefaults";
    private static final String KEYS = "iCryptoKeys";
    private static final String OFFLINE_QUEUE = "offlineEventsQueue";
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Every log line is also kept here for getLogs for the life of the process; StringBuffer keeps
     * appends from several threads intact.
     */
    private static final StringBuffer logs = new StringBuffer();
    private static final SecureRandom random = new SecureRandom();
    private static Context appContext;

    public static void log(String msg, String tag) {
        Log.d(tag, msg);
        logs.append(tag).append(": ").append(msg).append('\n');
    }

    /**
     * Returns the live buffer itself, so the caller sees later lines, and any change it makes
     * affects all later readers.
     */
    public static StringBuffer getLogs() {
        return logs;
    }

    public static boolean isTestMode() {
        return false;
    }

    public static boolean isAndroidEmulator() {
        // Heuristic: true when any of these build fields carries a marker typical of emulator
        // images.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static String getDeviceName() {
        // The prefix check is case-sensitive. A model that already starts with the manufacturer
        // name is returned alone; any other gets the manufacturer and a space in front.
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void showCustomErrorToast(Activity activity, String msg) {
        // Posting to the UI thread lets this be called from worker or network threads.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }

    // ---- network

    public static boolean isNetworkEnabled(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only reports that a connected network exists, not that a server is reachable;
        // isConnectionAvailable checks that.
        return info != null && info.isConnected();
    }

    public static void isNetworkEnabledAndAvailable(Context context, iCryptoCallback callback) {
        if (!isNetworkEnabled(context)) {
            // With no active connected network the callback fails at once, without a request.
            callback.onFailure(iCryptoError.connectionTurnedOff);
            return;
        }
        isConnectionAvailable(context, callback);
    }

    public static void isConnectionAvailable(Context context, iCryptoCallback callback) {
        // Reachability is judged by a real GET to the check URL with its own timeout, and the
        // callback gets HttpNetworking's success or failure as is.
        HttpNetworking.get(iCryptoCore.CONNECTION_CHECK_URL, new HashMap<>(), context, false, iCryptoCore.CONNETION_CHECK_TIMEOUT, callback);
    }

    // ---- persistent stores

    private static SharedPreferences prefs(String name, Context context) {
        // Caching the application context, when there is one, keeps the static field from holding
        // an activity. A null context reuses the cache, and before any non-null context has
        // arrived every caller gets null.
        if (context != null) appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return appContext == null ? null : appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static List<Map> getAllOfflineQueueEvents(Context context) {
        List<Map> events = new ArrayList<>();
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        if (prefs == null) return events;
        try {
            // The queue is one JSON array string, and a missing key means an empty queue. A
            // malformed entry stops parsing, and only the events read before it are returned.
            JSONArray queue = new JSONArray(prefs.getString(OFFLINE_QUEUE, "[]"));
            for (int i = 0; i < queue.length(); i++) {
                JSONObject event = queue.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = event.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Values stay as org.json types, so a nested object comes back as a
                    // JSONObject, not a Map.
                    map.put(key, event.get(key));
                }
                events.add(map);
            }
        } catch (JSONException e) {
            log("Offline queue could not be read " + e, "Utils");
        }
        return events;
    }

    public static void queueOfflineEvent(Context context, Map event) {
        // Read, append, rewrite: the whole queue is serialised again on each call.
        List<Map> events = getAllOfflineQueueEvents(context);
        events.add(event);
        queueAllOfflineEvents(context, events);
    }

    public static void queueAllOfflineEvents(Context context, List events) {
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        if (prefs == null) return;
        JSONArray queue = new JSONArray();
        // Each element must be a Map, or ClassCastException is thrown. An empty list stores an
        // empty array, which clears the queue.
        for (Object event : events) queue.put(new JSONObject((Map) event));
        prefs.edit().putString(OFFLINE_QUEUE, queue.toString()).apply();
    }

    /**
     * The "user" objects of every local credential record (stored by saveUserObjInStore under the
     * credential id).
     */
    public static JSONArray getAllUsers(Context context) {
        JSONArray users = new JSONArray();
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        if (prefs == null) return users;
        // Scans every entry of the file. Only JSON-object strings with a user object count, so the
        // offline queue (an array string) and int counters are skipped.
        for (Object value : prefs.getAll().values()) {
            JSONObject user = recordUser(value);
            if (user != null) users.put(user);
        }
        return users;
    }

    private static JSONObject recordUser(Object value) {
        // This pre-check rejects non-strings and strings not starting with { without paying for a
        // JSONException.
        if (!(value instanceof String) || !((String) value).startsWith("{")) return null;
        try {
            return new JSONObject((String) value).optJSONObject("user");
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean deregisterUserLocally(String username, Context context) {
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        if (prefs == null) return false;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            JSONObject user = recordUser(entry.getValue());
            // Every record whose user name matches is removed, so duplicates go together. A user
            // without a name reads as "" and matches only an empty username.
            if (user != null && user.optString("name").equals(username)) {
                // The record, its CounterVal entry and the key pair under the same id go together.
                // The key is deleted at once, but the record only at the commit below.
                editor.remove(entry.getKey()).remove(entry.getKey() + "CounterVal");
                deleteKey(entry.getKey());
            }
        }
        return editor.commit();
    }

    public static boolean deregisterAllUsersLocally(Context context) {
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        if (prefs == null) return false;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Same removal as deregisterUserLocally, without the name filter.
            if (recordUser(entry.getValue()) != null) {
                editor.remove(entry.getKey()).remove(entry.getKey() + "CounterVal");
                deleteKey(entry.getKey());
            }
        }
        return editor.commit();
    }

    public static void saveKeyValueStrInUserDefaults(String key, String value, Context context) {
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        // commit, not apply, so the value is on disk before the method returns.
        if (prefs != null) prefs.edit().putString(key, value).commit();
    }

    public static String getValueStrFromUserDefaults(String key, Context context) {
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        return prefs == null ? null : prefs.getString(key, null);
    }

    public static void saveKeyValueInUserDefaults(String key, int value, Context context) {
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        if (prefs != null) prefs.edit().putInt(key, value).commit();
    }

    public static int getValueFromUserDefaults(String key, Context context) {
        SharedPreferences prefs = prefs(USER_DEFAULTS, context);
        // A missing key or no context yields 0, the same as a stored 0.
        return prefs == null ? 0 : prefs.getInt(key, 0);
    }

    // ---- credential keys

    /**
     * Makes an EC P-256 key pair kept under the alias and returns base64 of its 77-byte COSE key
     * {1:2, 3:-7, -1:1, -2:x, -3:y}, or null on failure.
     */
    public static String genKeyPair(String alias) {
        // No context is passed, so this depends on the context cached by an earlier call.
        SharedPreferences prefs = prefs(KEYS, null);
        if (prefs == null) return null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            // The private key is saved as base64 PKCS#8 under the alias before the public part is
            // encoded. Any key already under that alias is replaced.
            prefs.edit().putString(alias, getBase64String(pair.getPrivate().getEncoded())).commit();
            ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
            byte[] cose = {(byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01};
            cose = appendArray(cose, new byte[]{0x21, 0x58, 0x20});
            // BigInteger.toByteArray gives 33 bytes when the top bit is set (a leading sign zero)
            // and fewer than 32 for small values. Fitting to 32 drops that byte or left-pads, so a
            // successful call always yields 7 + 3 + 32 + 3 + 32 = 77 bytes.
            cose = appendArray(cose, fitBAInFixedSizeArray(publicKey.getW().getAffineX().toByteArray(), 32));
            cose = appendArray(cose, new byte[]{0x22, 0x58, 0x20});
            cose = appendArray(cose, fitBAInFixedSizeArray(publicKey.getW().getAffineY().toByteArray(), 32));
            return getBase64String(cose);
        } catch (Exception e) {
            log("Key pair could not be generated " + e, "Utils");
            return null;
        }
    }

    /**
     * SHA256withECDSA (DER) with the private key kept under the alias; null when there is none.
     */
    public static byte[] signPayload(byte[] data, String alias) {
        SharedPreferences prefs = prefs(KEYS, null);
        // A missing alias and a missing cached context both return null without trying to sign.
        String encoded = prefs == null ? null : prefs.getString(alias, null);
        if (encoded == null) return null;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // The stored text is the base64 PKCS#8 that genKeyPair wrote.
            signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(base64ToBA(encoded))));
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            log("Payload could not be signed " + e, "Utils");
            return null;
        }
    }

    private static void deleteKey(String alias) {
        SharedPreferences prefs = prefs(KEYS, null);
        // Called only by the deregister methods, in step with removing the credential record.
        if (prefs != null) prefs.edit().remove(alias).commit();
    }

    // ---- encodings

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Uniform choice from 62 letters and digits via SecureRandom; length 0 gives an empty
        // string.
        for (int i = 0; i < length; i++) sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }

    public static String getBase64String(String s) {
        return getBase64String(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String getBase64String(byte[] b) {
        // NO_WRAP keeps the output on one line, with padding.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Decodes standard base64, with or without its padding; null when the text is not base64.
     */
    public static byte[] base64ToBA(String s) {
        try {
            return Base64.decode(s, Base64.NO_WRAP);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public static String getUrlFriendlyOfBase64(String b64) {
        // Only the two characters are swapped and the '=' padding stays, e.g. "a+b/c=" becomes
        // "a-b_c=".
        return b64.replace('+', '-').replace('/', '_');
    }

    public static String getReverseUrlFriendlyOfBase64(String s) {
        return s.replace('-', '+').replace('_', '/');
    }

    public static String getHashOf(String s) {
        // UTF-8 bytes, then SHA-256, then standard base64, giving 44 characters.
        return getBase64String(getHashOf(s.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] getHashOf(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Left-pads with zeros, or keeps the last size bytes.
     */
    public static byte[] fitBAInFixedSizeArray(byte[] b, int size) {
        byte[] fitted = new byte[size];
        int n = Math.min(b.length, size);
        // Copies the last n bytes of b into the last n slots. For example, 31 bytes into size 32
        // get one leading zero, and 33 bytes lose their first byte.
        System.arraycopy(b, b.length - n, fitted, size - n, n);
        return fitted;
    }

    /**
     * The number big-endian in size bytes.
     */
    public static byte[] fitNumberInFixedSizeArray(int n, int size) {
        byte[] fitted = new byte[size];
        // Fills from the last byte, eight bits per step, at most four bytes; any extra leading
        // slots stay zero. Example: 258 in 4 bytes is 00 00 01 02, 0x10203 in 2 bytes is 02 03,
        // and -1 in 6 bytes is 00 00 FF FF FF FF.
        for (int i = size - 1; i >= 0 && i >= size - 4; i--, n >>>= 8) fitted[i] = (byte) n;
        return fitted;
    }

    public static byte[] appendArray(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    // ---- JSON and params

    public static JSONObject getJsonObj(String key, JSONObject o) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static JSONArray getJsonArray(String key, JSONObject o) {
        return o == null ? null : o.optJSONArray(key);
    }

    /**
     * The param as text; "" when it is absent.
     */
    public static String getParam(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        // Non-string values go through String.valueOf, so 5 becomes "5".
        return value == null ? "" : String.valueOf(value);
    }

    public static long getLongParam(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        // Numbers are truncated (2.9 gives 2). Text must parse as a whole long, so "12a", "" or
        // "1.5" give 0, the same as a missing key.
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String[] getParamArrayString(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        // Only a real String[] is accepted; a List or JSONArray under the key gives null.
        return value instanceof String[] ? (String[]) value : null;
    }
}
