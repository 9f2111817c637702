/*
 * Groups stateless helpers for dates, views, intents, device checks, PIN and JSON conversion, and
 * tokens. The SDK helpers chain initialisation with sign-in: downloadTokens hops to the UI thread,
 * and signIn calls initICrypto, then authenticates and saves any access token before handing the
 * answer back.
 */
package com.velretro.mtnaccess;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.model.LockType;
import com.velretro.mtnaccess.model.WorkOrderData;
import com.velretro.mtnaccess.net.Url;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens, the lock providers and the local store.
 */
public class Utility {

    static final String TAG = "Utility";

    /**
     * Server date-times are ISO-8601 ("2030-01-01T06:00:00Z", with or without millis or offset);
     * a date-time without a zone is read as UTC.
     */
    private static final String[] SERVER_DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    /**
     * Day, abbreviated month in US English, year, and twelve-hour time with AM or PM.
     */
    private static final String DISPLAY_DATE_FORMAT = "dd MMM yyyy, hh:mm a";

    /**
     * Keys of the default shared preferences that may hold the SDK licence; when absent the
     * string resources of the same names are used (they ship empty).
     */
    public static final String PREF_LICENCE_KEY = "icrypto_licence_key";
    public static final String PREF_LICENCE_ID = "icrypto_licence_id";

    /**
     * Null when the text is no server date-time.
     */
    static Date parseServerDate(String dateTime) {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return null;
        }
        // Normalises the zone so the Z pattern can read it: a trailing Z becomes +0000, and
        // "+05:30" at the end becomes "+0530".
        String s = dateTime.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Formats are tried longest first, so millis and zone are never left unread; the first
        // format that consumes the whole text wins.
        for (String format : SERVER_DATE_FORMATS) {
            // A fresh parser per attempt, because SimpleDateFormat keeps internal state and is not
            // thread-safe.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects impossible values such as month 13 instead of rolling them
            // over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(s, position);
            // Without this check a longer text could match a shorter format in part. For
            // "2030-01-01 06:00" every format fails, including "yyyy-MM-dd", which stops at index
            // 10 of 16, so the result is null.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Display form of a server date-time in the device's zone, e.g. "01 Jan 2030, 06:00 AM".
     * Text that is no date-time is returned as it is.
     */
    public static String formatDate(String dateTime) {
        Date date = parseServerDate(dateTime);
        if (date == null) {
            return dateTime;
        }
        // The display parser has no zone set, so the UTC instant shows in the device's zone; for
        // example, 06:00Z shows as 11:30 AM at +05:30.
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * True when the date-time is in the past; null, empty or unreadable text is never passed.
     */
    public static boolean isGivenDatePassed(String dateTime) {
        Date date = parseServerDate(dateTime);
        // Compared with the device clock at the time of the call.
        return date != null && date.before(new Date());
    }

    /**
     * Status of the work order's first lock of that type (name compared ignoring case), or ""
     * when it has none.
     */
    public static String getLockSpecificStatus(String lockType, WorkOrderData workOrderData) {
        if (workOrderData == null || workOrderData.getSynopsisFields() == null
                || workOrderData.getSynopsisFields().getLockTypes() == null) {
            return "";
        }
        // A lock with a null name never matches. A matching lock with a null status gives "", the
        // same as no match, so callers cannot tell the two apart.
        for (LockType lock : workOrderData.getSynopsisFields().getLockTypes()) {
            if (lock.getLock() != null && lock.getLock().equalsIgnoreCase(lockType)) {
                return lock.getStatus() != null ? lock.getStatus() : "";
            }
        }
        return "";
    }

    public static void setRightRoundedCornders(View view, String color) {
        float r = cornerRadius(view);
        // Radii come in four x/y pairs, clockwise from top-left; here top-right and bottom-right
        // are rounded.
        setRoundedBackground(view, color, new float[]{0, 0, r, r, r, r, 0, 0});
    }

    public static void setLeftRoundedCornders(View view, String color) {
        float r = cornerRadius(view);
        // Only the top-left and bottom-left pairs are rounded, so the right side stays square.
        setRoundedBackground(view, color, new float[]{r, r, 0, 0, 0, 0, r, r});
    }

    public static void setAllCorneredView(View view, String color) {
        float r = cornerRadius(view);
        setRoundedBackground(view, color, new float[]{r, r, r, r, r, r, r, r});
    }

    private static float cornerRadius(View view) {
        // 8 dp in pixels; at a density of 3 the radius is 24 px.
        return 8 * view.getResources().getDisplayMetrics().density;
    }

    private static void setRoundedBackground(View view, String color, float[] radii) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Color.parseColor throws IllegalArgumentException for text it cannot read, such as an
        // unknown colour name or a hex value without #.
        background.setColor(Color.parseColor(color));
        background.setCornerRadii(radii);
        // Replaces any earlier background, so each call rebuilds the shape from scratch.
        view.setBackground(background);
    }

    /**
     * Opens the dialler with the number filled in.
     */
    public static void makePhoneCall(Context context, String number) {
        // ACTION_DIAL only fills in the number, so no call permission is needed, and Uri.encode
        // escapes characters such as # that would cut the URI short. The number must not be null.
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.trim()))));
    }

    /**
     * Opens a WhatsApp chat with the number (digits only, international form), in the WhatsApp
     * app when it is installed, otherwise through the browser.
     */
    public static void makeWhatsappChat(Context context, String number) {
        // Non-digits are stripped first, so "+12 (345) 67" becomes "1234567".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number.replaceAll("[^0-9]", "")));
        intent.setPackage("com.whatsapp");
        // When no installed app matches the package, the package is cleared so any app handling
        // https links can open the chat.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task flag,
            // otherwise Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app can handle " + intent.getData());
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // From Android 9 one system setting answers. Older versions count location as on if the
        // GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter and reads as disabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Removes all of the app's notifications.
     */
    public static void clearNotificationCenter(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * PIN text to its digits: "1234" gives {1,2,3,4}; anything but digits is skipped and null
     * gives no digits.
     */
    public static int[] convertStringToIntArray(String pin) {
        if (pin == null) {
            return new int[0];
        }
        // Example: "12-34a" keeps "1234" and gives {1,2,3,4}; subtracting '0' turns each digit
        // character into its value.
        String digits = pin.replaceAll("[^0-9]", "");
        int[] result = new int[digits.length()];
        for (int i = 0; i < digits.length(); i++) {
            result[i] = digits.charAt(i) - '0';
        }
        return result;
    }

    public static String convertIntArrayToString(int[] digits) {
        StringBuilder pin = new StringBuilder();
        if (digits != null) {
            for (int digit : digits) {
                // Each value is appended in decimal, so values above 9 or below 0 add several
                // characters; {1,12} gives "112".
                pin.append(digit);
            }
        }
        return pin.toString();
    }

    /**
     * A mutable map of the JSON object, nested objects and arrays becoming maps and lists; null
     * gives an empty map.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt does not throw for a key taken from keys(), and each value is converted
            // recursively.
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a real null, while strings, numbers and booleans pass through
        // unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * The claims signed RS256 with the RSA private key given as base64 PKCS#8 (PEM armour
     * allowed). Null when the key is unusable.
     */
    public static String createJWT(Map claims, String privateKey) {
        try {
            // Removes the PEM header and footer lines and all whitespace, leaving the bare base64
            // body.
            String base64 = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            // The decoded bytes must be a PKCS#8 RSA key; a PKCS#1 key or bad base64 throws, and
            // the catch turns that into null.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
            // The caller's map becomes the payload as given, with no expiry or issue time added
            // here.
            return Jwts.builder().setClaims((Map<String, Object>) claims).signWith(key, SignatureAlgorithm.RS256).compact();
        } catch (Exception e) {
            Log.d(TAG, "Could not sign the JWT " + e);
            return null;
        }
    }

    /**
     * The claims of an id_token whose RS256 signature verifies with the public key of the
     * id_token_public_key setting (base64 X.509) and which has not expired; null on any failure.
     */
    public static Claims verifyJWT(String jwt) {
        // Before the application exists there is no context from which to read the key resource,
        // so the answer is null.
        if (jwt == null || jwt.isEmpty() || MTNAccess.getInstance() == null) {
            return null;
        }
        try {
            String base64 = MTNAccess.getInstance().getString(R.string.id_token_public_key).replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
            // parseClaimsJws rejects a bad signature, a malformed or unsigned token, and, when an
            // exp claim is present, an expired one; every such exception ends in null.
            return Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(jwt).getBody();
        } catch (Exception e) {
            Log.d(TAG, "The id_token did not verify " + e);
            return null;
        }
    }

    /**
     * Initialises the SDK on the activity that hosts the next FIDO call, with the licence key and
     * ID from the default shared preferences, else from the (empty) string resources.
     */
    public static void initICrypto(FragmentActivity activity, iCryptoCallback callback) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored preference wins over the resource, which is only the fallback default.
        String licenceKey = preferences.getString(PREF_LICENCE_KEY, activity.getString(R.string.icrypto_licence_key));
        String licenceId = preferences.getString(PREF_LICENCE_ID, activity.getString(R.string.icrypto_licence_id));
        iCryptoCore.init(licenceKey, licenceId, activity, "mtn", Url.server, callback);
    }

    /**
     * Signs in with the "authn" event; the answer carries access_token and id_token, which are
     * saved and handed on (on the activity's UI thread). Callable from any thread (the list asks
     * again from a network callback after a 401): the SDK's init builds its dialog, so it starts on
     * the UI thread.
     */
    public static void downloadTokens(final AppCompatActivity activity, final iCryptoCallback callback) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so the SDK
        // is always initialised on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signIn(activity, callback);
            }
        });
    }

    private static void signIn(final AppCompatActivity activity, final iCryptoCallback callback) {
        initICrypto(activity, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Only the event name is sent, and a missing uid becomes an empty string.
                Map<String, String> params = new Hashtable<>();
                params.put("eventName", "authn");
                String uid = LocalDb.getUid();
                iCryptoCore.authenticate(uid != null ? uid : "", params, false, false, false, new iCryptoCallback() {
                    @Override
                    public void onSuccess(final JSONObject tokens) {
                        // Tokens are saved only when access_token is present and non-empty; the
                        // answer is passed on either way.
                        if (!tokens.optString("access_token", "").isEmpty()) {
                            LocalDb.saveAccessTokens(tokens);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success is delivered on the UI thread, but failures are passed
                                // on directly from the SDK callback without that hop.
                                callback.onSuccess(tokens);
                            }
                        });
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(iCryptoError error) {
                callback.onFailure(error);
            }
        });
    }
}
