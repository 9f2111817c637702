/*
 * Runs FIDO2 registration and login for app users against a relying-party server at hostname, as
 * one shared client tied to the current FragmentActivity. Each online ceremony has three steps. It
 * posts options to the server, hands the returned options to CustomFidoAuthenticator after
 * processInputExtensions rewrites their extensions as base64 CBOR, then posts the authenticator's
 * payload to the result endpoint with client extension results added by
 * createClientExtensionsOutput. When no connection is found, or queued offline events are waiting,
 * login is done by the authenticator alone and queued. A static Timer then replays each queued
 * event through onlineLogin, head first. Every step reports through an iCryptoCallback, and async
 * steps first check context, since cleanup may clear it.
 */
package com.privito.icryptokit.iCryptoCore;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import co.nstant.in.cbor.CborBuilder;
import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.builder.MapBuilder;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.MajorType;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FidoClient {

    final static String TAG = "FidoClient";
    /**
     * Set on the first getInstance and cleared by cleanup; after that, the next getInstance builds
     * a new client and a new authenticator.
     */
    private static FidoClient instance = null;
    /**
     * Static initializers run once, when the class loads, so origin and hostname keep the value
     * iCryptoCore.server had then; a later change to that field does not reach these URLs.
     */
    static String origin = iCryptoCore.server;
    final static String platform = "OX_AUTH";
    /**
     * Each request URL is hostname plus one of the endpoint paths below; for example, the login
     * options request goes to hostname followed by "/assertion/options".
     */
    static String hostname = "https://" + origin + "/oxauth/restv1/fido2";
    /**
     * Built once, with origin, platform and the first activity passed in. It produces the
     * attestation and assertion payloads and receives permission results through
     * onRequestPermissionsResult.
     */
    private CustomFidoAuthenticator customAuthenticator;
    /**
     * The activity last passed to getInstance. cleanup may set it to null while requests are still
     * running, so each async callback checks it and reports unknownError if it is gone.
     */
    private FragmentActivity context;
    /**
     * Replaced by processInputExtensions at the start of each ceremony, then filled by
     * createClientExtensionsOutput with the authenticator's extension results. The success
     * handlers read loc, scans and pin from the ceremony's copy of this map.
     */
    Map<String, Object> clientExtensions;
    /**
     * Shared by all instances. Each schedule cancels the timer before it, so at most one replay of
     * the offline queue is pending at a time.
     */
    static Timer timer;

    //Endpoints
    final String preregister = "/attestation/options";
    final String register = "/attestation/result";
    final String preauthenticate = "/assertion/options";
    final String authenticate = "/assertion/result";
    final String deregister = "/deregistration";
    /**
     * Static and rebuilt on every getInstance. show and hide always act on the HUD of the latest
     * activity.
     */
    static KProgressHUD hud;

    /**
     * Only getInstance creates instances, so all callers share one client.
     */
    private FidoClient() {
        // Exists only to defeat instantiation.
    }

    /**
     * get singleton instance
     *
     * @return the shared client bound to the given activity
     */
    static FidoClient getInstance(FragmentActivity context) {
        // The progress HUD is static and rebuilt for each activity passed in, while the client
        // itself is kept. Only the first creation builds the authenticator and starts replaying
        // queued offline events after 2 seconds. A HUD still showing is dismissed first, as the
        // hide of its request would reach only the new one.
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setLabel("Please wait")
                .setDimAmount(0.3f)
                .setMaxProgress(100);
        Log.d(TAG, " Fido get instance" + origin + "," + hostname);
        // An existing client only switches to the new activity. Its authenticator keeps the
        // activity it was first built with.
        if (instance != null) {
            instance.context = context;
        } else {
            instance = new FidoClient();
            instance.context = context;
            instance.customAuthenticator = new CustomFidoAuthenticator(origin, platform, context);
            // The replay is scheduled only when the offline queue already holds events. Otherwise
            // nothing happens until offlineLogin queues one.
            instance.startOfflineEventsExecution(2_000);
        }
        return instance;
    }

    void cleanup() {
        Utils.log("on cleanup called " + this.context, TAG);
        try {
            if (this.context != null) {
                FragmentManager fm = this.context.getSupportFragmentManager();
                if (fm != null) {
                    Fragment f = fm.findFragmentByTag("FingerprintHelperFragment");
                    if (f != null) {
                        // commitAllowingStateLoss lets the removal go through even after the
                        // activity has saved its state, where a plain commit would throw.
                        fm.beginTransaction().remove(f).commitAllowingStateLoss();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while removing the fragment is only logged, and cleanup goes on.
            Utils.log("Error in on Backpressed called " + e, TAG);
        }
        // The activity is kept while offline events remain, because the replay timer reads context
        // to run them.
        if (Utils.getAllOfflineQueueEvents(this.context).size() <= 0) {
            this.context = null;
        }
        // The static instance is cleared through this reference, so the next getInstance builds a
        // fresh client. Callbacks already in flight still hold this object and its context.
        FidoClient.this.instance = null;
    }

    /**
     * Returns true after calling callback.onFailure when status is present, non-empty and not "ok"
     * in any letter case; a missing or empty status counts as success. Example:
     * {"status":"failed","errorMessage":"User already exists"} gives userAlreadyRegistered,
     * because the lower-cased message contains "already exist". Any other message gives
     * unknownError, and so does no message, which is read as "Server Error". Callers return at
     * once on true, so the callback fires only once.
     */
    boolean checkServerRespStatus(JSONObject response, iCryptoCallback callback) {
        Log.d(TAG, "Checking server response status");
        if (response.optString("status","").equalsIgnoreCase("")==false && response.optString("status","").equalsIgnoreCase("ok")==false){
            Log.d(TAG, "Status not ok so bailing out");
            String errorString = response.optString("errorMessage","Server Error");
            Log.d(TAG, "Server message returned is " + errorString);
            if(errorString.toLowerCase().contains("already exist")){
                callback.onFailure(iCryptoError.userAlreadyRegistered);
            }else{
                callback.onFailure(iCryptoError.unknownError);
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Register a user with the relying party application
     *
     * @param username
     * @param params
     * @param showProgressAnimation
     * @param callback
     */
    void register(String username, Map params, boolean showProgressAnimation, iCryptoCallback callback) {
        // For mtn and vodacom, registration goes ahead even if a local entry with this name
        // exists.
        if (iCryptoCore.getSystem().equalsIgnoreCase("mtn") || iCryptoCore.getSystem().equalsIgnoreCase("vodacom")) {
            Log.d(TAG, "MTN / Vodacom: Not checking does user exist locally");
        } else {
            // For other systems, a name already in local storage fails with userAlreadyRegistered
            // before any request is made.
            if (doesUserExist(username) != null) {
                callback.onFailure(iCryptoError.userAlreadyRegistered);
                return;
            }
        }
        Map options = new HashMap<>();
        options.put("username", username);
        options.put("displayName", username);
        options.put("attestation", "none");
        // Entries in params overwrite the defaults by key. For example, params
        // {"attestation":"direct"} replaces "none", and extra keys are sent along in the request
        // body.
        if (params != null && params.size() > 0) {
            for (Object i : params.entrySet()) {
                Map.Entry<String, Object> pair = (Map.Entry) i;
                options.put(pair.getKey(), pair.getValue());
            }
        }
        String url = hostname + preregister;
        JSONObject body = new JSONObject(options);
        Utils.log("Hitting request register call with" + options.toString() + "at " + url, TAG);
        //Step1: Pre-register the fido client and get fido server response
        showLoadingProgress(showProgressAnimation);
        HttpNetworking.post(url, body, context.getApplicationContext(), new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The activity may have been cleared by cleanup while the request ran; in that
                // case the ceremony stops here with unknownError.
                if (FidoClient.this.context == null) {
                    Log.d(TAG, "context no longer exist so returning an error");
                    callback.onFailure(iCryptoError.unknownError);
                    return;
                }
                // The HUD is hidden before the status check, so a server-side error also closes
                // it.
                hideLoadingProgress(showProgressAnimation);
                Utils.log("Pre-register response is " + response.toString(), TAG);
                if(checkServerRespStatus(response, callback)){
                    return;
                }
                //Get input extensions
                JSONObject inputExtensions = processInputExtensions(response, params);
                Map<String, Object> ceremonyExtensions = clientExtensions;
                Utils.log("Response JSON with extensions is - " + inputExtensions, TAG);
                //Step2: Now get the attestation payload from FIDO-Authenticator ecosystem
                customAuthenticator.getCustomAuthenticatorRegistrationResponse(inputExtensions, params, new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject registrationResponse) {
                        if (FidoClient.this.context == null) {
                            Log.d(TAG, "context no longer exist so returning an error");
                            callback.onFailure(iCryptoError.unknownError);
                            return;
                        }
                        String url = hostname + register;
                        Utils.log("Hitting register call with - " + registrationResponse.toString() + ", at url " + url, TAG);
                        // "CREATE" makes createClientExtensionsOutput read attestationObject and
                        // merge the decoded extension results into ceremonyExtensions.
                        JSONObject jsonObject = createClientExtensionsOutput(registrationResponse, "CREATE", ceremonyExtensions);
                        // Step3: Submit the authenticator payload to relying party
                        showLoadingProgress(showProgressAnimation);
                        HttpNetworking.post(url, jsonObject, FidoClient.this.context.getApplicationContext(), new iCryptoCallback() {
                            @Override
                            public void onSuccess(JSONObject registerResponse) {
                                if (FidoClient.this.context == null) {
                                    Log.d(TAG, "context no longer exist so returning an error");
                                    callback.onFailure(iCryptoError.unknownError);
                                    return;
                                }
                                Utils.log("register response is " + registerResponse.toString(), TAG);
                                hideLoadingProgress(showProgressAnimation);
                                if(checkServerRespStatus(registerResponse, callback)){
                                    // A rejected result removes the user's local entry through
                                    // deregisterUserLocally. The step 2 and step 3 failures below
                                    // do the same; a failed step 1 does not.
                                    Utils.deregisterUserLocally(username, context);
                                    return;
                                }
                                // iot and pps callers get {"user": username, "location": loc}
                                // instead of the server's reply. loc is the "loc" value the
                                // authenticator returned among its extension results.
                                if (iCryptoCore.getSystem().equalsIgnoreCase("iot") || iCryptoCore.getSystem().equalsIgnoreCase("pps")) {
                                    Object loc = ceremonyExtensions.get("loc");
                                    // Without a loc result, the location falls back to a JSON
                                    // object with latitude, longitude and accuracy all 0.0.
                                    if (loc == null) {
                                        loc = new HashMap<>();
                                        ((HashMap<String, Object>) loc).put("latitude", 0.0D);
                                        ((HashMap<String, Object>) loc).put("longitude", 0.0D);
                                        ((HashMap<String, Object>) loc).put("accuracy", 0.0D);
                                        loc = new JSONObject((Map) loc);
                                    }
                                    JSONObject keyValueObj = new JSONObject();
                                    try {
                                        keyValueObj.put("user", username);
                                        keyValueObj.put("location", loc);
                                    } catch (JSONException e) {
                                        Utils.log("JSON Exception while returning the register success json", TAG);
                                    }
                                    callback.onSuccess(keyValueObj);
                                } else {
                                    // Other systems get the server's result response unchanged.
                                    callback.onSuccess(registerResponse);
                                }
                                Utils.log("Register: Call success. Response is " + registerResponse, TAG);
                            }

                            @Override
                            public void onFailure(iCryptoError error) {
                                // The HUD shown for step 3 is closed before the failure is
                                // reported.
                                hideLoadingProgress(showProgressAnimation);
                                Utils.log("Register: Call failed with " + error.getDescription(), TAG);
                                Utils.deregisterUserLocally(username, context);
                                callback.onFailure(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        // No HUD is open at this point, since it was hidden once the step 1
                        // response arrived.
                        Utils.log("Error in authenticator generate response " + error.getDescription(), TAG);
                        Utils.deregisterUserLocally(username, context);
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(iCryptoError error) {
                hideLoadingProgress(showProgressAnimation);
                Utils.log("Error in pre-register call " + error.getDescription(), TAG);
                callback.onFailure(error);
            }
        });
    }

    /**
     * Removes one user from local storage only; unlike reset, this path sends nothing to the
     * server.
     */
    void deregister(String username, boolean showProgressAnimation, iCryptoCallback callback) {
        Utils.log("Deregister user " + username, TAG);
        JSONObject jsonObject = doesUserExist(username);
        if (jsonObject == null) {
            callback.onFailure(iCryptoError.userNotFoundLocally);
            return;
        }
        String credId = null;
        try {
            // An entry without credId throws here, which leaves credId null and ends in
            // userNotFoundLocally.
            credId = jsonObject.getString("credId");
        } catch (JSONException e) {
        }
        if (credId == null) {
            callback.onFailure(iCryptoError.userNotFoundLocally);
            return;
        }
        // The list is read before the local delete, so processAndReturnDeletedIds can still find
        // the removed user's name in it.
        JSONArray jsonArray = Utils.getAllUsers(context);
        boolean success = Utils.deregisterUserLocally(username, context);
        JSONArray credIds = new JSONArray();
        credIds.put(credId);
        // If the local delete fails, the result is storeWriteError; otherwise it is {"users":
        // [username]}.
        processAndReturnDeletedIds(credIds, success, jsonArray, callback);
    }

    void login(String username, Map params, boolean showProgressAnimation, boolean isSilentAuthentication, iCryptoCallback callback) {
        Log.d(TAG, "In doing login1");
        // Login from this overload allows offline authentication and is not for getting tokens.
        login(username, params, showProgressAnimation, true, false, isSilentAuthentication, callback);
    }

    void login(String username, Map params, boolean showProgressAnimation, boolean allowOfflineAuthentication, boolean isForGetTokens, boolean isSilentAuthentication, iCryptoCallback callback) {
        try {
            Log.d(TAG, "In doing login2");
            // For mtn and vodacom, login goes ahead without a local entry. offlineLogin still
            // needs one and reports unknownError without it.
            if (iCryptoCore.getSystem().equalsIgnoreCase("mtn") || iCryptoCore.getSystem().equalsIgnoreCase("vodacom")) {
                Log.d(TAG, "MTN / Vodacom: Not checking does user exist locally");
            } else {
                if (doesUserExist(username) == null) {
                    callback.onFailure(iCryptoError.userNotFoundLocally);
                    return;
                }
            }
            Log.d(TAG, "  " + context);
            List offilineEvents = Utils.getAllOfflineQueueEvents(context);
            // A non-empty queue sends this login offline as well, so it joins the queue behind the
            // earlier events instead of reaching the server before them.
            if (offilineEvents != null && offilineEvents.size() > 0) {
                Log.d(TAG, "Connection might be available but there are some offline events first to be pushed so doing offline for now");
                offlineLogin(username, params, showProgressAnimation, allowOfflineAuthentication, isForGetTokens, isSilentAuthentication, callback);
            } else {
                // The connection check decides between onlineLogin and offlineLogin. Both branches
                // first make sure the activity still exists.
                Utils.isConnectionAvailable(context, new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.d(TAG, "Connection available yes so doing online login");
                        if (FidoClient.this.context == null) {
                            Log.d(TAG, "context no longer exist so returning an error");
                            callback.onFailure(iCryptoError.unknownError);
                            return;
                        }
                        onlineLogin(username, params, showProgressAnimation, allowOfflineAuthentication, isForGetTokens, isSilentAuthentication, callback);
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        Log.d(TAG, "Connection not available " + " so doing offline login");
                        if (FidoClient.this.context == null) {
                            Log.d(TAG, "context no longer exist so returning an error");
                            callback.onFailure(iCryptoError.unknownError);
                            return;
                        }
                        offlineLogin(username, params, showProgressAnimation, allowOfflineAuthentication, isForGetTokens, isSilentAuthentication, callback);
                    }
                });
            }

        }catch(NullPointerException nullPointerException) {
            Log.d(TAG, "Null Exception in login2");
            callback.onFailure(iCryptoError.unknownError);
            return;
        }

    }

    void offlineLogin(String username, Map params, boolean showProgressAnimation, boolean allowOfflineAuthentication, boolean isForGetTokens, boolean isSilentAuthentication, iCryptoCallback callback) {
        try {
            // If the user is not found, jsonObject is null and the getString below throws a
            // NullPointerException; the outer catch turns it into unknownError.
            JSONObject jsonObject = doesUserExist(username);
            Log.d(TAG, "Doing offline login");
            String credId = null;
            try {
                credId = jsonObject.getString("credId");
            } catch (JSONException e) {
            }
            if (credId == null) {
                callback.onFailure(iCryptoError.userNotFoundLocally);
                return;
            }
            Utils.log("No internet available so authenticating user locally", TAG);
            try {
                // Builds the request options locally in the server's reply format: an empty
                // challenge, this user's credId as the only allowed credential, required user
                // verification, a loc extension, and status ok.
                String publicKeyCredentialRequestOptions = "{" +
                        "\"challenge\":\"\",\"user\":{\"name\":\"" + username + "\"},\"allowCredentials\":[{\"type\":\"public-key\",\"transports\":[\"usb\",\"ble\",\"nfc\"],\"id\":\"" + credId + "\"}],\"userVerification\":\"required\",\"extensions\":{\"loc\":true}," +
                        "\"status\":\"ok\",\"errorMessage\":\"\"}";
                JSONObject response = new JSONObject(publicKeyCredentialRequestOptions);
                // processInputExtensions turns {"loc":true} into base64 CBOR here, because no key
                // counts as a client extension.
                JSONObject inputExtensions = processInputExtensions(response, params);
                Utils.log("Response JSON with extensions is - " + inputExtensions, TAG);
                customAuthenticator.getCustomAuthenticatorLoginResponse(inputExtensions, isSilentAuthentication,params, new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject offlineLoginResponse) {
                        if (FidoClient.this.context == null) {
                            Log.d(TAG, "context no longer exist so returning an error");
                            callback.onFailure(iCryptoError.unknownError);
                            return;
                        }
                        try {
                            // The caller gets {"user": username, "location": the "loc" object of
                            // the authenticator response}.
                            JSONObject json = new JSONObject();
                            json.put("user", username);
                            json.put("location", Utils.getJsonObj("loc", offlineLoginResponse));
                            long timeStamp = System.currentTimeMillis();
                            Log.d(TAG, "Queueing offline event " + timeStamp);
                            // params must be mutable, or null for a new map. It becomes the queued
                            // event and is later replayed as the params of onlineLogin, with
                            // userId taken out.
                            Map event = params != null ? params : new HashMap();
                            event.put("userId", username);
                            event.put("timeStamp", timeStamp);
                            event.put("mode", "offline");
                            Utils.queueOfflineEvent(context, event);
                            // Each new offline login pushes the pending replay back to 2 seconds
                            // from now.
                            startOfflineEventsExecution(2_000);
                            callback.onSuccess(json);
                        } catch (JSONException e) {
                            Utils.log("Exception in processing result of local authenticating user " + e, TAG);
                            callback.onSuccess(offlineLoginResponse);
                        }
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        callback.onFailure(error);
                    }
                });

            } catch (JSONException e) {
                // If the assembled options text does not parse as JSON, the login fails with
                // unknownError.
                callback.onFailure(iCryptoError.unknownError);
            }
        }catch(NullPointerException nullPointerException) {
            Log.d(TAG, "Null Exception in online login");
            callback.onFailure(iCryptoError.unknownError);
            return;
        }
    }

    void onlineLogin(String username, Map params, boolean showProgressAnimation, boolean allowOfflineAuthentication, boolean isForGetTokens, boolean isSilentAuthentication, iCryptoCallback callback) {
        try{
            Log.d(TAG, "Doing online login");
            // The same merge as in register: username and displayName first, then params entries
            // overwrite or add keys. No attestation key is set here.
            Map options = new HashMap<>();
            options.put("username", username);
            options.put("displayName", username);
            if (params != null && params.size() > 0) {
                for (Object i : params.entrySet()) {
                    Map.Entry<String, Object> pair = (Map.Entry) i;
                    options.put(pair.getKey(), pair.getValue());
                }
            }
            String url = hostname + preauthenticate; // "/assertion/options"
            JSONObject body = new JSONObject(options);
            Utils.log("Hitting request login call with" + options.toString() + "at " + url, TAG);
            showLoadingProgress(showProgressAnimation);
            //Step1: Pre-login the fido client and get fido server response
            HttpNetworking.post(url, body, context.getApplicationContext(), new iCryptoCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Utils.log("Pre-login response is " + response.toString(), TAG);
                    if (FidoClient.this.context == null) {
                        Log.d(TAG, "context no longer exist so returning an error");
                        callback.onFailure(iCryptoError.unknownError);
                        return;
                    }
                    hideLoadingProgress(showProgressAnimation);
                    if(checkServerRespStatus(response, callback)){
                        return;
                    }
                    //Now add identifier extensions manually on the client
                    if (params != null) {
                        Log.d(TAG, "Event name detected is 11 " + params.get("eventName"));
                    }
                    // Each branch below replaces the server's extensions with the fixed set shown.
                    // c2g and blt do so only for their enrollment event names, iot and pps do so
                    // always, and any other case keeps what the server sent.
                    if (iCryptoCore.getSystem().equalsIgnoreCase("c2g") && params != null && params.get("eventName") != null && ((String) params.get("eventName")).equalsIgnoreCase("nih-enrollment")) {
                        Log.d(TAG, "Event name detected is 22 " + params.get("eventName"));
                        try {
                            Map ext = new HashMap();
                            ext.put("loc", true);
                            ext.put("getDeviceInfo", true);
                            ext.put("scans", true);
                            ext.put("event", true);
                            ext.put("dev", true);
                            ext.put("pushToken", true);
                            response.put("extensions", new JSONObject(ext));
                        } catch (JSONException jsonException) {
                            Utils.log("Error injecting test extensions in the response json", TAG);
                        }
                    } else if (iCryptoCore.getSystem().equalsIgnoreCase("iot")) {
                        Log.d(TAG, "Event name detected is 33 " + Utils.getParam(params, "eventName"));
                        // This default changes the caller's params map itself, and that map is
                        // passed on to the authenticator.
                        if (params != null && (params.get("eventName") == null || params.get("eventName").equals(""))) {
                            // For iot, a missing or empty eventName defaults to "nih-enrollment".
                            // params is also passed to the authenticator, which sees this value.
                            // Without params there is no map to hold it, and the event goes unnamed.
                            params.put("eventName", "nih-enrollment");
                        }
                        try {
                            Map ext = new HashMap();
                            ext.put("loc", true);
                            ext.put("getDeviceInfo", true);
                            ext.put("event", true);
                            ext.put("dev", true);
                            response.put("extensions", new JSONObject(ext));
                        } catch (JSONException jsonException) {
                            Utils.log("Error injecting test extensions in the response json", TAG);
                        }
                    } else if (iCryptoCore.getSystem().equalsIgnoreCase("pps")) {
                        Log.d(TAG, "Event name detected is 33 " + Utils.getParam(params, "eventName"));
                        try {
                            Map ext = new HashMap();
                            ext.put("loc", true);
                            ext.put("getDeviceInfo", true);
                            ext.put("event", true);
                            ext.put("dev", true);
                            response.put("extensions", new JSONObject(ext));
                        } catch (JSONException jsonException) {
                            Utils.log("Error injecting test extensions in the response json", TAG);
                        }
                    }else if (iCryptoCore.getSystem().equalsIgnoreCase("blt") && params != null && params.get("eventName") != null && ((String) params.get("eventName")).equalsIgnoreCase("enrollment")) {
                        Log.d(TAG, "Event name detected is 22 " + params.get("eventName"));
                        try {
                            Map ext = new HashMap();
                            ext.put("loc", true);
                            ext.put("getDeviceInfo", true);
                            ext.put("scans", true);
                            ext.put("event", true);
                            ext.put("dev", true);
                            ext.put("pushToken", true);
                            ext.put("pin", true);
                            response.put("extensions", new JSONObject(ext));
                        } catch (JSONException jsonException) {
                            Utils.log("Error injecting test extensions in the response json", TAG);
                        }
                    }
                    Log.d(TAG, "Extensions json from server in prelogin is " + response.optJSONObject("extensions"));
                    // For iot, the four-entry map
                    // {"loc":true,"getDeviceInfo":true,"event":true,"dev":true} becomes a
                    // four-entry CBOR map, stored as a base64 string under "extensions".
                    JSONObject inputExtensions = processInputExtensions(response, params);
                    Map<String, Object> ceremonyExtensions = clientExtensions;
                    Utils.log("Response JSON with extensions is - " + inputExtensions, TAG);
                    //Step2: Now get the authenticator payload from FIDO-Authenticator ecosystem
                    customAuthenticator.getCustomAuthenticatorLoginResponse(inputExtensions, isSilentAuthentication,params, new iCryptoCallback() {
                        @Override
                        public void onSuccess(JSONObject loginResponse) {
                            Utils.log("Hitting Login call with - " + loginResponse.toString() + ", at url " + url, TAG);
                            if (FidoClient.this.context == null) {
                                Log.d(TAG, "context no longer exist so returning an error");
                                callback.onFailure(iCryptoError.unknownError);
                                return;
                            }
                            String url = hostname + authenticate;// "/assertion/result"
                            // "GET" makes createClientExtensionsOutput read authenticatorData and
                            // merge the decoded results into ceremonyExtensions.
                            JSONObject jsonObject = createClientExtensionsOutput(loginResponse, "GET", ceremonyExtensions);
                            //Step3: Submit the authenticator payload to relying party
                            showLoadingProgress(showProgressAnimation);
                            HttpNetworking.post(url, jsonObject, context.getApplicationContext(), new iCryptoCallback() {
                                @Override
                                public void onSuccess(JSONObject loginResponseFinal) {
                                    Utils.log("Login: Call success. Response is " + loginResponseFinal, TAG);
                                    if (FidoClient.this.context == null) {
                                        Log.d(TAG, "context no longer exist so returning an error");
                                        callback.onFailure(iCryptoError.unknownError);
                                        return;
                                    }
                                    hideLoadingProgress(showProgressAnimation);
                                    if(checkServerRespStatus(loginResponseFinal, callback)){
                                        return;
                                    }
                                    // As in register, iot and pps callers get only the user and
                                    // location, with a zero location when the authenticator
                                    // returned no loc.
                                    if (iCryptoCore.getSystem().equalsIgnoreCase("iot") || iCryptoCore.getSystem().equalsIgnoreCase("pps")) {
                                        Object loc = ceremonyExtensions.get("loc");
                                        if (loc == null) {
                                            loc = new HashMap<>();
                                            ((HashMap<String, Object>) loc).put("latitude", 0.0D);
                                            ((HashMap<String, Object>) loc).put("longitude", 0.0D);
                                            ((HashMap<String, Object>) loc).put("accuracy", 0.0D);
                                            loc = new JSONObject((Map) loc);
                                        }
                                        JSONObject keyValueObj = new JSONObject();
                                        try {
                                            keyValueObj.put("user", username);
                                            keyValueObj.put("location", loc);
                                        } catch (JSONException e) {
                                            Utils.log("JSON Exception while returning the register success json", TAG);
                                        }
                                        callback.onSuccess(keyValueObj);
                                    } else {
                                        // Return the scans and pin along with the response
                                        try {
                                            // scans is read as a JSONObject, and only its
                                            // SelfieScan value is returned. pin is added, as an
                                            // Integer, only when scans is present.
                                            Object scans = ceremonyExtensions.get("scans");
                                            if (scans != null) {
                                                JSONObject s = (JSONObject) ceremonyExtensions.get("scans");
                                                if (s != null) {
                                                    loginResponseFinal.put("scans", s.get("SelfieScan"));
                                                }
                                                Integer pin = (Integer) ceremonyExtensions.get("pin");
                                                if (pin != null) {
                                                    loginResponseFinal.put("pin", pin);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Log.d(TAG, "Thrown json exception while fetching the scans " + e);
                                        }
                                        callback.onSuccess(loginResponseFinal);
                                    }
                                }

                                @Override
                                public void onFailure(iCryptoError error) {
                                    // The step 3 HUD is closed before reporting. A step 2 failure
                                    // has no HUD open, since it was hidden after step 1.
                                    hideLoadingProgress(showProgressAnimation);
                                    Utils.log("Login: Call failed with " + error.getDescription(), TAG);
                                    callback.onFailure(error);
                                }
                            });
                        }

                        @Override
                        public void onFailure(iCryptoError error) {
                            Utils.log("Error in authenticator generate response " + error.getDescription(), TAG);
                            callback.onFailure(error);
                        }
                    });
                }

                @Override
                public void onFailure(iCryptoError error) {
                    hideLoadingProgress(showProgressAnimation);
                    Utils.log("Error in pre-login call " + error.getDescription(), TAG);
                    callback.onFailure(error);
                }
            });
        }catch(NullPointerException nullPointerException) {
            Log.d(TAG, "Null Exception in online login");
            callback.onFailure(iCryptoError.unknownError);
            return;
        }
    }

    /**
     * Returns {"users": [names]} in stored order. An entry without credId or name makes getString
     * throw, and then the whole call fails with unknownError.
     */
    void listUsers(iCryptoCallback callback) {
        JSONArray jsonArray = Utils.getAllUsers(context);
        JSONArray userNames = new JSONArray();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                if (jsonObject == null || jsonObject.getString("credId") == null) {
                    continue;
                }
                userNames.put(jsonObject.getString("name"));
            }
        } catch (JSONException e) {
            callback.onFailure(iCryptoError.unknownError);
            return;
        }
        JSONObject success = new JSONObject();
        try {
            success.put("users", userNames);
        } catch (JSONException e) {
            Utils.log("Error building user names array " + e, TAG);
            callback.onFailure(iCryptoError.unknownError);
            return;
        }
        callback.onSuccess(success);
    }

    void reset(boolean showProgressAnimation, iCryptoCallback callback) {
        // The list is read before everything is deleted, so the names can still be reported
        // afterwards.
        JSONArray jsonArray = Utils.getAllUsers(context);
        JSONArray credIds = new JSONArray();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                if (jsonObject == null || jsonObject.getString("credId") == null) {
                    continue;
                }
                credIds.put(jsonObject.getString("credId"));
            }
        } catch (JSONException e) {
        }
        // Local deletion comes before any server call and does not depend on its result.
        Utils.deregisterAllUsersLocally(context);
        // Try to deregister all users on the server
        Utils.isNetworkEnabledAndAvailable(context, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                String url = hostname + deregister;//"/deregistration"
                Utils.log("Hitting deregister call with" + credIds.toString() + "at " + url, TAG);
                if (FidoClient.this.context == null) {
                    Log.d(TAG, "context no longer exist so returning an error");
                    callback.onFailure(iCryptoError.unknownError);
                    return;
                }
                showLoadingProgress(showProgressAnimation);
                // The DELETE body is the JSON array of credIds gathered above.
                HttpNetworking.delete(url, credIds, FidoClient.this.context.getApplicationContext(), new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject deregisterResponse) {
                        Utils.log("DeRegister: Call success. Response is " + deregisterResponse, TAG);
                        if (FidoClient.this.context == null) {
                            Log.d(TAG, "context no longer exist so returning an error");
                            callback.onFailure(iCryptoError.unknownError);
                            return;
                        }
                        hideLoadingProgress(showProgressAnimation);
                        // Success and failure of the server call give the same result: the names
                        // whose credId was gathered, taken from the list read before deletion.
                        processAndReturnDeletedIds(credIds, true, jsonArray, callback);
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        hideLoadingProgress(showProgressAnimation);
                        processAndReturnDeletedIds(credIds, true, jsonArray, callback);
                    }
                });
            }

            @Override
            public void onFailure(iCryptoError error) {
                processAndReturnDeletedIds(credIds, true, jsonArray, callback);
            }
        });
    }

    /**
     * success false gives storeWriteError. Otherwise the result is {"users": [...]}, holding the
     * names in fullList whose credId appears in credIds. Example: credIds ["c1"] and fullList
     * [{"name":"ann","credId":"c1"},{"name":"bob","credId":"c2"}] give {"users":["ann"]}.
     */
    void processAndReturnDeletedIds(JSONArray credIds, boolean success, JSONArray fullList, iCryptoCallback callback) {
        Utils.log("In process and return deleted ids " + credIds + "," + success, TAG);
        if (!success) {
            callback.onFailure(iCryptoError.storeWriteError);
            return;
        } else {
            JSONArray resultArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                for (int i = 0; i < fullList.length(); i++) {
                    JSONObject innerObject = (JSONObject) fullList.get(i);
                    Utils.log("inside loop " + innerObject.getString("credId") + "," + credIds.toString(), TAG);
                    // The test checks whether the credId text occurs anywhere within the JSON text
                    // of credIds, rather than comparing it with each element.
                    if (innerObject == null || innerObject.getString("credId") == null || credIds.toString().contains(innerObject.getString("credId")) == false) {
                        continue;
                    }
                    Utils.log("Inside if condition", TAG);
                    resultArray.put(innerObject.getString("name"));
                }
                jsonObject.put("users", resultArray);
            } catch (JSONException e) {
                Utils.log("Error building user names array " + e, TAG);
            }
            callback.onSuccess(jsonObject);
        }
    }

    /**
     * Rewrites the "extensions" object of response in place, either as base64 of a CBOR map or as
     * "" when nothing remains. It also starts a new clientExtensions map for the ceremony that
     * follows. Without an "extensions" key, only that happens.
     */
    JSONObject processInputExtensions(JSONObject response, Map extensions) {
        try {
            // Each ceremony takes this map as its own right after this call and hands it to
            // createClientExtensionsOutput and its success path, so a ceremony started later (such
            // as an offline replay) does not change it.
            clientExtensions = new HashMap<String, Object>();
            //1. Check what all extensions are client and what all are for server
            JSONObject originalExtensions = Utils.getJsonObj("extensions", response);
            // When response has no "extensions" object, the response is left unchanged.
            if (originalExtensions != null) {
                Iterator it = originalExtensions.keys();
                //2. Remove these identifier extensions from the server extensions map
                List<String> extensionsToBeRemoved = new ArrayList<String>();
                while (it.hasNext()) {
                    String k = (String) it.next();
                    // isClientExtension returns false for every key, so nothing is removed and
                    // every server extension stays.
                    if (isClientExtension(k, extensions) == true) {
                        extensionsToBeRemoved.add(k);
                    }
                }
                for (String key : extensionsToBeRemoved) {
                    originalExtensions.remove(key);
                }
                if (originalExtensions.length() > 0) {
                    //3. Generate a cbor for the remaining extensions
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    CborBuilder builder = new CborBuilder();
                    MapBuilder<CborBuilder> mapBuilder = builder.addMap();
                    Iterator itNew = originalExtensions.keys();
                    while (itNew.hasNext()) {
                        String key = (String) itNew.next();
                        // Only String and Boolean values go into the CBOR map; numbers, arrays and
                        // nested objects are dropped. Example: {"loc":true,"pushToken":true}
                        // becomes a two-entry CBOR map.
                        if (originalExtensions.get(key) instanceof String) {
                            mapBuilder.put(key, originalExtensions.getString(key));
                        } else if (originalExtensions.get(key) instanceof Boolean) {
                            mapBuilder.put(key, originalExtensions.getBoolean(key));
                        }
                    }
                    mapBuilder.end();
                    CborEncoder encoder = new CborEncoder(baos);
                    encoder.encode(builder.build());
                    // The encoded bytes replace the extensions object as one base64 string, which
                    // the authenticator receives in place of the JSON object.
                    response.put("extensions", Utils.getBase64String(baos.toByteArray()));
                } else {
                    //If no server extensions then assign as empty string
                    response.put("extensions", "");
                }
            }
        } catch (JSONException jsonException) {
            // On an error, response is returned with whatever changes were made before it.
            Utils.log("processInputExtensions: Exception " + jsonException, TAG);
        } catch (CborException e) {
            Utils.log("processInputExtensions: Exception " + e, TAG);
        }
        return response;
    }

    /**
     * get the client extensions map and add the result to get ClientExtension result binary
     *
     * @param response
     * @param ceremony "CREATE" for registration, "GET" for login
     * @param clientExtensions the map processInputExtensions started for this ceremony
     * @return the response with the client extension results added
     */
    JSONObject createClientExtensionsOutput(JSONObject response, String ceremony, Map<String, Object> clientExtensions) {
        try {
            // A null map leaves response unchanged, with no getClientExtensionResults added.
            if (clientExtensions != null) {
                String authenticatorString = null;
                if (ceremony.equalsIgnoreCase("CREATE")) {
                    authenticatorString = Utils.getJsonObj("response", response).getString("attestationObject");
                } else {
                    authenticatorString = Utils.getJsonObj("response", response).getString("authenticatorData");
                }
                // An empty or missing payload string returns response without
                // getClientExtensionResults.
                if (authenticatorString == null || authenticatorString.equalsIgnoreCase("")) {
                    return response;
                }
                // The payload is converted by getReverseUrlFriendlyOfBase64 before decoding. If
                // that text does not decode, a second try is made with every '=' removed.
                String urlFriendlyString = Utils.getReverseUrlFriendlyOfBase64(authenticatorString);
                if (Utils.base64ToBA(urlFriendlyString) == null) {
                    urlFriendlyString = urlFriendlyString.replaceAll("=", "");
                }
                if (urlFriendlyString == null || Utils.base64ToBA(urlFriendlyString) == null) {
                    return response;
                }
                byte[] sb = Utils.base64ToBA(urlFriendlyString);
                if (sb == null) {
                    Utils.log("Error converting auth data to reading map so not including the authenticator extensions in the getClientExtensionResults", TAG);
                    response.put("getClientExtensionResults", new JSONObject(clientExtensions));
                    return response;
                }
                byte[] authData = null;
                //Parse the authData bytes
                if (ceremony.equalsIgnoreCase("CREATE")) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(sb);
                    CborDecoder decoder = new CborDecoder(bais);
                    List<DataItem> dataItems = decoder.decode();
                    for (DataItem dataItem : dataItems) {
                        switch (dataItem.getMajorType()) {
                            case MAP:
                                for (DataItem value : ((co.nstant.in.cbor.model.Map) dataItem).getValues()) {
                                    switch (value.getMajorType()) {
                                        case BYTE_STRING:
                                            authData = ((ByteString) value).getBytes();
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                }
                byte[] clientExtensionResultsCborBuffer = null;
                if (ceremony.equalsIgnoreCase("CREATE") && authData != null && authData.length > 0) {
                    //Initial byte to be skipped is 37 + 16 + 2 (byteLength) + byteLength
                    int byteLength = authData[37 + 16 + 1];
                    //A fixed 77 bytes follow the credential id
                    int initialByteToBeSkipped = 37 + 16 + 2 + byteLength + 77;
                    //Step1 - Get the cbor buffer
                    //Step2 - Convert the cbor buffer to cbor
                    //Step3 - Convert the cbor to json
                    clientExtensionResultsCborBuffer = Arrays.copyOfRange(authData, initialByteToBeSkipped, authData.length);
                } else if (ceremony.equalsIgnoreCase("GET")) {
                    // For login, every byte after the first 37 of authenticatorData is taken as
                    // the extension CBOR.
                    clientExtensionResultsCborBuffer = Arrays.copyOfRange(sb, 37, sb.length);
                } else {
                    // A CREATE without authData, or any other ceremony name, sends the map only as
                    // it is, with no authenticator results merged in.
                    response.put("getClientExtensionResults", new JSONObject(clientExtensions));
                    return response;
                }
                JSONObject clientExtensionsResultsJson = null;
                ByteArrayInputStream bais = new ByteArrayInputStream(clientExtensionResultsCborBuffer);
                CborDecoder decoder = new CborDecoder(bais);
                List<DataItem> dataItems = decoder.decode();
                for (DataItem dataItem : dataItems) {
                    // Only the first top-level CBOR map counts. Its text form is parsed as JSON,
                    // and a parse failure ends in the JSONException catch below.
                    if (dataItem.getMajorType() == MajorType.MAP) {
                        String jsonMap = dataItem.toString();
                        clientExtensionsResultsJson = new JSONObject(jsonMap);
                        break;
                    }
                }
                if (clientExtensionsResultsJson == null) {
                    response.put("getClientExtensionResults", new JSONObject(clientExtensions));
                    return response;
                }
                Iterator it = clientExtensionsResultsJson.keys();
                while (it.hasNext()) {
                    String k = (String) it.next();
                    Object v = clientExtensionsResultsJson.get(k);
                    Utils.log("Dic is " + k + "," + v, TAG);
                    // The decoded results are written into the ceremony's own map, overwriting
                    // equal keys. This is how loc, scans and pin reach the success handlers.
                    clientExtensions.put(k, v);
                }
                // getClientExtensionResults sent to the server holds both the client entries and
                // the authenticator's decoded results.
                response.put("getClientExtensionResults", new JSONObject(clientExtensions));
            }
        } catch (JSONException e) {
            // On a JSON or CBOR error, response is returned without getClientExtensionResults,
            // unless that key was added before the error.
            Log.d(TAG, "JSON Error in createClientExtensionsOutput " + e);
        } catch (CborException e) {
            Log.d(TAG, "CBOR Error in createClientExtensionsOutput " + e);
        }
        return response;
    }

    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Passes the permission result to the authenticator, which holds the pending permission
        // request.
        customAuthenticator.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns false for every key and params, so processInputExtensions treats all server
     * extensions as server-side.
     */
    boolean isClientExtension(String key, Map params) {
        return false;
    }

    /**
     * Returns the first stored entry whose name equals username exactly, with case counting, or
     * null. An entry without a name throws, which ends the search with null.
     */
    JSONObject doesUserExist(String username) {
        try {
            JSONArray savedUsers = Utils.getAllUsers(context);
            for (int i = 0; i < savedUsers.length(); i++) {
                Object obj = savedUsers.get(i);
                if (obj != null && obj instanceof JSONObject) {
                    String name = ((JSONObject) obj).getString("name");
                    if (name != null && name.equals(username)) {
                        return (JSONObject) obj;
                    }
                }
            }
        } catch (JSONException e) {
            Utils.log("Error in doesUserExist method " + e, TAG);
        }
        return null;
    }

    void showLoadingProgress(boolean showProgressAnimation) {
        if (showProgressAnimation) {
            // dismiss and show both go through runOnUiThread. When already on the UI thread it
            // runs them at once, and otherwise it queues them in order, so the dismiss always runs
            // before the show.
            if (hud.isShowing()) {
                hideLoadingProgress(showProgressAnimation);
            }
            this.context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hud.show();
                }
            });
        }
    }

    void hideLoadingProgress(boolean showProgressAnimation) {
        if (showProgressAnimation) {
            // Does nothing when showProgressAnimation is false, matching showLoadingProgress, so
            // only calls made with true touch the HUD.
            this.context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hud.dismiss();
                }
            });
        }
    }

    void startOfflineEventsExecution(long delayInMs) {
        // Nothing is scheduled while the queue is empty, so the replay stops once the last event
        // has been sent.
        if (Utils.getAllOfflineQueueEvents(context).size() > 0) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            timer = new Timer();
            // The task runs on the Timer's own background thread. Any UI work is then moved to the
            // activity thread in checkOfflineQueueAndExecute.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkOfflineQueueAndExecute();
                }
            }, delayInMs);
        }
    }

    private void checkOfflineQueueAndExecute() {
        Log.d(TAG, "checkOfflineQueueAndExecute");
        //Get all the offline reported events
        List allOfflineEvents = Utils.getAllOfflineQueueEvents(context);
        //Check if there is network available
        Utils.isNetworkEnabledAndAvailable(context, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.d(TAG, "Network available now so executing the offline event");
                // With no activity, the replay is tried again in 10 seconds, since cleanup keeps
                // context while events remain.
                if (FidoClient.this.context == null) {
                    Log.d(TAG, "context no longer exist so ignoring the offline events");
                    startOfflineEventsExecution(10_000);
                    return;
                }
                if (allOfflineEvents != null && allOfflineEvents.size() > 0) {
                    // Only the head event is replayed per run; the rest wait for the next run,
                    // scheduled after it succeeds.
                    Map event = (Map) allOfflineEvents.get(0);
                    //Start executing that event
                    final String userId = (String) event.get("userId");
                    // userId is taken out so the remaining entries (timeStamp, mode and caller
                    // params) become the login params. They are merged into the options request
                    // body.
                    event.remove("userId");
                    Log.d(TAG, "Executing the offline event with User id " + userId);
                    if (userId != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The replay shows no progress, does not allow offline
                                // authentication, is not for tokens, and runs as silent
                                // authentication.
                                onlineLogin(userId, event, false, false, false, true, new iCryptoCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        Log.d(TAG, "Executed offline event successfully. Removing it from queue");
                                        // The queue is read again, so events queued while this
                                        // one was replayed are kept; the head is the one replayed.
                                        List queuedEvents = Utils.getAllOfflineQueueEvents(context);
                                        if (queuedEvents != null && queuedEvents.size() > 0) {
                                            queuedEvents.remove(0);
                                            Utils.queueAllOfflineEvents(context, queuedEvents);
                                            // After a success, the next event is replayed after 1
                                            // second.
                                            startOfflineEventsExecution(1_000);
                                        }
                                    }

                                    @Override
                                    public void onFailure(iCryptoError error) {
                                        // A failed replay leaves the event at the head of the
                                        // queue and tries again in 10 seconds.
                                        startOfflineEventsExecution(10_000);
                                        Log.d(TAG, "Executed offline event failure. " + error.toString());
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(iCryptoError error) {
                // With no network, the whole queue waits and is checked again in 10 seconds.
                startOfflineEventsExecution(10_000);
                Log.d(TAG, "s");
            }
        });
    }
}
