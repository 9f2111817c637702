package com.privito.icryptokit.iCryptoCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's FIDO calls against the replacement server, on the device-PIN path, with the SDK
 * initialised behind its licence gate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FidoServerTest {

    public static final String USER = "3f6d2c1e-8a4b-4c2e-9d1f-7a5b6c4d3e21";
    static final String SERVER = "access-api.example";
    static final String FIDO = "https://" + SERVER + "/oxauth/restv1/fido2";

    /** Collects one callback's answer. */
    public static class Result implements iCryptoCallback {
        public volatile JSONObject json;
        public volatile iCryptoError error;
        volatile boolean done;

        @Override
        public void onSuccess(JSONObject result) {
            json = result;
            done = true;
        }

        @Override
        public void onFailure(iCryptoError e) {
            error = e;
            done = true;
        }
    }

    /**
     * Runs the call, idling the main looper and answering the device-PIN screen (3321) with OK,
     * until its callback answers.
     */
    public static Result await(Activity host, Consumer<iCryptoCallback> call) throws InterruptedException {
        Result result = new Result();
        call.accept(result);
        long end = System.currentTimeMillis() + 60_000;
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null && started.requestCode == 3321) {
                iCryptoCore.onActivityResult(3321, Activity.RESULT_OK, null);
            }
            Thread.sleep(10);
        }
        assertTrue("no answer in time", result.done);
        return result;
    }

    /**
     * The device: an emulator build (the host running Robolectric would pass for a rooted phone)
     * with a secure lock screen, so the SDK takes the device-PIN path.
     */
    public static void setUpDevice(Context context) {
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emulator:15/AP3A/1:userdebug/dev-keys");
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    public static JSONObject serverState() throws Exception {
        try (InputStream in = new URL("https://" + SERVER + "/_admin/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        HttpURLConnection load = (HttpURLConnection) new URL("https://" + SERVER + "/_admin/load").openConnection();
        load.setRequestMethod("POST");
        load.setDoOutput(true);
        load.getOutputStream().write(Files.readAllBytes(Path.of("stubs/server/sample-data.json")));
        assertEquals(200, load.getResponseCode());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        setUpDevice(activity);
        Result init = await(activity, cb -> iCryptoCore.init("YOUR_LICENSE_KEY", "YOUR_LICENSE_ID", activity, "mtn", SERVER, cb));
        assertNull(String.valueOf(init.error), init.error);
    }

    private Result register() throws InterruptedException {
        return await(activity, cb -> iCryptoCore.register(USER, new HashMap<>(Map.of("eventName", "enrollment")), false, cb));
    }

    private Result authenticate(String eventName) throws InterruptedException {
        Map<String, String> params = new HashMap<>(Map.of("eventName", eventName));
        return await(activity, cb -> iCryptoCore.authenticate(USER, params, false, true, false, cb));
    }

    @Test
    public void registrationIsHeldByTheServer() throws Exception {
        Result result = register();
        assertNull(String.valueOf(result.error), result.error);
        String credId = Utils.getAllUsers(activity).getJSONObject(0).getString("credId");
        assertTrue(serverState().toString().contains(credId.replace("=", "")));
    }

    @Test
    public void signedAuthnGivesATokenThatReadsTheWorkOrders() throws Exception {
        assertNull(register().error);
        Result authn = authenticate("authn");
        assertNull(String.valueOf(authn.error), authn.error);
        String token = authn.json.getString("access_token");

        Result list = await(activity, cb -> iCryptoCore.getHTTPReq("https://" + SERVER + "/access-service/api/site/request/assigned?page=0&size=10",
                new HashMap<>(Map.of("Authorization", "Bearer " + token)), activity, cb));
        assertNotNull(list.json.getJSONArray("elements"));

        Result refused = await(activity, cb -> iCryptoCore.getHTTPReq("https://" + SERVER + "/access-service/api/site/request/assigned?page=0&size=10",
                new HashMap<>(Map.of("Authorization", "Bearer not-a-token")), activity, cb));
        assertEquals(iCryptoError.unauthorized, refused.error);
    }

    @Test
    public void aSignatureByAnotherKeyIsRefused() throws Exception {
        assertNull(register().error);
        // the device's credential key is swapped for a key the server never saw
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        android.content.SharedPreferences keys = activity.getSharedPreferences("iCryptoKeys", Context.MODE_PRIVATE);
        String alias = keys.getAll().keySet().iterator().next();
        keys.edit().putString(alias, Utils.getBase64String(generator.generateKeyPair().getPrivate().getEncoded())).commit();

        assertNotNull(authenticate("authn").error);
    }

    @Test
    public void aReplayedAssertionIsRefused() throws Exception {
        assertNull(register().error);
        assertNull(authenticate("authn").error);
        Matcher sent = Pattern.compile("Login: Authenticator response returned is (\\{.*\\})").matcher(Utils.getLogs());
        String last = null;
        while (sent.find()) last = sent.group(1);

        assertNotNull(last);
        JSONObject replay = new JSONObject(last);
        Result again = await(activity, cb -> iCryptoCore.postHttpReq(FIDO + "/assertion/result", replay, new HashMap<>(), activity, cb));
        assertTrue(again.error != null || !"ok".equalsIgnoreCase(again.json.optString("status")));
    }

    @Test
    public void aStoppedServerIsAConnectionError() throws Exception {
        run("stubs/server/stop.sh");
        try {
            assertEquals(iCryptoError.noInternetConnection, register().error);
        } finally {
            run("stubs/server/start.sh");
        }
    }

    private static void run(String script) throws Exception {
        assertEquals(0, new ProcessBuilder("bash", script).inheritIO().start().waitFor());
    }
}
