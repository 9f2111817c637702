/*
 * Application class for the tests. onCreate prepares the simulated device and resets static state
 * before the app's own onCreate runs, so each test starts as a new install. Static helpers post
 * data to the test server and read its state back. runUntil waits on the main looper while
 * answering the device-PIN request. enrol drives the real EnrollmentIntro activation and waits
 * until LocalDb reports state 2, so tests begin from the list screen the app itself opens.
 */
package com.velretro.mtnaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fewlaps.quitnowcache.QNCache;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.utils.CacheService;

import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * The simulated phone of the app's tests (set as the application in robolectric.properties): the
 * device's AndroidKeyStore stand-in is installed before the app starts, it is an emulator build
 * with a secure lock screen and no biometrics, and each test starts from a new install.
 */
public class TestDevice extends MTNAccess {

    /**
     * Fixed user id that the Splash and list tests expect back as the userId extra and as the
     * profile's user id.
     */
    public static final String USER = "3f6d2c1e-8a4b-4c2e-9d1f-7a5b6c4d3e21";

    @Override
    public void onCreate() {
        // Installed first so any key-store use during the app's onCreate finds the provider.
        AndroidKeyStoreProvider.install();
        // An emulator-style build with a secure keyguard and biometrics reported unavailable, so
        // the device has a lock screen but no biometrics.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emulator:15/AP3A/1:userdebug/dev-keys");
        ((ShadowBiometricManager) Shadow.extract(getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        // the platform installs the manifest's providers before the application starts
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.velretro.mtnaccess.firebaseinitprovider");
        // These statics outlive a single test in the same JVM. Nulling them and giving stringCache
        // a new empty QNCache means nothing stored by an earlier test is reused.
        clear(LocalDb.class, "sharedPreferences");
        clear(CacheService.class, "cacheService");
        set(CacheService.class, "stringCache", new QNCache.Builder().build());
        // The app's own onCreate runs last, after the device and statics are prepared.
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) {
        set(type, field, null);
    }

    /**
     * Writes a static field by reflection; the null receiver means static. A missing field fails
     * the test as an AssertionError instead of being ignored.
     */
    private static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The licence the iCrypto SDK was issued with, set in the settings the app reads. */
    public static void passLicenceGate(Context context) {
        // commit rather than apply, so the values are written before the caller goes on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("icrypto_licence_key", "YOUR_LICENSE_KEY")
                .putString("icrypto_licence_id", "YOUR_LICENSE_ID").commit();
    }

    /**
     * Idles the main looper until done, answering the device-PIN screen (request 3321) that any
     * of the hosts starts with OK through the host's own onActivityResult.
     */
    public static void runUntil(BooleanSupplier done, Activity... hosts) {
        // Sixty seconds of wall clock bound the wait; if done is still false then, the final
        // assert fails with "not done in time".
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs only tasks already due and does not advance the looper's clock, so callers
            // needing delayed posts move the clock themselves.
            shadowOf(Looper.getMainLooper()).idle();
            for (Activity host : hosts) {
                ShadowActivity shadow = shadowOf(host);
                ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
                // Only request 3321 is answered; other started-for-result intents stay queued. The
                // answer is RESULT_OK with no data, delivered to the host's onActivityResult.
                if (started != null && started.requestCode == 3321) {
                    shadow.getNextStartedActivityForResult();
                    shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
                }
            }
            try {
                // The real sleep lets background threads, such as network calls, make progress
                // between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last pass runs anything posted at the moment done turned true, before the final
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("not done in time", done.getAsBoolean());
    }

    /**
     * Enrols the device as the program does for an enrolment link (Splash saves the link and opens
     * EnrollmentIntro with its extras; activation registers) and returns the list screen it opens.
     */
    public static Intent enrol() {
        passLicenceGate(getInstance());
        // Recreates the state Splash leaves after a link: the link stored, state 1, and
        // EnrollmentIntro started with the link's extras.
        LocalDb.saveDynamicLink("https://access-api.example/enrol?uuid=" + USER + "&wfid=wf-7&event=enrollment");
        LocalDb.saveState(1);
        Intent intent = new Intent(getInstance(), EnrollmentIntro.class)
                .putExtra("userId", USER).putExtra("workflowId", "wf-7").putExtra("event", "enrollment");
        ActivityController<EnrollmentIntro> controller = Robolectric.buildActivity(EnrollmentIntro.class, intent).setup();
        EnrollmentIntro intro = controller.get();
        // activate runs the registration. Reaching state 2 marks it done, and runUntil answers the
        // PIN request it starts on the intro.
        intro.activate();
        runUntil(() -> LocalDb.getState() == 2, intro);
        Intent list = shadowOf(intro).getNextStartedActivity();
        // the intro has finished and goes; on the device the list has started by then, so the app was not left
        controller.pause().stop().destroy();
        // The flag is set back to false so the next screen does not start as if the app were
        // returning from the background.
        appInBackground = false;
        return list;
    }

    /** The replacement server starts over from the test's own data (a data file's JSON). */
    public static void loadServerData(String json) throws Exception {
        // Posts the JSON to the server's admin load endpoint; any status but 200 fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://access-api.example/_admin/load").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /** What the replacement server holds. */
    public static JSONObject serverState() throws Exception {
        // Reads the server's admin state, which tests query for issued tokens and recorded
        // failures.
        try (InputStream in = new URL("https://access-api.example/_admin/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
