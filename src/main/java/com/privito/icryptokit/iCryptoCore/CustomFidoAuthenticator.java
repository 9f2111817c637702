/*
 * Acts as a software FIDO2/WebAuthn authenticator on Android: for a registration or login
 * challenge it builds the credential response JSON, carrying either a CBOR attestation object or
 * an assertion signed with a locally held key. Both entry methods reset the per-ceremony state,
 * count the interactive "blocker" extensions (loc, scans, pin) and fill the non-interactive
 * extension outputs, then call proceedWithEnrollment. Each blocker handler re-enters
 * proceedWithEnrollment when it finishes, until all blockers have run. Key use is gated by a
 * biometric prompt started through a static handler and static callback. As a result, the
 * extension map, username, mode and callback are static state shared by every instance, and only
 * one local authentication can be pending at a time. Results and errors go to the iCryptoCallback
 * passed to the entry method.
 */
package com.privito.icryptokit.iCryptoCore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.MajorType;

import com.privito.icryptokit.R;
import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is tied to one relying party id and platform value. Its instance fields hold the
 * state of the ceremony in progress, while the static fields are overwritten by whichever instance
 * ran last.
 */
public class CustomFidoAuthenticator {
    static final String TAG = "CustomFidoAuthenticator";
    /**
     * Caller-supplied parameters for the current ceremony; the event, wfid, app and pushToken
     * extension outputs read their values from here. Never null after an entry method runs,
     * because a null argument is replaced by an empty map.
     */
    Map<String, Object> inputParams;
    iCryptoCallback mainCallback;
    FragmentActivity context;
    String rpId;
    String platform;
    String origin;
    String androidPackageName = "com.privito.mobilefido";
    /**
     * Authenticator-data flag byte. 0x45 sets the user-present (0x01), user-verified (0x04) and
     * attested-credential-data (0x40) bits for registration. Login resets it to 0x05, and 0x80
     * (extension data) is added when the challenge carries extensions.
     */
    int flags = 0x45;
    /**
     * Signature counter written as 4 bytes into authData: 0 for a new credential, and for a login
     * the stored value plus one.
     */
    int counter = 0;
    /**
     * Encoded into 16 bytes as the AAGUID in registration authData only.
     */
    int AAGUID = 0;
    static final int REG_TYPE = 1;
    static final int AUTH_TYPE = 2;
    String appID = "com.privito.icryptokit";

    String rpIDHash;
    JSONObject challengeJson;
    int type = REG_TYPE;
    /**
     * Extensions that need user interaction or a permission and therefore finish asynchronously.
     * They run one at a time in this array's order, each advancing blockerExtensionsIndex and
     * re-entering proceedWithEnrollment.
     */
    String blockerExtensions[] = {"loc", "scans", "pin"};
    /**
     * blockerExtensionsIndex counts the blockers already finished, and
     * totalBlockerExtensionsPresent counts those the challenge sets to true. Key work starts only
     * once the index reaches the total. Both are reset at the start of each ceremony.
     */
    int blockerExtensionsIndex = 0, totalBlockerExtensionsPresent = 0;
    /**
     * Base64 COSE public key and credential id of the current registration, or the chosen
     * credential id for a login. These are fields because the asynchronous store callbacks read
     * them after the method that set them has returned.
     */
    String cosePublicKey = "";
    String id = "";
    /**
     * Extension outputs collected for the current ceremony. They are encoded as CBOR into authData
     * and also returned as JSON from local authentication. The map is static so the static
     * biometric callback can reach it; it is set to null at the start of each ceremony and created
     * lazily by the first extension that writes to it.
     */
    static Map<String, Object> authenticatorExtensions;
    /**
     * When true, the biometric prompt is skipped and local authentication succeeds at once.
     */
    boolean isSilentAuthentiation = false;
    /**
     * icryptManager, callback, username and mode are static so the static handler and biometric
     * callback can reach them. Each constructor call replaces icryptManager, and each
     * authenticateUserLocally call replaces callback and mode.
     */
    static iCryptoBiometricManager icryptManager;
    static iCryptoCallback callback;
    static String username;
    static int mode;
    /**
     * Request code that onRequestPermissionsResult matches to resume the location extension.
     */
    final static public int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    LocationManager locationManager;
    /**
     * Receives the location updates requested by the loc extension. Each fix overwrites the stored
     * location, and a real fix also removes these updates through populateLocationInExtension.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            populateLocationInExtension(location);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Utils.log("on status changed","CustomFidoAuthenticator");
        }
        @Override
        public void onProviderEnabled(String provider) {
            Utils.log("on provider enabled","CustomFidoAuthenticator");
        }
        @Override
        public void onProviderDisabled(String provider) {
            Utils.log("on provider disabled","CustomFidoAuthenticator");
        }
    };
    /**
     * Last location gathered. Because it is static it outlives a ceremony, so
     * putDefaultValuesForSomeExtensions can still use an earlier fix when the loc entry is only
     * the empty placeholder.
     */
    static Map<String, Double>  locJson;
    /**
     * Maps each biometric outcome onto the static callback set by authenticateUserLocally.
     * Failures therefore reach the store helper's callback and, from there, the ceremony's main
     * callback.
     */
    static BiometricCallback biometricCallback = new BiometricCallback() {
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
        public void onBiometricChanged(){
            callback.onFailure(iCryptoError.biometricsChange);
        }

        @Override
        public void onAuthenticationSuccessful() {
            try {
                Utils.log("on Auth Success. Setting it to null now", "CustomFidoAuthenticator");
                // When extensions were collected, they are returned together with the success
                // status. This is how an offline login hands them back to the caller.
                if(authenticatorExtensions != null) {
                    // A biometric change recorded in preferences is reported once: the alarm goes
                    // into the event extension and the flag is cleared. This happens only when an
                    // event extension exists; otherwise the flag stays set for a later ceremony.
                    if(iCryptoCore.getBooleanPreference(icryptManager.context,"customFidoAuthenticator","biometricChangeDetected")) {
                        if(authenticatorExtensions.get("event") != null) {
                            ((Map<String, Object>)authenticatorExtensions.get("event")).put("raiseAlarm","\"Biometrics_Changed\"");
                            iCryptoCore.setBooleanPreference(icryptManager.context,"customFidoAuthenticator","biometricChangeDetected",false);
                        }
                    }
                    JSONObject authResponse = new JSONObject(authenticatorExtensions);
                    authResponse.put("status", "success");
                    callback.onSuccess(authResponse);
                } else {
                    JSONObject authResponse = new JSONObject();
                    authResponse.put("status", "success");
                    callback.onSuccess(authResponse);
                }
            } catch (JSONException e) {
                callback.onFailure(iCryptoError.unknownError);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            // Help messages from the prompt go through onSuccess, not onFailure, marked
            // partial_success and carrying the help code and text.
            try {
                JSONObject authResponse = new JSONObject();
                authResponse.put("status", "partial_success");
                authResponse.put("helpCode", helpCode);
                authResponse.put("helpString", helpString);
                callback.onSuccess(authResponse);
            } catch (JSONException e) {
                callback.onFailure(iCryptoError.unknownError);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            Utils.log("onAuthenticationError thrown in biometric authentication " + errMsgId + "," + errString, "CustomFidoAuthenticator");
            callback.onFailure(iCryptoError.biometricScanFailed);
        }

        @Override
        public void onStoreException() {
            callback.onFailure(iCryptoError.storeWriteError);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class.
     * Message 1 calls authenticate with the static mode (1 for a store, 2 for a read) and the
     * username stored just before the message was sent.
     */
    static Handler mHandlerThread = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                icryptManager.authenticate(mode, biometricCallback, username);
            }
        }
    };

    /**
     * Derives origin and rpIDHash from the relying party id, then builds a new biometric manager
     * with prompt texts chosen by system. That manager replaces the static one that every instance
     * uses.
     */
    CustomFidoAuthenticator(String rpId, String platform, FragmentActivity context) {
        Log.d(TAG, " - " + rpId + "," + platform + "," + context);
        // The origin put into clientDataJSON is always https plus the relying party id, and
        // rpIDHash is what fills the first 32 bytes of every authData.
        this.origin = "https://" + rpId;
        this.rpId = rpId;
        this.platform = platform;
        this.rpIDHash = Utils.getHashOf(rpId);
        this.context = context;
        Utils.log("Custom Authenticator initiated with rpid hash is " + rpIDHash + ",", "CustomFidoAuthenticator");

        Utils.log("Creating biometric manager", "CustomFidoAuthenticator");

        // Cleared before rebuilding, so if the builder throws, the static field is left null
        // rather than pointing at an earlier instance's manager.
        icryptManager = null;

        // Default prompt texts. Each system check below replaces both title and subtitle with that
        // system's subtitle string.
        String dialogTitle = context.getString(R.string.unlock_auth_title);
        String dialogSubtitle = context.getString(R.string.unlock_auth_subtitle);

        if (iCryptoCore.getSystem().equalsIgnoreCase("mtn")) {
            dialogTitle = context.getString(R.string.unlock_auth_subtitle_mtn);
            dialogSubtitle = context.getString(R.string.unlock_auth_subtitle_mtn);

        } else if (iCryptoCore.getSystem().equalsIgnoreCase("c2g")) {
            dialogTitle = context.getString(R.string.unlock_auth_subtitle_c2g);
            dialogSubtitle = context.getString(R.string.unlock_auth_subtitle_c2g);

        } else if (iCryptoCore.getSystem().equalsIgnoreCase("pps")) {
            dialogTitle = context.getString(R.string.unlock_auth_subtitle_pps);
            dialogSubtitle = context.getString(R.string.unlock_auth_subtitle_pps);

        } else if (iCryptoCore.getSystem().equalsIgnoreCase("blt")) {
            dialogTitle = context.getString(R.string.unlock_auth_subtitle_blt);
            dialogSubtitle = context.getString(R.string.unlock_auth_subtitle_blt);
        }else if (iCryptoCore.getSystem().equalsIgnoreCase("vodacom")) {
            dialogTitle = context.getString(R.string.unlock_auth_subtitle_vodacom);
            dialogSubtitle = context.getString(R.string.unlock_auth_subtitle_vodacom);

        }


        {
            // setAltButtonText is called twice and the later call wins, so the alternate button
            // reads Use Backup.
            icryptManager = new iCryptoBiometricManager.BiometricBuilder(context)
                    .setTitle(dialogTitle)
                    .setSubtitle(dialogSubtitle)
                    .setAltButtonText("")
                    .setDescription(context.getString(R.string.unlock_auth_description))
                    .setNegativeButtonText("Cancel")
                    .setAltButtonText("Use Backup")
                    .build();

        }

    }

    /**
     * Registration entry point: resets the per-ceremony state, sets the registration flags, reads
     * the extensions and hands off to proceedWithEnrollment. The result reaches callback later,
     * possibly after UI steps and a biometric prompt.
     */
    void getCustomAuthenticatorRegistrationResponse(JSONObject jsonObj, Map inputParams, iCryptoCallback callback) {
        this.inputParams = inputParams != null ? inputParams : new HashMap<>();
        // The static extension map is cleared first so that outputs from an earlier ceremony do
        // not end up in this ceremony's authData.
        authenticatorExtensions = null;
        isSilentAuthentiation = false;
        try {
            JSONObject userObj = Utils.getJsonObj("user", jsonObj);
            // The user name labels local authentication and, on login, locates the stored user. A
            // challenge without user.name falls back to the empty string.
            username = userObj.getString("name");
        } catch (JSONException e) {
            username = "";
        }
        Utils.log("Get Custom Authenticator reg response " + username, "CustomFidoAuthenticator");
        this.blockerExtensionsIndex = 0;
        this.totalBlockerExtensionsPresent = 0;
        this.mainCallback = callback;
        this.challengeJson = jsonObj;
        this.type = REG_TYPE;
        // Flags are reset before processNonBlockerAuthenticatorExtensions adds 0x80, so the
        // extension bit is added exactly once per ceremony.
        this.flags = 0x45;

        // Counting happens first so proceedWithEnrollment knows how many blockers to wait for. In
        // test mode the count is forced to 0 and no blocker runs.
        totalBlockerExtensionsPresent = getPresentDependentExtensions(jsonObj);
        if(Utils.isTestMode()) totalBlockerExtensionsPresent = 0;
        // Non-blocker outputs such as dev, event and app are filled synchronously here, before any
        // blocker or key step reads the extension map.
        processNonBlockerAuthenticatorExtensions(jsonObj);

        proceedWithEnrollment();
    }

    /**
     * Login entry point. It prepares the same way as registration, but with flags 0x05 (no
     * attested credential data), and isSilentAuthentiation decides whether the biometric prompt is
     * skipped.
     */
    void getCustomAuthenticatorLoginResponse(JSONObject jsonObj, boolean isSilentAuthentiation, Map inputParams, iCryptoCallback callback) {
        this.inputParams = inputParams != null ? inputParams : new HashMap<>();
        authenticatorExtensions = null;
        this.isSilentAuthentiation = isSilentAuthentiation;
        try {
            JSONObject userObj = Utils.getJsonObj("user", jsonObj);
            username = userObj.getString("name");
        } catch (JSONException e) {
            username = "";
        }
        Utils.log("Get Custom Authenticator login response " + username + "," + jsonObj, "CustomFidoAuthenticator");
        this.blockerExtensionsIndex = 0;
        this.totalBlockerExtensionsPresent = 0;
        this.mainCallback = callback;
        this.challengeJson = jsonObj;
        this.type = AUTH_TYPE;
        this.flags = 0x05;

        totalBlockerExtensionsPresent = getPresentDependentExtensions(jsonObj);
        if(Utils.isTestMode()) totalBlockerExtensionsPresent = 0;
        processNonBlockerAuthenticatorExtensions(jsonObj);

        proceedWithEnrollment();
    }

    /**
     * Drives the ceremony. While blockers remain, it starts the next one and returns; each blocker
     * calls back in here after incrementing blockerExtensionsIndex. Once all blockers are done, it
     * either registers a new key or signs a login, both after local authentication.
     */
    void proceedWithEnrollment() {
        // Example: extensions {loc:true, pin:true, dev:true} give a total of 2. The first call
        // starts loc (index 0). When loc finishes it sets index 1, so pin starts. Pin sets index
        // 2, and the next call reaches the key step.
        if (blockerExtensionsIndex < totalBlockerExtensionsPresent) { //Dependent extensions are present preceding this one so wait for it to complete
            processBlockerAuthenticatorExtensions(challengeJson);
        } else if(type == REG_TYPE){
            try {
                // A new credential gets counter 0, a random id encoded in base64, and a key pair
                // created under that id. genKeyPair returns the COSE public key in base64, or null
                // on failure.
                counter = 0;
                id = Utils.getBase64String(Utils.getRandomString(32));
                cosePublicKey = Utils.genKeyPair(id);
                if(cosePublicKey == null) {
                    Utils.log("Public key could not be generated so returning", "CustomFidoAuthenticator");
                    mainCallback.onFailure(iCryptoError.unknownError);
                    return;
                }
                // The record stored under the credential id holds the user object with a
                // URL-friendly credId, the COSE key and the counter. A later login reads
                // cosePublicKey back from it.
                JSONObject userObj = Utils.getJsonObj("user", challengeJson);
                JSONObject keyJsonObj = new JSONObject();
                userObj.put("credId", Utils.getUrlFriendlyOfBase64(id));
                keyJsonObj.put("user", userObj);
                keyJsonObj.put("cosePublicKey", cosePublicKey);
                keyJsonObj.put("counter", counter);

                // Storing runs only after local authentication succeeds. The response is built
                // inside the callback, where id and cosePublicKey are already set.
                saveUserObjInStore(id, keyJsonObj,new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObj) {
                        try {
                            String challenge = challengeJson.getString("challenge");
                            JSONObject responseObj = generateAuthenticatorResponse(id, cosePublicKey, challenge, "CREATE");
                            // generateAuthenticatorResponse returns null only when the attestation
                            // CBOR cannot be encoded.
                            if (responseObj == null) {
                                mainCallback.onFailure(iCryptoError.unknownError);
                            } else {
                                Utils.log("Authenticator response returned is " + responseObj, "CustomFidoAuthenticator");
                                mainCallback.onSuccess(responseObj);
                            }
                        } catch (JSONException e) {
                            Utils.log("Error in getCustomAuthenticatorRegistrationResponse " + e, "CustomFidoAuthenticator");
                            mainCallback.onFailure(iCryptoError.unknownError);
                        }
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        mainCallback.onFailure(error);
                    }
                });
            } catch (JSONException e) {
                Utils.log("Error in getCustomAuthenticatorRegistrationResponse " + e, "CustomFidoAuthenticator");
                mainCallback.onFailure(iCryptoError.unknownError);
            }
        } else { //type = AUTH Type
            try {
                // A login without a challenge is treated as offline. No assertion is built, and
                // the local authentication result is returned instead.
                String chal = challengeJson.optString("challenge", "");
                boolean isOffline = chal.equalsIgnoreCase("");
                Utils.log("Is offline " + isOffline, "CustomFidoAuthenticator");

                // allowCredentials must hold at least one entry, because every path below picks
                // one of them.
                JSONArray allowedCredIds = Utils.getJsonArray("allowCredentials", challengeJson);
                if(allowedCredIds == null || allowedCredIds.length() < 1) {
                    mainCallback.onFailure(iCryptoError.unknownError);
                    return;
                }

                JSONObject allowedCredIdObj = null;
                // For this system the last allowed credential is taken without any local user
                // lookup.
                if (iCryptoCore.getSystem().equalsIgnoreCase("mtn")) {
                    Log.d(TAG, "MTN: So directly considering the last credid from challenge response");
                    allowedCredIdObj = allowedCredIds.getJSONObject(allowedCredIds.length() - 1);
                } else {
                    // Otherwise, the user found locally by name supplies its credId, which is
                    // matched against the allowed list. A missing user or credId ends the login
                    // with userNotFoundLocally.
                    JSONObject userObj = doesUserExist(username);
                    if (userObj == null) {
                        mainCallback.onFailure(iCryptoError.userNotFoundLocally);
                        return;
                    }
                    String credId = null;
                    try {
                        credId = userObj.getString("credId");
                    }catch(JSONException e) {}

                    if(credId == null) {
                        mainCallback.onFailure(iCryptoError.userNotFoundLocally);
                        return;
                    }

                    int correctCredIndex = getCorrectCredIdIndex(credId, allowedCredIds);
                    allowedCredIdObj = allowedCredIds.getJSONObject(correctCredIndex);
                }
                id = allowedCredIdObj.getString("id");
                // Counter example: a stored value of 5 gives 6, and nothing stored reads as 0 and
                // gives 1. The new value is saved only after an assertion has been built.
                int intValue = Utils.getValueFromUserDefaults((id+"CounterVal"), context);
                counter = (intValue != 0) ? ++intValue : 1;
                // Offline logins return the extension map itself, so the loc placeholder is
                // replaced with real or default coordinates before local authentication copies it
                // out.
                if(isOffline && authenticatorExtensions != null) putDefaultValuesForSomeExtensions();
                getUserObjFromStore(id,new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject resObj) {
                        try {
                            // Offline: resObj is the local authentication result with the stored
                            // key record added under key.
                            if(isOffline) {
                                mainCallback.onSuccess(resObj);
                            } else {
                                // The stored record is a JSON string. Its cosePublicKey is passed
                                // on, although GET authData does not include the key.
                                String keyStr = resObj.getString("key");
                                JSONObject keyJsonObj = new JSONObject(keyStr);
                                String challenge = challengeJson.getString("challenge");

                                JSONObject responseObj = generateAuthenticatorResponse(id, keyJsonObj.getString("cosePublicKey"), challenge, "GET");
                                if (responseObj == null) {
                                    mainCallback.onFailure(iCryptoError.unknownError);
                                } else {
                                    Utils.log("Login: Authenticator response returned is " + responseObj, "CustomFidoAuthenticator");
                                    // The counter is persisted only once a response exists, so a
                                    // failed login leaves the stored value unchanged.
                                    Utils.saveKeyValueInUserDefaults((id+"CounterVal"), counter, context);
                                    mainCallback.onSuccess(responseObj);
                                }
                            }
                        } catch (JSONException e) {
                            mainCallback.onFailure(iCryptoError.storeReadError);
                        }
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        mainCallback.onFailure(error);
                    }
                });
            } catch (JSONException e) {
                Utils.log("Error in getCustomAuthenticatorRegistrationResponse " + e, "CustomFidoAuthenticator");
                mainCallback.onFailure(iCryptoError.unknownError);
            }
        }
    }

    /**
     * Builds the credential JSON: id, rawId, type, and a response object holding clientDataJSON
     * plus either an attestationObject (CREATE) or authenticatorData and a signature (GET). A
     * JSONException stops the filling, and the partly filled object is still returned. Null comes
     * back only when the attestation CBOR cannot be encoded.
     */
    private JSONObject generateAuthenticatorResponse(String keyId, String cosePublicKey, String challenge, String ceremony){

        JSONObject responseObj = new JSONObject();

        try {

            // For the two platform values checked here, rawId, clientDataJSON and the encoded
            // authData or attestation use URL-friendly base64. id is URL-friendly for every
            // platform.
            if(platform.equalsIgnoreCase("STRONGKEY") || platform.equalsIgnoreCase("OX_AUTH")) {
                responseObj.put("rawId", Utils.getUrlFriendlyOfBase64(keyId));
            } else {
                responseObj.put("rawId", keyId);
            }
            responseObj.put("id", Utils.getUrlFriendlyOfBase64(keyId));
            responseObj.put("type", "public-key");

            JSONObject internalObj = new JSONObject();
            String webAuthnType = "webauthn.get";
            if(ceremony.equalsIgnoreCase("CREATE")) {
                webAuthnType = "webauthn.create";
                // Only registration responses carry an empty getTransports object.
                internalObj.put("getTransports", new JSONObject());
            }

            // clientDataJSON is serialized and then base64-encoded. The signature covers a hash of
            // these same bytes, which the signing helper decodes back from the string stored in
            // internalObj.
            JSONObject clientDataJSON = new JSONObject();
            clientDataJSON.put("type", webAuthnType);
            clientDataJSON.put("challenge", challenge);
            clientDataJSON.put("origin", origin);
            clientDataJSON.put("androidPackageName", androidPackageName);
            if(platform.equalsIgnoreCase("STRONGKEY") || platform.equalsIgnoreCase("OX_AUTH")) {
                internalObj.put("clientDataJSON", Utils.getUrlFriendlyOfBase64(Utils.getBase64String(clientDataJSON.toString())));
            } else {
                internalObj.put("clientDataJSON", Utils.getBase64String(clientDataJSON.toString()));
            }
            Utils.log("In generateAuthenticatorResponse clientDataJSON is " + internalObj.get("clientDataJSON"), "CustomFidoAuthenticator");
            if(ceremony.equalsIgnoreCase("CREATE")) { //Generate attestation
                byte[] authData = generateAuthDataBuffer(keyId, cosePublicKey, ceremony);
                // This packed self-attestation signature covers authData followed by the
                // clientDataJSON hash, and it is made with the new credential's own key.
                byte[] signature = generateSignatureAsData(internalObj.getString("clientDataJSON"),keyId, authData);

                ByteArrayOutputStream attestationObjectByteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    // The attestation object is a CBOR map with fmt set to packed, the authData
                    // bytes, and attStmt {alg: -7, sig}. -7 is the COSE identifier for ECDSA with
                    // SHA-256.
                    new CborEncoder(attestationObjectByteArrayOutputStream).encode(
                            new CborBuilder()
                                    .addMap()
                                    .put("fmt", "packed")
                                    .put("authData", authData)
                                    .putMap("attStmt")
                                    .put("alg", -7L)
                                    .put("sig", signature)
                                    .end()
                                    .end()
                                    .build()
                    );
                } catch (CborException e) {
                    return null;
                }
                String attestationObject = Utils.getBase64String(attestationObjectByteArrayOutputStream.toByteArray());
                if(platform.equalsIgnoreCase("STRONGKEY") || platform.equalsIgnoreCase("OX_AUTH")) attestationObject = Utils.getUrlFriendlyOfBase64(attestationObject);
                internalObj.put("attestationObject", attestationObject);
                responseObj.put("response", internalObj);
                Utils.log("Reg: Returning authenticator response as + " + responseObj, "CustomFidoAuthenticator");
            } else { //Generate assertion
                // Assertion authData leaves out the credential data, because only CREATE adds it.
                byte[] authData = generateAuthDataBuffer(keyId, cosePublicKey, ceremony);
                String authenticatorData = Utils.getBase64String(authData);
                if(platform.equalsIgnoreCase("STRONGKEY") || platform.equalsIgnoreCase("OX_AUTH")) authenticatorData = Utils.getUrlFriendlyOfBase64(authenticatorData);
                internalObj.put("authenticatorData", authenticatorData);
                // generateSignatureAsString uses URL-friendly base64 for only one of the two
                // platform values, unlike the other encoded fields.
                internalObj.put("signature", generateSignatureAsString(internalObj.getString("clientDataJSON"),keyId, authData));
                Utils.log("Login: Returning authenticator response as + " + responseObj, "CustomFidoAuthenticator");
                responseObj.put("response", internalObj);
            }
        } catch (JSONException e) {
            Utils.log("Exception in generate auth response " + e, "CustomFidoAuthenticator");
        }
        return  responseObj;

    }

    /**
     * Lays out authData: a 32-byte relying party hash, 1 flag byte and a 4-byte counter. For
     * CREATE, a 16-byte AAGUID, a 2-byte credential id length, the id bytes and the COSE key
     * follow. Then, if extensions exist, comes their CBOR map. Example: for a 32-byte id the
     * length sits at offsets 53–54 and the id at 55–86.
     */
    private byte[] generateAuthDataBuffer(String keyId, String cosePublicKey, String ceremony) {
        //rpIDHash
        byte[] decodedHash = Utils.base64ToBA(rpIDHash);
        // Forcing the hash to exactly 32 bytes keeps the flag byte at index 32, which the CBOR
        // error path below rewrites.
        decodedHash = Utils.fitBAInFixedSizeArray(decodedHash, 32);
        byte[] authData = Utils.appendArray(new byte[0], decodedHash);

        //Flags
        byte[] flagsArray = Utils.fitNumberInFixedSizeArray(flags, 1);
        authData = Utils.appendArray(authData, flagsArray);

        //Counter
        byte[] counterArray = Utils.fitNumberInFixedSizeArray(counter, 4);
        authData = Utils.appendArray(authData, counterArray);

        if(ceremony.equalsIgnoreCase("CREATE")) {
            //AAGUID
            byte[] aaguidArray = Utils.fitNumberInFixedSizeArray(AAGUID, 16);
            authData = Utils.appendArray(authData, aaguidArray);

            //KeyId Length
            byte[] decodedKeyId = Utils.base64ToBA(keyId);
            byte[] keyIdLengthArray = Utils.fitNumberInFixedSizeArray(decodedKeyId.length, 2);
            authData = Utils.appendArray(authData, keyIdLengthArray);

            //KeyId
            authData = Utils.appendArray(authData, decodedKeyId);

            //Public Key
            byte[] decodedCosePublicKey = Utils.base64ToBA(cosePublicKey);
            authData = Utils.appendArray(authData, decodedCosePublicKey);
        }

        if(authenticatorExtensions != null) {
            try {
                // Placeholder location values are resolved before encoding, so loc is written as a
                // map of coordinates rather than an empty string.
                putDefaultValuesForSomeExtensions();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                CborBuilder builder = new CborBuilder();
                MapBuilder<CborBuilder> mapBuilder = builder.addMap();
                // Extensions are encoded as one CBOR map appended after the fixed fields; flag
                // 0x80 marks that it is there.
                putRequiredObjectInMapBuilder(mapBuilder, authenticatorExtensions);
                mapBuilder.end();
                new CborEncoder(byteArrayOutputStream).encode(builder.build());
                byte[] extensionData = byteArrayOutputStream.toByteArray();
                authData = Utils.appendArray(authData, extensionData);
            } catch (CborException e) {
                Utils.log("Error encoding authenticator extenions into CBOR map. So not including them", "CustomFidoAuthenticator");
                // If encoding fails the extensions are left out. The 0x80 bit is therefore
                // removed, and the flag byte already in authData at index 32 is rewritten to
                // match.
                flags -= 0x80;
                authData[32] = (byte) flags;
            }
        }
        Utils.log("Final authData buffer is " + authData, "CustomFidoAuthenticator");
        return authData;
    }

    /**
     * Counts the blocker extensions that the challenge sets to true. The base64 extensions string
     * is CBOR-decoded, and each map is read as JSON through its string form. A missing extensions
     * key, or a decode or parse error, returns the count reached so far.
     */
    int getPresentDependentExtensions(JSONObject jsonObject) {
        int count = 0;
        try {
            String extensionsBase64Str = jsonObject.getString("extensions");
            if (extensionsBase64Str == null || extensionsBase64Str.equalsIgnoreCase("")) {
                return 0;
            }
            byte[] extensionByteData = Utils.base64ToBA(extensionsBase64Str);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(extensionByteData);
            List<DataItem> dataItems = new CborDecoder(byteArrayInputStream).decode();
            for (DataItem item : dataItems) {
                if (item.getMajorType() == MajorType.MAP) {
                    String dataString = item.toString();
                    JSONObject object = new JSONObject(dataString);
                    Iterator<String> iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        boolean value = object.optBoolean(key,false);
                        Log.d(TAG, "Extension for key " + key + " is found to be " + value);
                        // A blocker listed as false, or with a value that is not a boolean, is not
                        // counted and therefore never runs.
                        if(Arrays.asList(blockerExtensions).contains(key) && value) {
                            Log.d(TAG, "Inside count++");
                            count++;
                        }
                    }
                }
            }
            return count;
        }catch(JSONException | CborException ex) {
            return count;
        }
    }

    /**
     * Fills outputs for every extension not in blockerExtensions. Flag 0x80 is added as soon as
     * the extensions string is non-empty, so it stays set even if decoding fails afterwards. A
     * missing extensions key throws before the flag changes.
     */
    void processNonBlockerAuthenticatorExtensions(JSONObject jsonObject) {
        try {
            String extensionsBase64Str = jsonObject.getString("extensions");
            if (extensionsBase64Str == null || extensionsBase64Str.equalsIgnoreCase("")) {
                return;
            }
            flags += 0x80;

            // Created here so that every extension output, including blockers that run later,
            // writes into the same static map.
            if (authenticatorExtensions == null) {
                authenticatorExtensions = new HashMap<>();
            }
            byte[] extensionByteData = Utils.base64ToBA(extensionsBase64Str);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(extensionByteData);
            List<DataItem> dataItems = new CborDecoder(byteArrayInputStream).decode();
            for (DataItem item : dataItems) { //There would be only 1 dataItem and that too a map so just doing this
                if (item.getMajorType() == MajorType.MAP) {
                    String dataString = item.toString();
                    JSONObject object = new JSONObject(dataString);
                    Iterator<String> iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = object.get(key);
                        Utils.log("Dic is " + key + "," + value, "CustomFidoAuthenticator");
                        // Blocker keys are skipped here whatever their value;
                        // processBlockerAuthenticatorExtensions runs them one at a time.
                        if(!Arrays.asList(blockerExtensions).contains(key)) { //Only process the non-blocker ones here
                            Log.d(TAG, "Processing non blocker extension as " + key);
                            generateAuthenticatorExtensionOutput(key, value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Utils.log("Error in process authenticator extensions " + e, "CustomFidoAuthenticator");
        } catch (CborException e) {
            Utils.log("Error in process authenticator extensions " + e, "CustomFidoAuthenticator");
        }
    }

    /**
     * Re-decodes the extensions on each call and starts exactly one blocker: the one at position
     * blockerExtensionsIndex among the blockers set to true. Returning does not mean that blocker
     * has finished; it calls proceedWithEnrollment itself when done.
     */
    void processBlockerAuthenticatorExtensions(JSONObject jsonObject) {
        Log.d(TAG,"In process blocker extensions ");
        try {
            String extensionsBase64Str = jsonObject.getString("extensions");
            if (extensionsBase64Str == null || extensionsBase64Str.equalsIgnoreCase("")) {
                return;
            }

            if (authenticatorExtensions == null) {
                authenticatorExtensions = new HashMap<>();
            }

            byte[] extensionByteData = Utils.base64ToBA(extensionsBase64Str);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(extensionByteData);
            List<DataItem> dataItems = new CborDecoder(byteArrayInputStream).decode();
            for (DataItem item : dataItems) { //There would be only 1 dataItem and that too a map so just doing this
                if (item.getMajorType() == MajorType.MAP) {
                    String dataString = item.toString();
                    JSONObject object = new JSONObject(dataString);
                    // The blocker to run is the one at blockerExtensionsIndex among those asked
                    // for, taken in the order of blockerExtensions.
                    String nextBlocker = null;
                    int asked = 0;
                    for (String blocker : blockerExtensions) {
                        // asked counts only blockers set to true. With loc false and scans and pin
                        // true, index 0 selects scans and index 1 selects pin.
                        if (object.optBoolean(blocker, false) && asked++ == blockerExtensionsIndex) {
                            nextBlocker = blocker;
                            break;
                        }
                    }
                    // The decoded map is scanned for the selected key so that the key's own value
                    // can be passed to generateAuthenticatorExtensionOutput.
                    Iterator<String> iter = object.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = object.get(key);
                        Utils.log("Dic is " + key + "," + value, "CustomFidoAuthenticator");
                        if(key.equalsIgnoreCase(nextBlocker)) {
                            generateAuthenticatorExtensionOutput(key, value);
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Utils.log("Error in process authenticator extensions " + e, "CustomFidoAuthenticator");
        } catch (CborException e) {
            Utils.log("Error in process authenticator extensions " + e, "CustomFidoAuthenticator");
        }
    }


    /**
     * Writes one extension's output into authenticatorExtensions under that extension's name. A
     * value that cannot be cast to Boolean leaves the extension enabled, so only an explicit false
     * turns one off. Synchronous extensions return with their output in place, while loc, pin and
     * scans start UI work and continue the ceremony from their own callbacks.
     */
    void generateAuthenticatorExtensionOutput(String key, Object value) {
        boolean extensionEnabled = true;
        try {
            extensionEnabled = (Boolean)value;
        } catch(Exception e) {
            Log.d(TAG,"Cannot cast extension value to boolean " + e);
        }
        if(authenticatorExtensions == null) authenticatorExtensions = new HashMap<>();
        //Any new extensions should be handled here
        if (key.equalsIgnoreCase("dev") && extensionEnabled) {
            Log.d(TAG, "In generate authenticator extensions output for dev");
            // Device info holds the Android ID, the device name wrapped in quote characters, the
            // SDK level as a string, and a fixed os name.
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String deviceModel = "\"" + Utils.getDeviceName() + "\"";
            String osVersion = Build.VERSION.SDK_INT + "";

            Map<String, String> devJson = new HashMap<>();
            devJson.put("deviceID", androidId);
            devJson.put("deviceModel", deviceModel);
            devJson.put("osVersion", osVersion);
            devJson.put("os", "Android");

            authenticatorExtensions.put("deviceInfo", devJson);

        } else if (key.equalsIgnoreCase("event") && extensionEnabled) {
            Log.d(TAG, "In generate authenticator extensions output for event");
            // The event output is built from inputParams. A timeStamp param read as 0 is replaced
            // with the current time in milliseconds, and an empty or missing mode becomes online.
            Map<String, Object> eventJson = new HashMap<>();
            eventJson.put("name", Utils.getParam(inputParams, "eventName"));
            long timeStamp = Utils.getLongParam(inputParams, "timeStamp");
            if (timeStamp == 0) {
                timeStamp = System.currentTimeMillis();
                eventJson.put("timeStamp", timeStamp);
            } else {
                eventJson.put("timeStamp", timeStamp);
            }
            String mode = Utils.getParam(inputParams, "mode");
            if(mode == null || mode.equalsIgnoreCase("")) {
                eventJson.put("mode", "online");
            } else {
                eventJson.put("mode", mode);
            }
            // Site access id and lock type are kept only for events other than authn and
            // enrollment, and only when they are non-empty.
            if (!Utils.getParam(inputParams, "eventName").equalsIgnoreCase("authn") &&
                    !Utils.getParam(inputParams, "eventName").equalsIgnoreCase("enrollment")) {
                if (Utils.getParam(inputParams, "siteAccessId") != null && !Utils.getParam(inputParams, "siteAccessId").equalsIgnoreCase(""))
                    eventJson.put("siteAccessId", Utils.getParam(inputParams, "siteAccessId"));
                if (Utils.getParam(inputParams, "lockType") != null && !Utils.getParam(inputParams, "lockType").equalsIgnoreCase(""))
                    eventJson.put("lockType", Utils.getParam(inputParams, "lockType"));
            }
            if (Utils.getParam(inputParams, "reason") != null && !Utils.getParam(inputParams, "reason").equalsIgnoreCase("")) {
                eventJson.put("reason", "\"" + Utils.getParam(inputParams, "reason") + "\"");
            }

            // For nih-presentation, each data element becomes its own quoted entry (data0, data1
            // and so on), followed by the quoted publicKey. All of this happens only when the data
            // array is present.
            if (Utils.getParam(inputParams, "eventName").equalsIgnoreCase("nih-presentation")) {
                Log.d(TAG,"Sending nih-presentation data");
                Object data = Utils.getParamArrayString(inputParams, "data");
                if(data != null) {
                    Log.d(TAG,"Got the data array as " + data);
                    for(int i = 0; i < Utils.getParamArrayString(inputParams, "data").length; i++) {
                        Log.d(TAG,"Putting data" + i + "\"" + Utils.getParamArrayString(inputParams, "data")[i] + "\"");
                        eventJson.put("data" + i,"\"" + Utils.getParamArrayString(inputParams, "data")[i] + "\"");
                    }
                    Log.d(TAG,"Putting public key publicKey \"" + Utils.getParam(inputParams, "publicKey") + "\"");
                    eventJson.put("publicKey","\"" + Utils.getParam(inputParams, "publicKey") + "\"");
                }
            }

            // For nih-result, demo fields are added only when isDemoResult parses as true, and
            // vcType and code only when isStateDatabaseUser does. Boolean.valueOf gives false for
            // anything other than true, ignoring case.
            if (Utils.getParam(inputParams, "eventName").equalsIgnoreCase("nih-result")) {
                boolean isDemoUser = Boolean.valueOf(Utils.getParam(inputParams, "isDemoResult"));
                if (isDemoUser) {
                    eventJson.put("isDemoResult", isDemoUser);
                    eventJson.put("demoDOB", Utils.getParam(inputParams, "demoDOB"));
                    eventJson.put("demoName", Utils.getParam(inputParams, "demoName"));
                }

                boolean isStateDatabaseUser = Boolean.valueOf(Utils.getParam(inputParams, "isStateDatabaseUser"));
                if (isStateDatabaseUser) {
                    eventJson.put("vcType", Utils.getParam(inputParams, "vcType"));
                    eventJson.put("code", Utils.getParam(inputParams, "code"));
                }

            }
            //Put all input params in event json
            for (Map.Entry<String, Object> entry : inputParams.entrySet()) {
                String k = entry.getKey();
                if(!"mode".equals(k) && !"eventName".equals(k) && !"timeStamp".equals(k) && !"data".equals(k) && !"pushToken".equals(k)) { // Don't include this in event
                    Log.d(TAG,"Adding " + k + "," + extensionEnabled + " in the event object");
                    eventJson.put(k, inputParams.get(k));
                }
            }
            // Put all input params in authIObj as well
            for (Map.Entry<String, Object> entry : inputParams.entrySet()) {
                String k = entry.getKey();
                if(!"mode".equals(k) && !"eventName".equals(k) && !"timeStamp".equals(k) && !"data".equals(k) && !"pushToken".equals(k)) { // Don't include this in event
                    Log.d(TAG,"Adding " + k + "," + extensionEnabled + " in the outside object directly");
                    authenticatorExtensions.put(k, Utils.getParam(inputParams, k));
                }
            }

            authenticatorExtensions.put("event", eventJson);

        } else if (key.equalsIgnoreCase("wfid") && extensionEnabled) {
            Log.d(TAG, "In generate authenticator extensions output for wfid");
            String wfId = Utils.getParam(inputParams, "wfid");
            authenticatorExtensions.put("wfid", wfId);

        } else if (key.equalsIgnoreCase("uvm") && extensionEnabled) {
            Log.d(TAG, "In generate authenticator extensions output for uvm");
            // The uvm output is the fixed string 2.
            authenticatorExtensions.put("uvm", "2");

        } else if (key.equalsIgnoreCase("app") && extensionEnabled) {
            Log.d(TAG, "In generate authenticator extensions output for app");
            // The app output holds the caller's appID param with a fixed version and build, not
            // this class's appID field.
            String appID = Utils.getParam(inputParams, "appID");
            Map<String, String> appJson = new HashMap<>();
            appJson.put("version", "1.0");
            appJson.put("build", "1");
            appJson.put("appID", appID);
            authenticatorExtensions.put("app", appJson);

        } else if (key.equalsIgnoreCase("pushToken") && extensionEnabled) {
            Log.d(TAG, "In generate authenticator extensions output for pushToken");
            authenticatorExtensions.put("pushToken", "\"" + Utils.getParam(inputParams, "pushToken") + "\"");

        } else if (key.equalsIgnoreCase("loc") && extensionEnabled) {

            Log.d(TAG, "In generate authenticator extensions output for loc");
            // An empty loc placeholder is stored first so the key exists even if no fix ever
            // arrives. putDefaultValuesForSomeExtensions later replaces it with real or default
            // coordinates.
            if(authenticatorExtensions != null) authenticatorExtensions.put("loc", "");

            // Permission checks, location requests and the continuation all run on the UI thread.
            // Location updates are delivered to the listener on that thread's looper.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flow goes through the permission request only when neither fine nor
                    // coarse location permission is held. In that case it resumes from
                    // checkLocationPermission or onRequestPermissionsResult instead of continuing
                    // here.
                    if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED &&
                            context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG,"Location permission not yet granted so checking location permission");
                        checkLocationPermission();
                    } else {
                        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        // The last known GPS fix is preferred, then the network fix. With neither,
                        // the entry keeps its placeholder until an update arrives or defaults are
                        // applied.
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location == null)
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location != null) {
                            populateLocationInExtension(location);
                        }
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);

                        // The ceremony continues at once without waiting for a new fix. Any update
                        // that arrives before encoding still overwrites the loc entry.
                        blockerExtensionsIndex++;
                        proceedWithEnrollment();

                    }
                }
            });

        } else if (key.equalsIgnoreCase("pin") && extensionEnabled) {
            // The pin extension stores the personal_pin text from the PIN screen and then
            // continues. A failure ends the ceremony through the main callback, and the remaining
            // blockers never run.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iCryptoCore.createPersonalPin.showCreatePinScreen(context,new iCryptoCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObj) {
                            String pinStr = jsonObj.optString("personal_pin");

                            if(authenticatorExtensions != null) authenticatorExtensions.put("pin", pinStr);
                            blockerExtensionsIndex++;
                            proceedWithEnrollment();

                        }

                        @Override
                        public void onFailure(iCryptoError error) {
                            Utils.log("Error in creating the personal pin", "CustomFidoAuthenticator");
                            mainCallback.onFailure(error);
                        }
                    });
                }
            });

        } else if (key.equalsIgnoreCase("scans") && extensionEnabled) {
            Log.d(TAG, "In generate authenticator extensions output for scans");

            if(authenticatorExtensions != null) authenticatorExtensions.put("scans", "");
            // Scans chain an ID scan, a selfie and, for one system, a document photo plus a
            // confirmation screen. Each step starts on the UI thread from the previous step's
            // success, and any failure goes straight to the main callback.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iCryptoCore.idScanner.startScan(context, new iCryptoCallback() {
                        @Override
                        public void onSuccess(JSONObject idJsonObject) {

                            Log.d(TAG, "ID Scanner returned json is " + idJsonObject);

                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iCryptoCore.selfieCapture.startScan(iCryptoCore.getSystem(),new iCryptoCallback() {
                                        @Override
                                        public void onSuccess(JSONObject selfieJsonObject) {
                                            Log.d(TAG, "Selfie returned json is " + selfieJsonObject);

                                            if(iCryptoCore.getSystem().equalsIgnoreCase("blt")){//BLT - capturing doc image
                                                context.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        iCryptoCore.photoCapture.startCapture(context,new iCryptoCallback() {
                                                            @Override
                                                            public void onSuccess(JSONObject photoJsonObject) {
                                                                context.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // The first selfie image is added to the ID result
                                                                        // as selfieImage, so the confirmation screen
                                                                        // receives it. The confirmed JSON is then stored in
                                                                        // place of the raw ID result.
                                                                        JSONObject idJSONObj = idJsonObject;
                                                                        JSONArray imagesJsonArray = selfieJsonObject.optJSONArray("images");
                                                                        try {
                                                                            idJSONObj.put("selfieImage",imagesJsonArray.optString(0,""));
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                        iCryptoCore.confirmTrueIDDetails.showConfirmation(context,idJSONObj, new iCryptoCallback() {
                                                                            @Override
                                                                            public void onSuccess(JSONObject jsonObj) {

                                                                                if (authenticatorExtensions != null) {
                                                                                    populateTrueIdInExtensions(jsonObj, selfieJsonObject, photoJsonObject);
                                                                                }
                                                                                blockerExtensionsIndex++;
                                                                                proceedWithEnrollment();
                                                                            }

                                                                            @Override
                                                                            public void onFailure(iCryptoError error) {
                                                                                Utils.log("Error in confirmation details", "CustomFidoAuthenticator");
                                                                                mainCallback.onFailure(error);
                                                                            }
                                                                        });


                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onFailure(iCryptoError error) {
                                                                Utils.log("Error in photo capture", "CustomFidoAuthenticator");
                                                                mainCallback.onFailure(error);
                                                            }
                                                        }
                                                        );
                                                    }
                                                });

                                            }else{//for All System other than BLT
                                                // Other systems skip the photo and confirmation
                                                // steps and store the raw ID scan result.
                                                if (authenticatorExtensions != null) {
                                                    populateTrueIdInExtensions(idJsonObject, selfieJsonObject, null);
                                                }
                                                blockerExtensionsIndex++;
                                                proceedWithEnrollment();
                                            }

                                        }

                                        @Override
                                        public void onFailure(iCryptoError error) {
                                            Utils.log("Error in selfie capture", "CustomFidoAuthenticator");
                                            mainCallback.onFailure(error);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(iCryptoError error) {
                            Utils.log("Invalid IDScanner License", "CustomFidoAuthenticator");
                            mainCallback.onFailure(error);
                        }
                    });
                }
            });
        }

    }

    /**
     * Asks for fine location permission. It returns true only when the permission is already held.
     * Otherwise it returns false, and the loc flow resumes later through the dialog, through the
     * permission result, or, for one system, immediately with zero coordinates.
     */
    public boolean checkLocationPermission(){
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale check is true when the user denied the permission before without
            // choosing not to be asked again. In that case an explanation dialog is shown, and its
            // OK button requests the permission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context,android.Manifest.permission.ACCESS_FINE_LOCATION)){
                Log.d(TAG,"Looks like the permission was earlier denied by the user so showing the alert to enable the location");
                if(!iCryptoCore.getSystem().equalsIgnoreCase("c2g")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.title_location_permission)
                            .setMessage(R.string.text_location_permission)
                            .setCancelable(false)
                            .setPositiveButton("OK", (di,i) -> {
                                ActivityCompat.requestPermissions(context
                                        ,new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}
                                        ,MY_PERMISSIONS_REQUEST_LOCATION);
                            });

                    android.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(context.getColor(R.color.blueberry));
                } else {
                    // For this system location is optional, so zeroed coordinates are stored and
                    // the next step starts without asking.
                    Log.d(TAG,"But for C2G, we are proceeding without the location permission as a mandatory thing");
                    populateLocationInExtension(null);
                    blockerExtensionsIndex++;
                    proceedWithEnrollment();
                }
            } else {
                ActivityCompat.requestPermissions(context,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * The loc flow continues only when this method receives the activity's permission result. Only
     * MY_PERMISSIONS_REQUEST_LOCATION is handled, and an empty grant array matches neither branch.
     */
    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // When permission is granted, the same fetch as in the loc extension runs. Fine
                // permission is checked again before the location manager is used.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"Location permission granted so fetching the location");
                    if (ContextCompat.checkSelfPermission(context,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location == null)
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            populateLocationInExtension(location);
                        }
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
                        blockerExtensionsIndex++;
                        proceedWithEnrollment();
                    }

                }
                // When permission is denied, the ceremony fails with locationPermissionNotGranted,
                // except for one system, which continues with zero coordinates.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission denied
                    Log.d(TAG,"Location permission denied");
                    if(!iCryptoCore.getSystem().equalsIgnoreCase("c2g")) {
                        Log.d(TAG, "So returning an error");
                        mainCallback.onFailure(iCryptoError.locationPermissionNotGranted);
                    } else {
                        Log.d(TAG,"But continuing as the location is not mandatory for c2g");
                        populateLocationInExtension(null);
                        blockerExtensionsIndex++;
                        proceedWithEnrollment();
                    }
                }
            }
        }
    }

    /**
     * Builds the scans output. IDScan holds every ID field as a string, and SelfieScan holds the
     * first two selfie images as image1 and image2. DocumentScan is added only when a photo result
     * is given, holding its fullImageString as image1.
     */
    void populateTrueIdInExtensions(JSONObject idJson, JSONObject selfieJsonObject, JSONObject photoJsonObject) {

        Map<String, Object> idScanJson = new HashMap<>();
        Map<String, Object> selfieScanJson = new HashMap<>();
        Map<String, Object> documentScanJson = new HashMap<>();

        Iterator<String> iter = idJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // optString turns every value, nested objects included, into a string, so IDScan is a
            // flat map of strings that putRequiredObjectInMapBuilder can encode.
            String value = idJson.optString(key, "");
            Utils.log("Dic is " + key + "," + value, "CustomFidoAuthenticator");
            idScanJson.put(key, value);
        }

        JSONArray imagesArray = selfieJsonObject.optJSONArray("images");
        if (imagesArray != null) {
            for (int i = 0; i < imagesArray.length(); i++) {
                if (i == 0) {
                    selfieScanJson.put("image1", imagesArray.optString(i, ""));
                } else if (i == 1) {
                    selfieScanJson.put("image2", imagesArray.optString(i, ""));
                }
            }
        }
        if (photoJsonObject != null) {
            String imageStr = photoJsonObject.optString("fullImageString", "");
            // optString with a default never returns null, so image1 is always set, to an empty
            // string when the photo result has no fullImageString.
            if (imageStr != null) documentScanJson.put("image1", imageStr);
        }

        if (authenticatorExtensions != null) {
            Map<String, Object> scansJson = new HashMap<>();
            scansJson.put("IDScan", idScanJson);
            scansJson.put("SelfieScan", selfieScanJson);
            if (photoJsonObject != null) scansJson.put("DocumentScan", documentScanJson);

            Log.d(TAG, "Scans json is " + scansJson);

            authenticatorExtensions.put("scans", scansJson);
        }
    }

    /**
     * Stores coordinates both in the static locJson and, when a ceremony is collecting extensions,
     * in its loc entry. A null location gives zero latitude, longitude and accuracy. A real fix
     * also stops the listener's updates.
     */
    void populateLocationInExtension(Location location) {
        if(location == null) {
            Map<String, Double> loc = new HashMap<>();
            loc.put("latitude", 0.0);
            loc.put("longitude", 0.0);
            loc.put("accuracy", 0.0);
            locJson = loc;
            if(authenticatorExtensions != null) authenticatorExtensions.put("loc", locJson);
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double accuracy = location.getAccuracy();
            Utils.log("on location available " + latitude + "," + longitude, "CustomFidoAuthenticator");

            Map<String, Double> loc = new HashMap<>();
            loc.put("latitude", latitude);
            loc.put("longitude", longitude);
            loc.put("accuracy", accuracy);
            locJson = loc;
            if(authenticatorExtensions != null) authenticatorExtensions.put("loc", locJson);
            // A real fix arrives only after locationManager has been assigned in the loc or
            // permission path, so the updates can be removed here.
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Copies a map into the CBOR map builder. String, Boolean, Double and Long values are encoded
     * directly, and nested HashMaps become nested maps through recursion. Values of any other
     * type, such as Integer or JSONObject, are skipped without error, so such an input param never
     * reaches authData.
     */
    private void putRequiredObjectInMapBuilder(MapBuilder<?> mapBuilder, Map<String, Object> extension) {
        for (Map.Entry<String, Object> entry : extension.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                mapBuilder.put(key, (String) value);
            } else if (value instanceof Boolean) {
                mapBuilder.put(key, (Boolean) value);
            } else if (value instanceof HashMap) {
                Map<String, Object> extensionDataJson = (Map<String, Object>) value;
                MapBuilder<?> keyMap = mapBuilder.putMap(key);
                putRequiredObjectInMapBuilder(keyMap, extensionDataJson);
                mapBuilder.end();
            } else if (value instanceof Double) {
                mapBuilder.put(key, (Double) value);
            } else if (value instanceof Long) {
                mapBuilder.put(key, (Long) value);
            }
        }
    }

    /**
     * Stops location updates and replaces an empty loc placeholder. It uses locJson, or zero
     * coordinates with accuracy 100 when no location has been gathered since the class was loaded.
     * authenticatorExtensions must be non-null; both callers check this first.
     */
    void putDefaultValuesForSomeExtensions() {
        // The location is taken from here on, so the updates asked for it end.
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        for (Map.Entry<String, Object> entry : authenticatorExtensions.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(key.equalsIgnoreCase("loc") && value instanceof String && ((String)value).equalsIgnoreCase("")) {
                Utils.log("Location has not been yet gathered so putting the default coords", "CustomFidoAuthenticator");
                if(locJson != null) {
                    // Replacing the value of a key that is already present is not a structural
                    // change, so the entrySet iteration continues without a
                    // ConcurrentModificationException.
                    authenticatorExtensions.put("loc", locJson);
                } else {
                    Map<String, Double> loc = new HashMap<>();
                    loc.put("latitude", 0.0);
                    loc.put("longitude", 0.0);
                    loc.put("accuracy", 100.0);
                    authenticatorExtensions.put("loc", loc);
                }
            }
        }
    }

    /**
     * Returns the signature over authData and the clientDataJSON hash as base64, made URL-friendly
     * for one platform value only.
     */
    private String generateSignatureAsString(String clientDataJSON, String keyId, byte[] authData) {
        byte[] data = generateSignatureAsData(clientDataJSON, keyId, authData);
        String base64Str = Utils.getBase64String(data);
        if(platform.equalsIgnoreCase("OX_AUTH")) {
            base64Str = Utils.getUrlFriendlyOfBase64(base64Str);
        }
        Utils.log("In genSignature final base64signature is " + base64Str, "CustomFidoAuthenticator");
        return base64Str;
    }

    /**
     * The clientDataJSON string is decoded back to bytes and hashed with Utils.getHashOf. The
     * payload, authData followed by that hash, is signed with the key stored under keyId. If that
     * returns null, the payload is signed again under the id with one padding character appended.
     * Null is returned when both attempts fail.
     */
    private byte[] generateSignatureAsData(String clientDataJSON, String keyId, byte[] authData) {
        byte[] clientDataJSONByteArray = Utils.base64ToBA(clientDataJSON);
        byte[] hashOfSomething = Utils.getHashOf(clientDataJSONByteArray);

        byte[] somethingToSign = new byte[0];
        somethingToSign = Utils.appendArray(somethingToSign, authData);
        somethingToSign = Utils.appendArray(somethingToSign, hashOfSomething);

        byte[] signature = Utils.signPayload(somethingToSign, keyId);
        if(signature == null) {
            Utils.log("Signature return is null so attempting another try with padding", "CustomFidoAuthenticator");
            signature = Utils.signPayload(somethingToSign, keyId + "=");
        }
        if(signature != null)
            Utils.log("Signature created is " + new String(signature), "CustomFidoAuthenticator");
        return signature;
    }

    /**
     * Runs local authentication in mode 1. Only on success does it write the key record string
     * under the credential id and pass the authentication result on; a failure skips the write.
     */
    private void saveUserObjInStore(String keyId, JSONObject keyJsonObj, iCryptoCallback callback) {
        Utils.log("In save user obj in store", "CustomFidoAuthenticator");


        authenticateUserLocally(1, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                String keyJsonObjStr = keyJsonObj.toString();

                Utils.saveKeyValueStrInUserDefaults(keyId, keyJsonObjStr, context);

                callback.onSuccess(jsonObj);

            }

            @Override
            public void onFailure(iCryptoError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Runs local authentication in mode 2, then reads the record stored under keyId. If that is
     * empty, it reads the record under keyId plus a padding character. The record is added to the
     * result as key.
     */
    private void getUserObjFromStore(String keyId, iCryptoCallback callback) {
        Utils.log("In get user obj in store", "CustomFidoAuthenticator");

        authenticateUserLocally(2, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject jsonObj) {

                try {
                    String keyJsonObjStr = Utils.getValueStrFromUserDefaults(keyId, context);

                    if (keyJsonObjStr == null || keyJsonObjStr.equalsIgnoreCase("")) { // Fall back to the padded key id

                        keyJsonObjStr = Utils.getValueStrFromUserDefaults(keyId + "=", context);
                    }
                    jsonObj.put("key", keyJsonObjStr);
                    callback.onSuccess(jsonObj);
                } catch (JSONException e) {
                    callback.onFailure(iCryptoError.storeReadError);
                }
            }

            @Override
            public void onFailure(iCryptoError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Sets the static callback and mode. It then either posts message 1 so the handler shows the
     * biometric prompt, or, for silent logins and test mode, succeeds at once with the same
     * payload the biometric success path builds. Because callback is static, a second call made
     * before the first prompt ends takes over the first call's result.
     */
    private void authenticateUserLocally(int type, iCryptoCallback callback) {
        Utils.log("Authenticate user locally " + username + "," + type, "CustomFidoAuthenticator");

        //This will pop up the Fingerprint Alert if biometrics available
        //If not it directly invokes the callback for late procedures
        //In case of failure/exceptions, the onFailure method of callback will be invoked

        this.callback = callback;
        this.mode = type;


        if(!(isSilentAuthentiation || Utils.isTestMode())) {

            Utils.log("In authenticate user ----", "CustomFidoAuthenticator");

            Message message = new Message();
            message.what = 1;
            mHandlerThread.sendMessage(message);

        } else {
            Utils.log("Test mode - so bypassing the local authentication", "CustomFidoAuthenticator");
            try {
                JSONObject authResponse;
                if(authenticatorExtensions != null) {
                    authResponse = new JSONObject(authenticatorExtensions);
                } else {
                    authResponse = new JSONObject();
                }
                authResponse.put("status", "success");
                this.callback.onSuccess(authResponse);
            } catch (JSONException e) {
                this.callback.onFailure(iCryptoError.unknownError);
            }
        }
    }


    /**
     * Returns the first locally saved user whose name matches, ignoring case, or null. Entries
     * that are not JSON objects are skipped. A saved user without a name stops the search with a
     * JSONException, and null is returned.
     */
    JSONObject doesUserExist(String storedUser) {
        JSONObject userObj = null;

        try {
            JSONArray allUsers = Utils.getAllUsers(context);
            for (int i = 0; i < allUsers.length(); i++) {
                Object savedUser = allUsers.get(i);
                if (savedUser != null && savedUser instanceof JSONObject) {
                    String userName = ((JSONObject) savedUser).getString("name");
                    if (userName != null && userName.equalsIgnoreCase(storedUser)) {
                        userObj = (JSONObject) savedUser;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Utils.log("Error in doesUserExist method " + e, "CustomFidoAuthenticator");
        }
        return userObj;
    }

    /**
     * Finds the allowed credential whose id equals the stored credId, ignoring case, either
     * directly or with one padding character appended to the allowed id. Example: a stored abc=
     * matches an allowed abc. With no match, or with a malformed entry, the last index is
     * returned.
     */
    int getCorrectCredIdIndex(String credId, JSONArray credIdArray) {
        Utils.log("Getting correct cred id index with cred id is " + credId, "CustomFidoAuthenticator");
        try {
            for (int i = 0; i < credIdArray.length(); i++) {
                JSONObject credIdObj = credIdArray.getJSONObject(i);
                String allowedCredId = credIdObj.getString("id");
                Utils.log("id is " + allowedCredId, "CustomFidoAuthenticator");
                if (credId.equalsIgnoreCase(allowedCredId) || credId.equalsIgnoreCase(allowedCredId + "=")) {
                    Utils.log("Returning the index as " + i, "CustomFidoAuthenticator");
                    return i;
                }

            }
        } catch (JSONException e) {
            Utils.log("JSONException " + e, "CustomFidoAuthenticator");
        }
        Utils.log("Returning the default index", "CustomFidoAuthenticator");
        return credIdArray.length()-1;
    }

    /**
     * Forwards the PIN verification result to the most recently created biometric manager. Other
     * request codes are ignored, as is the call when no manager exists yet.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.log("Start activity for result in custom authenticator " + icryptManager, "CustomFidoAuthenticator");
        if (requestCode == iCryptoBiometricManager.REQUEST_CODE_PIN_VERIFICATION_RESPONSE_WITH_FIDO && icryptManager != null) {
            icryptManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
