/*
 * Drives the SDK's entry points end to end under Robolectric. Each test starts a call whose answer
 * arrives in a Result; await pumps the main looper, answers the PIN screens the SDK launches, and
 * returns once the callback has fired. Before every test, setUp reloads the server's sample data,
 * builds a FragmentActivity and initialises the SDK as system "mtn", so each test starts from the
 * same server state. The tests cover registration, signed authentication and the token it yields,
 * refusal of a foreign key, connection failures, extension handling, the "iot" init, offline
 * replay and a licence call made before init.
 */
package com.privito.icryptokit.iCryptoCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.TestDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * The SDK's FIDO calls against the replacement server, on the device-PIN path of the simulated
 * device (TestDevice), with the SDK initialised behind its licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoServerTest {

    static final String USER = TestDevice.USER;
    /**
     * The same host is used for init and for the HTTP requests, so the tokens and the requests
     * reach the same server.
     */
    static final String SERVER = "access-api.example";

    /** Collects one callback's answer. */
    public static class Result implements iCryptoCallback {
        /**
         * The fields are volatile because the callback may fire on another thread while await
         * reads them on the test thread.
         */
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
     * Runs the call, idling the main looper and answering the device-PIN screen (3321) with OK and
     * the personal-PIN screen (9913) with 2468, until its callback answers.
     */
    public static Result await(Activity host, Consumer<iCryptoCallback> call) throws Exception {
        return await(host, call, null);
    }

    /** As above; beforePin, if given, runs when the device-PIN screen opens, before it is answered. */
    static Result await(Activity host, Consumer<iCryptoCallback> call, Callable<?> beforePin) throws Exception {
        // call runs before the loop, so a callback answered at once ends the wait without a single
        // looper pass.
        Result result = new Result();
        call.accept(result);
        // Waits at most 60 s of wall-clock time; the assertTrue below fails the test if the
        // callback has not fired by then.
        long end = System.currentTimeMillis() + 60_000;
        while (!result.done && System.currentTimeMillis() < end) {
            // Idling runs the tasks queued on the main looper, which Robolectric otherwise leaves
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
            // Only one started activity is taken per pass; any other request code is consumed
            // without an answer.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null && started.requestCode == 3321) {
                if (beforePin != null) {
                    // beforePin runs before the device-PIN result is delivered, so a test can
                    // change server state between the challenge and its answer.
                    beforePin.call();
                }
                iCryptoCore.onActivityResult(3321, Activity.RESULT_OK, null);
            } else if (started != null && started.requestCode == 9913) {
                iCryptoCore.onActivityResult(9913, Activity.RESULT_OK, new Intent().putExtra("personal_pin", "2468"));
            }
            // The pause gives background threads time to progress between looper passes.
            Thread.sleep(10);
        }
        assertTrue("no answer in time", result.done);
        return result;
    }

    FragmentActivity activity;
    Result init;

    @Before
    public void setUp() throws Exception {
        loadServerData();
        // setup() takes the activity through create, start and resume, so it can host the PIN
        // screens.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        init = initAs("mtn");
    }

    private static void loadServerData() throws Exception {
        TestDevice.loadServerData(Files.readString(Path.of("stubs/server/sample-data.json")));
    }

    private Result initAs(String system) throws Exception {
        // Any init error fails the test at once, with the error as the assertion message.
        Result init = await(activity, cb -> iCryptoCore.init("YOUR_LICENSE_KEY", "YOUR_LICENSE_ID", activity, system, SERVER, cb));
        assertNull(String.valueOf(init.error), init.error);
        return init;
    }

    private Result register() throws Exception {
        // Map.of is wrapped in a HashMap because Map.of yields an immutable map.
        return await(activity, cb -> iCryptoCore.register(USER, new HashMap<>(Map.of("eventName", "enrollment")), false, cb));
    }

    private Result authenticate(String eventName) throws Exception {
        Map<String, String> params = new HashMap<>(Map.of("eventName", eventName));
        // The arguments match Lock.doAuthN's call shape, so allowOffline is true and silent is
        // false here.
        return await(activity, cb -> iCryptoCore.authenticate(USER, params, false, true, false, cb));
    }

    @Test
    public void initAnswersTheDeviceAsAnObject() throws Exception {
        // init's answer must carry device as a JSON object whose rooted flag is false on the
        // simulated device.
        assertFalse(init.json.getJSONObject("device").getBoolean("rooted"));
    }

    @Test
    public void registrationIsHeldByTheServer() throws Exception {
        Result result = register();
        assertNull(String.valueOf(result.error), result.error);
        // The first stored user's credId, with its '=' padding removed, must appear in the server
        // state, so a padded and an unpadded base64 form still match.
        String credId = Utils.getAllUsers(activity).getJSONObject(0).getString("credId");
        assertTrue(TestDevice.serverState().toString().contains(credId.replace("=", "")));
    }

    @Test
    public void signedAuthnGivesATokenThatReadsTheWorkOrders() throws Exception {
        assertNull(register().error);
        Result authn = authenticate("authn");
        assertNull(String.valueOf(authn.error), authn.error);
        // The token from a signed authn must open the assigned-list endpoint, while a made-up
        // bearer value must come back as unauthorized.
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

        // The test only checks that some error arrives, not which one.
        assertNotNull(authenticate("authn").error);
    }

    @Test
    public void aStoppedServerIsAConnectionError() throws Exception {
        // The server is restarted in finally, so later tests find it running even when the
        // assertion fails. run fails the test if a script exits with a non-zero code.
        run("stubs/server/stop.sh");
        try {
            assertEquals(iCryptoError.noInternetConnection, register().error);
        } finally {
            run("stubs/server/start.sh");
        }
    }

    @Test
    public void aBodyCutOffAfterTheStatusIsAConnectionError() throws Exception {
        // Port 0 lets the system pick a free port. The thread answers one request with a 200
        // header that announces 100 body bytes, sends only the start of the JSON and closes the
        // socket.
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 100\r\n\r\n{\"elements\":"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }).start();
            Result result = await(activity, cb -> iCryptoCore.getHTTPReq("http://127.0.0.1:" + server.getLocalPort() + "/", new HashMap<>(), activity, cb));
            // A response that stops short of its Content-Length must map to
            // cannotReachServerError.
            assertEquals(iCryptoError.cannotReachServerError, result.error);
        }
    }

    @Test
    public void aRegistrationAskingOnlyForThePersonalPinAsksForIt() throws Exception {
        FidoClient client = FidoClient.getInstance(activity);
        // Options asking for the pin extension first go through processInputExtensions; the PIN
        // that await enters (2468) must then come back in the client extension results.
        JSONObject options = client.processInputExtensions(new JSONObject(
                "{\"challenge\":\"c\",\"user\":{\"id\":\"u\",\"name\":\"" + USER + "\"},\"extensions\":{\"pin\":true}}"), null);
        Result result = await(activity, cb -> new CustomFidoAuthenticator(SERVER, "OX_AUTH", activity)
                .getCustomAuthenticatorRegistrationResponse(options, new HashMap<>(), cb));
        assertNull(String.valueOf(result.error), result.error);
        JSONObject outputs = client.createClientExtensionsOutput(result.json, "CREATE", new HashMap<>()).getJSONObject("getClientExtensionResults");
        assertEquals("2468", outputs.getString("pin"));
    }

    @Test
    public void aSignInChallengeWithoutAllowedCredentialsIsRefused() throws Exception {
        // With the static callback cleared and no allowed credentials in the options, the login
        // must end in unknownError.
        CustomFidoAuthenticator.callback = null; // as in a new process: no local check has run yet
        JSONObject options = new JSONObject("{\"challenge\":\"c\",\"user\":{\"name\":\"" + USER + "\"},\"extensions\":\"\"}");
        Result result = await(activity, cb -> new CustomFidoAuthenticator(SERVER, "OX_AUTH", activity)
                .getCustomAuthenticatorLoginResponse(options, false, new HashMap<>(), cb));
        assertEquals(iCryptoError.unknownError, result.error);
    }

    @Test
    public void anIotDeviceRegistersAfterARefusedResultAndSignsInWithoutParams() throws Exception {
        // Re-initialises as system "iot" on top of setUp's "mtn" init.
        initAs("iot");
        // the server starts over while the user confirms with the device PIN, so it no longer knows the challenge
        Result refused = await(activity, cb -> iCryptoCore.register(USER, new HashMap<>(), false, cb), () -> {
            loadServerData();
            return null;
        });
        assertEquals(iCryptoError.unknownError, refused.error);

        Result registered = register();
        assertNull(String.valueOf(registered.error), registered.error);
        // The registration, made before location permission is granted, must report latitude 0.0.
        assertEquals(0.0, registered.json.getJSONObject("location").getDouble("latitude"), 0.0);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The sign-in passes null params, and its answer must still name USER.
        Result signedIn = await(activity, cb -> iCryptoCore.authenticate(USER, null, false, true, false, cb));
        assertNull(String.valueOf(signedIn.error), signedIn.error);
        assertEquals(USER, signedIn.json.getString("user"));
    }

    @Test
    public void anEventQueuedOfflineWhileAnotherIsReplayedIsReplayedToo() throws Exception {
        assertNull(register().error);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        Utils.queueOfflineEvent(activity, offlineEvent(1));
        FidoClient.getInstance(activity).startOfflineEventsExecution(0);
        // the replay has read the queue when it hands its sign-in to the main thread
        long end = System.currentTimeMillis() + 30_000;
        // Busy-waits while the main looper stays idle; the first posted task marks when event 2 is
        // queued. If 30 s pass with nothing posted, the test goes on anyway.
        while (main.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Utils.queueOfflineEvent(activity, offlineEvent(2));
        // TestDevice.runUntil keeps the device running until both timestamps appear in the
        // server's events with result ok.
        TestDevice.runUntil(() -> replayed(1) && replayed(2), activity);
    }

    private static Map<String, Object> offlineEvent(long timeStamp) {
        // timeStamp serves as the event's identity, which replayed looks up.
        return new HashMap<>(Map.of("userId", USER, "eventName", "authn", "mode", "offline", "timeStamp", timeStamp));
    }

    private static boolean replayed(long timeStamp) {
        try {
            JSONArray events = TestDevice.serverState().getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                // An event counts only if the server recorded it with result ok. optLong gives 0
                // for a missing timeStamp, so timestamps here must not be 0.
                if (event.optLong("timeStamp") == timeStamp && "ok".equals(event.optString("result"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // A malformed server state fails the test instead of reading as not yet replayed.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theIdScannerLicenceAskedBeforeInitIsRefused() throws Exception {
        // as in a new process, where init has not run
        for (String name : new String[]{"kProgressHUD", "context"}) {
            Field field = iCryptoCore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // An empty licence byte array must be refused with invalidLicenceFile.
        Result result = await(activity, cb -> iCryptoCore.initializeRegula(activity, new byte[0], cb));
        assertEquals(iCryptoError.invalidLicenceFile, result.error);
    }

    private static void run(String script) throws Exception {
        // Runs the script with bash, sharing this process's output, and asserts that it exits with
        // code 0.
        assertEquals(0, new ProcessBuilder("bash", script).inheritIO().start().waitFor());
    }
}
