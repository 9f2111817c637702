/*
 * The SDK's static entry point. `init` checks the server name, license, biometric enrolment and
 * root status against the policy, then stores the activity in static fields and builds the
 * ID-capture helpers. Later calls (`register`, `authenticate`, `deregister`, `reset`, `listUsers`)
 * first check that the static context is set, then post to the UI thread and forward to the
 * `FidoClient` singleton, relaying its callback. Call `initialisePolicyDecisions` before `init`,
 * because the root check reads `iCryptoPolicy` at that moment. The host activity must forward
 * `onActivityResult` and `onRequestPermissionsResult` here so results reach the matching helper.
 */
package com.privito.icryptokit.iCryptoCore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.R;
import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.privito.icryptokit.trueid.ConfirmTrueIDDetails;
import com.privito.icryptokit.trueid.CreatePersonalPin;
import com.privito.icryptokit.trueid.IDScanner;
import com.privito.icryptokit.trueid.PhotoCapture;
import com.privito.icryptokit.trueid.selfie.SelfieCapture;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.regula.documentreader.api.DocumentReader;
import com.regula.documentreader.api.params.DocReaderConfig;
import com.scottyab.rootbeer.RootBeer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the activity passed to the last successful `init` serves every later
 * call until the process ends or `init` runs again.
 */
public class iCryptoCore {

    /**
     * System identifiers compared case-insensitively against `system` in `authenticateUserLocally`
     * to pick prompt strings; `IOT` is not referenced in this class.
     */
    private static final String IOT = "iot";
    public static final String BLT = "blt";
    public static final String VODACOM = "vodacom";
    public static final String PPS = "pps";
    private static final String C2G = "c2g";
    private static final String MTN = "mtn";

    /**
     * Written to the log when `init` passes its license and biometric checks.
     */
    static final double SDK_VERSION = 7.0;
    /**
     * Target of the reachability probe in `isConnectionAvailable(Context, int, iCryptoCallback)`.
     */
    static final String CONNECTION_CHECK_URL = "https://www.google.com";

    public static final int CONNETION_CHECK_TIMEOUT = 11;

    static final String TAG = "iCryptoCore";
    /**
     * Built in the private `init` once the context is known to be non-null; the loading helpers
     * show and dismiss it, so it stays null until `init` has run.
     */
    private static KProgressHUD kProgressHUD;
    /**
     * Assigned before the license check, so it holds the activity even when `init` later reports a
     * failure.
     */
    private static FragmentActivity context1;
    /**
     * Null means the SDK is not initialized: every public operation checks it first and reports
     * `sdkNotInitialized`. It is set only after the license and biometric checks pass.
     */
    private static FragmentActivity context;

    /**
     * Cancelled and cleared by `onBackPressed`.
     */
    static Timer timer;
    static final boolean REQUIRE_CASE_SENSITIVE = true;
    static final int REQUEST_CODE_KEYGUARD_MANAGER = 100;
    /**
     * Set only by the public `init`, and only when the value passes its server-name validation.
     */
    static String server;

    /**
     * The capture helpers are recreated on every successful `init`; `onActivityResult` routes
     * results to them by request code.
     */
    static CreatePersonalPin createPersonalPin;
    static ConfirmTrueIDDetails confirmTrueIDDetails;
    static IDScanner idScanner;
    static PhotoCapture photoCapture;
    static SelfieCapture selfieCapture;

    /**
     * A null policy is treated the same as one that disallows rooted devices, so a rooted device
     * fails `init` unless `initialisePolicyDecisions` ran first.
     */
    public static iCryptoPolicy iCryptoPolicy;

    /**
     * Assigned by `authenticateUserLocally`; the local PIN verification result in
     * `onActivityResult` is delivered to it.
     */
    private static iCryptoBiometricManager icryptManager;

    /**
     * Defaults to `MTN` until the public `init` or `authenticateUserLocally` replaces it.
     */
    private static String system = MTN;

    //request code for storage permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 101;
    /**
     * Requested together by `verifyStoragePermissions` under `REQUEST_EXTERNAL_STORAGE`.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Accepts only a bare host: `server` must be non-null, non-empty and must not contain "http",
     * so any value with a scheme prefix fails with `invalidServerName`. `system` and `server` are
     * stored before delegating, so they persist even if the later checks fail.
     */
    public static void init(String clientAppLicenseKey, String clientAppLicenseID, FragmentActivity context, String system, String server, iCryptoCallback callback) {
        if (server != null && !server.equalsIgnoreCase("") && !server.contains("http")) {
            iCryptoCore.system = system;
            iCryptoCore.server = server;
            init(clientAppLicenseKey, clientAppLicenseID, context, callback);
            return;
        }
        callback.onFailure(iCryptoError.invalidServerName);
    }

    /**
     * Replaces any earlier policy; it takes effect only for `init` calls made after it.
     */
    public static void initialisePolicyDecisions(boolean rootedDevicesAreAllowed, boolean offlineSignOnPermitted){
        iCryptoPolicy = new iCryptoPolicy(rootedDevicesAreAllowed, offlineSignOnPermitted);
    }

    /**
     * Checks run in a fixed order: null context, license, biometric enrolment (skipped in test
     * mode), then root status. The first failure reports its error and returns, so the helpers are
     * not created and the success callback is not sent.
     */
    private static void init(String clientAppLicenseKey, String clientAppLicenseID, FragmentActivity context, iCryptoCallback callback) {
        Utils.log("---------------------------------------------------------", TAG);
        Utils.log("SDK init called ---- " + context, TAG);
        if (context == null) {
            Utils.log("Context null ", TAG);
            callback.onFailure(iCryptoError.contextNull);
            return;
        }


        // The HUD is bound to this activity; the loading helpers later run its show and dismiss on
        // the UI thread of the static context.
        kProgressHUD = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setLabel("Please wait")
                .setDimAmount(0.3f)
                .setMaxProgress(100);

        iCryptoCore.context1 = context;

        // Creates or fetches the `FidoClient` singleton for this activity before any later check
        // can return early.
        FidoClient.getInstance(context);

        if ((!"YOUR_LICENSE_KEY".equals(clientAppLicenseKey) || !"YOUR_LICENSE_ID".equals(clientAppLicenseID))) {
            Utils.log("Invalid license ", TAG);
            callback.onFailure(iCryptoError.invalidLicense);
            return;
        }
        else if (!Utils.isTestMode() && !iCryptoBiometricManager.canAuthenticate(context)) {

            Utils.log("No Biometrics registered ", TAG);
            callback.onFailure(iCryptoError.noBiometricsRegistered);
            return;
        } else {

            Utils.log("iCrypto SDK initialized with Version " + SDK_VERSION, TAG);

            RootBeer rootBeer = new RootBeer(context);
            boolean isDeviceRooted = false;
            // Emulators are exempt from the root check, as is test mode; a rooted result there is
            // ignored.
            boolean isAndroidEmulator = Utils.isAndroidEmulator();

            Utils.log("Is Android Emulator " + isAndroidEmulator, TAG);

            iCryptoCore.context = context;

            if (rootBeer.isRooted() && !isAndroidEmulator && !Utils.isTestMode()) {

                if (iCryptoPolicy == null || !iCryptoPolicy.isRootedDevAllowed()) {
                    Utils.log("Device Rooted error ", TAG);
                    callback.onFailure(iCryptoError.deviceRooted);
                    return;
                }

                // Rooted devices are allowed by policy, so remember the device as unsecure
                setBooleanPreference(context, "customFidoAuthenticator", "rootedDevice", true);

                // Only reported in this call's response; later calls rely on the persisted
                // preference instead.
                isDeviceRooted = true;

            }

            // Builds the success payload as {"license":{}, "device":{"rooted":true|false}}. A
            // `JSONException` is only logged, and success is still reported with whatever was
            // built.
            JSONObject jsonObjectResponse = new JSONObject();

            try {
                jsonObjectResponse.put("license", new JSONObject());
                Map<String,Boolean> map = new HashMap<String, Boolean>();
                map.put("rooted",isDeviceRooted);
                jsonObjectResponse.put("device", new JSONObject(map));
            } catch (JSONException e) {
                Utils.log("JSON Exception in init " + e, TAG);
            }

            Utils.log("Init success ", TAG);

            // Each helper is constructed with the validated activity, replacing any instances from
            // a previous `init`.
            idScanner = new IDScanner(iCryptoCore.context);
            selfieCapture = new SelfieCapture(iCryptoCore.context);
            photoCapture = new PhotoCapture(iCryptoCore.context);
            confirmTrueIDDetails = new ConfirmTrueIDDetails(iCryptoCore.context);
            createPersonalPin = new CreatePersonalPin(iCryptoCore.context);

            // Clears any leftover `FidoClient` session and the timer before reporting success.
            onBackPressed();

            callback.onSuccess(jsonObjectResponse);
            return;
        }
    }

    /**
     * Writes with `apply()`, which commits asynchronously; a null context makes the call a no-op.
     */
    public static void setBooleanPreference(Context context, String preferenceName, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns false both for a null context and for a key that was never written.
     */
    public static boolean getBooleanPreference(Context context, String preferenceName, String key) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * When the document reader is already ready, reports success at once and ignores
     * `regulaLicenseFile`. Otherwise it shows the HUD and starts asynchronous initialization; the
     * lambda hides the HUD and maps the outcome to success or `invalidLicenceFile`. The HUD uses
     * the static context from `init`, not this parameter, so nothing is shown if `init` has not
     * succeeded.
     */
    public static void initializeRegula(FragmentActivity context, byte[] regulaLicenseFile, final iCryptoCallback callback) {

        if (!DocumentReader.Instance().isReady()) {
            showLoadingProgress();
            try {
                DocumentReader.Instance().initializeReader(
                        context, new DocReaderConfig(regulaLicenseFile, null),
                        (success, error) -> {
                            hideLoadingProgress();
                            if (success) {
                                Utils.log(
                                        "Regula initialized successfully",
                                        "iCryptoCore");

                                JSONObject jsonObjectResponse = new JSONObject();

                                try {
                                    jsonObjectResponse.put("status", "success");
                                    callback.onSuccess(jsonObjectResponse);
                                } catch (JSONException e) {
                                    callback.onFailure(iCryptoError.unknownError);
                                }


                            } else {
                                callback.onFailure(iCryptoError.invalidLicenceFile);
                            }
                        });
            } catch (Exception e) {
                hideLoadingProgress();
                Log.e("IDSelectionActivity", "Error while initializing Regula " + e.getMessage());
                callback.onFailure(iCryptoError.invalidLicenceFile);
            }
        } else {
            // Returns the same {"status":"success"} shape as the asynchronous path, so callers
            // need not tell the two cases apart.
            JSONObject jsonObjectResponse = new JSONObject();

            try {
                jsonObjectResponse.put("status", "success");
                callback.onSuccess(jsonObjectResponse);
            } catch (JSONException e) {
                callback.onFailure(iCryptoError.unknownError);
            }
        }
    }

    /**
     * Dismisses a HUD that is already visible before showing it again, so repeated calls do not
     * stack. Both steps are posted to the UI thread of the static context.
     */
    private static void showLoadingProgress() {
        if (kProgressHUD != null && kProgressHUD.isShowing()) {
            hideLoadingProgress();
        }
        if (context == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.show();
            }
        });
    }


    private static void hideLoadingProgress() {
        if (context == null) {
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                kProgressHUD.dismiss();
            }
        });
    }

    public static String getSystem() {
        return system;
    }

    /**
     * `id` must be non-null, because `trim()` is called on it. The method checks biometrics on the
     * UI thread, then network availability, then posts back to the UI thread to call
     * `FidoClient.register`. Failures and successes from `FidoClient` are logged and passed
     * through unchanged.
     */
    public static void register(final String id, final Map params, final boolean shouldHaveTimeout, iCryptoCallback callback) {
        final String userId = id.trim();
        Utils.log("Reg call. User id entered is '" + userId + "'", TAG);

        if (context == null) {
            Utils.log("SDK not initialized ", TAG);
            callback.onFailure(iCryptoError.sdkNotInitialized);
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isTestMode() && !iCryptoBiometricManager.canAuthenticate(context)) {
                    Utils.log("No Biometrics registered ", TAG);
                    callback.onFailure(iCryptoError.noBiometricsRegistered);
                    return;
                }

                Utils.isNetworkEnabledAndAvailable(context, new iCryptoCallback() {
                    @Override
                    public void onFailure(iCryptoError error) {
                        // Tells the two network failures apart: the connection switched off gives
                        // `connectionTurnedOff`, and any other failed check gives
                        // `noInternetConnection`.
                        if (!Utils.isNetworkEnabled(context)) {
                            callback.onFailure(iCryptoError.connectionTurnedOff);
                        } else {
                            callback.onFailure(iCryptoError.noInternetConnection);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FidoClient.getInstance(context).register(userId, params, shouldHaveTimeout, new iCryptoCallback() {
                                    @Override
                                    public void onFailure(iCryptoError error) {
                                        Utils.log("User registration error: " + error, TAG);
                                        callback.onFailure(error);
                                    }

                                    @Override
                                    public void onSuccess(JSONObject jsonObject) {
                                        Utils.log("User registered successfully " + jsonObject.toString(), TAG);
                                        callback.onSuccess(jsonObject);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    public static boolean isRegulaLicenceInitialised() {
        return DocumentReader.Instance().isReady();
    }

    public static boolean canAuthenticate(FragmentActivity context) {
        return iCryptoBiometricManager.canAuthenticate(context);
    }

    /**
     * Same preconditions as `register`, plus a quick check that the network is switched on. If the
     * persisted rooted flag is set and the event is an enrollment, the caller's `params` map is
     * modified in place. `shouldIgnoreOfflineFIDO2` decides whether login waits for a reachability
     * probe or starts at once.
     */
    public static void authenticate(final String id, final Map params, final boolean shouldHaveTimeout, final boolean shouldIgnoreOfflineFIDO2, final boolean isSilentAuthentication, final iCryptoCallback callback) {
        final String userId = id.trim();
        Utils.log("Auth Called. User id entered is '" + userId + "'", TAG);

        if (context == null) {
            Utils.log("SDK not initialized ", TAG);
            callback.onFailure(iCryptoError.sdkNotInitialized);
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isTestMode() && !iCryptoBiometricManager.canAuthenticate(context)) {
                    Utils.log("No Biometrics registered ", TAG);
                    callback.onFailure(iCryptoError.noBiometricsRegistered);
                    return;
                }

                if (!Utils.isNetworkEnabled(context)) {
                    callback.onFailure(iCryptoError.connectionTurnedOff);
                    return;
                }

                boolean unsecure_device = false;
                // Reads the flag written by `init` for a rooted device allowed by policy; it
                // defaults to false when never set.
                unsecure_device = getBooleanPreference(context, "customFidoAuthenticator", "rootedDevice");
                if (unsecure_device) {
                    // Only an "eventName" equal to "enrollment", ignoring case, is tagged. The
                    // stored value keeps its surrounding double quotes, e.g. the string
                    // `"UnSecure_Device"` with the quotes included.
                    if (params != null && params.get("eventName") != null && ((String) params.get("eventName")).equalsIgnoreCase("enrollment")) {
                        params.put("raiseAlarm", "\"UnSecure_Device\"");
                    }
                }

                // With the probe enabled, an unreachable server fails with `noInternetConnection`
                // before `FidoClient.login` is called; the success path posts back to the UI
                // thread first.
                if (!shouldIgnoreOfflineFIDO2) {
                    Utils.isConnectionAvailable(context, new iCryptoCallback() {

                        @Override
                        public void onFailure(iCryptoError error) {
                            Utils.log("No internet connection ", TAG);
                            callback.onFailure(iCryptoError.noInternetConnection);
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FidoClient.getInstance(context).login(userId, params, shouldHaveTimeout, isSilentAuthentication, new iCryptoCallback() {
                                        @Override
                                        public void onFailure(iCryptoError error) {
                                            Utils.log("User authentication error: " + error, TAG);
                                            callback.onFailure(error);
                                        }

                                        @Override
                                        public void onSuccess(JSONObject jsonObject) {
                                            Utils.log("User authenticated successfully " + jsonObject.toString(), TAG);
                                            callback.onSuccess(jsonObject);
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    // Skips the reachability probe, but the network-enabled check above has
                    // already run.
                    FidoClient.getInstance(context).login(userId, params, shouldHaveTimeout, isSilentAuthentication, new iCryptoCallback() {
                        @Override
                        public void onFailure(iCryptoError error) {
                            Utils.log("User authentication error: " + error, TAG);
                            callback.onFailure(error);
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Utils.log("User authenticated successfully " + jsonObject.toString(), TAG);
                            callback.onSuccess(jsonObject);
                        }
                    });

                }
            }
        });
    }

    /**
     * Forwards using the static context, so it reaches the `FidoClient` bound to the initialized
     * activity.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Utils.log("On request permissions ", TAG);
        FidoClient.getInstance(iCryptoCore.context).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Overwrites the static `system`, which changes what `getSystem` returns afterwards. `system`
     * must be non-null, because `equalsIgnoreCase` is called on it. For example, "Vodacom" matches
     * `VODACOM`, and both title and subtitle then use the Vodacom subtitle resource. Unmatched
     * values keep the generic title and subtitle. This does not need `init` to have run.
     */
    public static void authenticateUserLocally(String system, FragmentActivity context, final iCryptoCallback callback) {
        iCryptoCore.system = system;
        Log.d("iCryptoCore", "In authenticate user locally");
        String unlock_auth_title = context.getString(R.string.unlock_auth_title);
        String unlock_auth_subtitle = context.getString(R.string.unlock_auth_subtitle);

        if (getSystem().equalsIgnoreCase(iCryptoCore.MTN)) {
            unlock_auth_title = context.getString(R.string.unlock_auth_subtitle_mtn);
            unlock_auth_subtitle = context.getString(R.string.unlock_auth_subtitle_mtn);
        } else if (getSystem().equalsIgnoreCase(iCryptoCore.C2G)) {
            unlock_auth_title = context.getString(R.string.unlock_auth_subtitle_c2g);
            unlock_auth_subtitle = context.getString(R.string.unlock_auth_subtitle_c2g);
        } else if (getSystem().equalsIgnoreCase(iCryptoCore.PPS)) {
            unlock_auth_title = context.getString(R.string.unlock_auth_subtitle_pps);
            unlock_auth_subtitle = context.getString(R.string.unlock_auth_subtitle_pps);
        } else if (getSystem().equalsIgnoreCase(iCryptoCore.BLT)) {
            unlock_auth_title = context.getString(R.string.unlock_auth_subtitle_blt);
            unlock_auth_subtitle = context.getString(R.string.unlock_auth_subtitle_blt);
        } else if (getSystem().equalsIgnoreCase(iCryptoCore.VODACOM)) {
            unlock_auth_title = context.getString(R.string.unlock_auth_subtitle_vodacom);
            unlock_auth_subtitle = context.getString(R.string.unlock_auth_subtitle_vodacom);
        }

        // Builds a new manager on every call and stores it, so `onActivityResult` delivers a local
        // PIN result to the most recent prompt.
        icryptManager = new iCryptoBiometricManager.BiometricBuilder(context)
                .setTitle(unlock_auth_title)
                .setSubtitle(unlock_auth_subtitle)
                .setAltButtonText("")
                .setDescription(context.getString(R.string.unlock_auth_description))
                .setNegativeButtonText("Cancel")
                .setAltButtonText("Use Backup")
                .build();

        // Maps each biometric outcome to one `iCryptoError`. Help messages arrive through
        // `onSuccess` with status "partial_success", so callers must check "status" before
        // treating a success as final.
        icryptManager.authenticateUserLocally(new BiometricCallback() {
            @Override
            public void onSdkVersionNotSupported() {
                callback.onFailure(iCryptoError.unknownError);
            }

            @Override
            public void onBiometricAuthenticationNotSupported() {
                callback.onFailure(iCryptoError.noBiometricsHardwareError);
            }

            @Override
            public void onBiometricAuthenticationNotAvailable() {
                callback.onFailure(iCryptoError.noBiometricsRegistered);
            }

            @Override
            public void onAuthenticationNotAvailable() {
                callback.onFailure(iCryptoError.noBiometricsOrPINRegistered);
            }

            @Override
            public void onBiometricAuthenticationPermissionNotGranted() {
                callback.onFailure(iCryptoError.permissionError);
            }

            @Override
            public void onBiometricAuthenticationInternalError(String error) {
                callback.onFailure(iCryptoError.biometricExecutionError);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailure(iCryptoError.biometricScanFailed);
            }

            @Override
            public void onAuthenticationCancelled() {
                callback.onFailure(iCryptoError.biometricCancelled);
            }

            @Override
            public void onBiometricChanged() {
                callback.onFailure(iCryptoError.biometricsChange);
            }


            @Override
            public void onAuthenticationSuccessful() {
                try {
                    Utils.log("on Auth Success for local authentication.", TAG);
                    JSONObject jsonObjectResponse = new JSONObject();
                    jsonObjectResponse.put("status", "success");
                    callback.onSuccess(jsonObjectResponse);
                } catch (JSONException e) {
                    callback.onFailure(iCryptoError.unknownError);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                try {
                JSONObject jsonObjectResponse = new JSONObject();
                jsonObjectResponse.put("status", "partial_success");
                jsonObjectResponse.put("helpCode", helpCode);
                jsonObjectResponse.put("helpString", helpString);
                callback.onSuccess(jsonObjectResponse);
                } catch (JSONException e) {
                    callback.onFailure(iCryptoError.unknownError);
                }
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                Utils.log("onAuthenticationError thrown in biometric authentication " + errMsgId + "," + errString, TAG);
                callback.onFailure(iCryptoError.biometricScanFailed);
            }

            @Override
            public void onStoreException() {
                callback.onFailure(iCryptoError.storeWriteError);
            }
        });
    }

    /**
     * Routes by request code through an else-if chain, so the first matching branch wins. Capture
     * helpers receive the result only when both the helper and its callback are set; otherwise it
     * is logged or dropped. The local PIN branch requires `authenticateUserLocally` to have run,
     * because it calls `icryptManager` directly.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == IDScanner.REQUEST_CODE_SCAN_ID) {
            if (idScanner != null && idScanner.callback != null) {
                idScanner.onActivityResult(requestCode, resultCode, data);
            } else {
                Utils.log("Scanner as null so not reading the results", TAG);
            }
        } else if (requestCode == PhotoCapture.REQUEST_CODE_PHOTO || requestCode == PhotoCapture.REQUEST_CODE_PHOTO_DESC) {

            if (photoCapture != null && photoCapture.callback != null) {
                photoCapture.onActivityResult(requestCode, resultCode, data);
            } else {
                Utils.log("Photo Capture object as null so not reading the results", TAG);
            }

        } else if (requestCode == ConfirmTrueIDDetails.REQUEST_CODE_CONFIRM) {

            if (confirmTrueIDDetails != null && confirmTrueIDDetails.callback != null) {
                confirmTrueIDDetails.onActivityResult(requestCode, resultCode, data);
            } else {
                Utils.log("Photo Capture object as null so not reading the results", TAG);
            }

        } else if (requestCode == SelfieCapture.REQUEST_CODE_SELFIE) {
            if (selfieCapture != null && selfieCapture.callback != null) {
                selfieCapture.onActivityResult(requestCode, resultCode, data);
            } else {
                Utils.log("Selfie capture object as null so not reading the results", TAG);
            }

        } else if (requestCode == iCryptoBiometricManager.REQUEST_CODE_PIN_VERIFICATION_RESPONSE_WITH_FIDO) {
            // Handed to the static handler of `CustomFidoAuthenticator`, with no helper instance
            // involved.
            CustomFidoAuthenticator.onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == iCryptoBiometricManager.REQUEST_CODE_PIN_VERIFICATION_RESPONSE_LOCAL) {
            icryptManager.onActivityResult(requestCode, resultCode, data);

        } else if (requestCode == SelfieCapture.REQUEST_CODE_SELFIE_DESC) {

            if (selfieCapture != null && selfieCapture.callback != null) {
                selfieCapture.onActivityResult(requestCode, resultCode, data);
            }

        } else if (requestCode == PhotoCapture.REQUEST_CODE_PHOTO_DESC) {

            if (photoCapture != null && photoCapture.callback != null) {
                photoCapture.onActivityResult(requestCode, resultCode, data);
            }

        } else if (requestCode == CreatePersonalPin.REQUEST_CODE_PIN) {

            if (createPersonalPin != null && createPersonalPin.callback != null) {
                createPersonalPin.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Unlike `register` and `authenticate`, it checks neither biometrics nor the network before
     * forwarding to `FidoClient`; `id` must be non-null for `trim()`.
     */
    public static void deregister(final String id, final boolean shouldHaveTimeout, iCryptoCallback callback) {
        final String userId = id.trim();
        Utils.log("User id entered is '" + userId + "'", TAG);

        if (context == null) {
            Utils.log("SDK not initialized ", TAG);
            callback.onFailure(iCryptoError.sdkNotInitialized);
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FidoClient.getInstance(context).deregister(userId, shouldHaveTimeout, new iCryptoCallback() {
                    @Override
                    public void onFailure(iCryptoError error) {
                        Utils.log("User deregister error: " + error, TAG);
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Utils.log("User deregistered successfully " + jsonObject.toString(), TAG);
                        callback.onSuccess(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Needs only an initialized context; the success log refers to users being deregistered.
     */
    public static void reset(final boolean shouldHaveTimeout, iCryptoCallback callback) {

        if (context == null) {
            Utils.log("SDK not initialized ", TAG);
            callback.onFailure(iCryptoError.sdkNotInitialized);
            return;
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                FidoClient.getInstance(context).reset(shouldHaveTimeout, new iCryptoCallback() {
                    @Override
                    public void onFailure(iCryptoError error) {
                        Utils.log("Reset error: " + error, TAG);
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Utils.log("Users deregistered successfully " + jsonObject.toString(), TAG);
                        callback.onSuccess(jsonObject);
                    }
                });

            }
        });
    }

    /**
     * Forwards to `FidoClient` on the UI thread and relays its JSON result unchanged.
     */
    public static void listUsers(iCryptoCallback callback) {

        if (context == null) {
            Utils.log("SDK not initialized ", TAG);
            callback.onFailure(iCryptoError.sdkNotInitialized);
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FidoClient.getInstance(context).listUsers(new iCryptoCallback() {
                    @Override
                    public void onFailure(iCryptoError error) {
                        Utils.log("List Users error: " + error, TAG);
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Utils.log("List Users successfully " + jsonObject.toString(), TAG);
                        callback.onSuccess(jsonObject);
                    }
                });
            }
        });
    }

    /**
     * Also called at the end of a successful `init`. It cleans up `FidoClient` state, then cancels
     * the timer and sets it to null so a later user starts from a fresh one.
     */
    public static void onBackPressed() {
        Utils.log("on Backpressed called in iCryptoCore", TAG);
        FidoClient.getInstance(context).cleanup();
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    public static StringBuffer getLogs() {
        return Utils.getLogs();
    }

    /**
     * Returns true only when write access is already granted. Otherwise it starts the permission
     * request and returns false, and the answer arrives later in the activity's permission
     * callback under request code 101.
     */
    static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }

            return false;
        }



    }

    /**
     * Thin pass-through to `HttpNetworking.post`; any request behaviour and errors come from
     * there.
     */
    public static void postHttpReq(String url, JSONObject data, Map params, Context context, iCryptoCallback callback) {
        HttpNetworking.post(url, data, params, context, callback);
    }

    public static void getHTTPReq(String url, Map params, Context context, iCryptoCallback callback) {
        HttpNetworking.get(url, params, context, callback);
    }

    /**
     * Sends a GET to `CONNECTION_CHECK_URL` with an empty parameter map and the caller's timeout
     * in seconds; `callback` reports whether it succeeded.
     */
    public static void isConnectionAvailable(Context context, int timeoutSecs, iCryptoCallback callback) {
        HttpNetworking.get(CONNECTION_CHECK_URL, new HashMap<>(), context, false, timeoutSecs, callback);
    }

    /**
     * Unlike `isConnectionAvailable`, it makes no request and only reports whether networking is
     * switched on.
     */
    public static boolean isNetworkEnabled(Context context) {
        return Utils.isNetworkEnabled(context);
    }

    /**
     * Returns whatever list `Utils` builds from the stored offline queue for this context.
     */
    public static List<Map> getAllOfflineQueueEvents(Context context) {
        return Utils.getAllOfflineQueueEvents(context);
    }
}
