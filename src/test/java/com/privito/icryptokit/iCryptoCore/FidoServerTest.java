package com.privito.icryptokit.iCryptoCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.TestDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The SDK's FIDO calls against the replacement server, on the device-PIN path of the simulated
 * device (TestDevice), with the SDK initialised behind its licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoServerTest {

    static final String USER = TestDevice.USER;
    static final String SERVER = "access-api.example";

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

    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.loadServerData(Files.readString(Path.of("stubs/server/sample-data.json")));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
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
        assertTrue(TestDevice.serverState().toString().contains(credId.replace("=", "")));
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
