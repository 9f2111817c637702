/*
 * Connects one lock type to an external lock app by passing it server-issued tokens inside a
 * signed JWT. enableAccess, requestAccess and standDown each start by checking that no network
 * activity or other activity is running, that location is on, that Bluetooth is on (request and
 * stand-down only) and that the work order is not in history. Each then reports an event through
 * doAuthN and carries on in its success callback. Enabling fetches zone tokens and stores them per
 * site access id; requesting access or standing down reloads them from LocalDb and launches the
 * external app, whose result codes onActivityResult turns into messages. As locks report stood
 * down their tokens are dropped, and once none remain globalStanDown deletes the stored tokens and
 * marks the lock completed.
 */
package com.velretro.mtnaccess.lockproviders.bluelock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.lockproviders.SuccessCallback;
import com.velretro.mtnaccess.model.WorkOrderOptions;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlueLock extends Lock {
    final String TAG = "MTNAccessApp - Bluelock";
    /**
     * The package and activity are set together as an explicit component, so the intent can only
     * go to this one external app.
     */
    private static final String BL_PACKAGE_NAME = "za.co.onguard.bluelockmtn";
    private static final String BL_ACTIVITY_NAME = "za.co.onguard.bluelockmtn.MainActivity";
    static String privKey = "YOUR_PRIVATE_KEY";

    /**
     * Each request code is used twice: as the startActivityForResult code and as the "event" value
     * inside the JWT. onActivityResult matches on it to tell an open result from a stand-down
     * result.
     */
    private final int BL_REQUEST_CODE_OPEN_EVENT = 100;
    private final int BL_REQUEST_CODE_STANDDOWN_EVENT = 101;

    /**
     * Shared token list used by every flow. enableAccess fills it from the server, requestAccess
     * and standDown replace it with the stored copy, and markLockAsStoodDown removes entries from
     * it. Its contents are what gets sent to the external app.
     */
    private List<String> BL_SECURE_TOKEN = new ArrayList<>();
    /**
     * Result codes expected back from the external app. Activity.RESULT_CANCELED is 0, so a
     * cancelled run has its own case. Any code not listed here falls to the default message.
     */
    private final int RESULT_CODE_SUCCESS = 1;
    private final int RESULT_CODE_ERR_TOKEN_INVALID = -1;
    private final int RESULT_CODE_ERR_JWT_INVALID = -2;
    private final int RESULT_CODE_ERR_BT = -3;
    /**
     * Set to false before every launch and to true when the launch throws. While it is true,
     * onActivityResult ignores results.
     */
    private boolean errorLaunchingBLApp = false;
    /**
     * Names of locks reported stood down, kept only in memory for this object's lifetime. Nothing
     * in this class clears it, so every later stand-down re-applies all earlier names to the token
     * list.
     */
    private List<String> stoodDownLocks;

    public BlueLock(String lockType) {
        super(lockType);
        stoodDownLocks = new ArrayList<>();
    }

    @Override
    public void enableAccess() {
        // A running network request makes the call return silently, with no message to the user.
        if(WorkOrderListing.networkActivityInProgress){ return; }
        if (isActivityInProgress()) {
            Log.d(TAG, "Activity already in progress so not going for the new one");
            return;
        }

        if(!Utility.isLocationEnabled(context)){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_location_off));
            return;
        }

        // The lock-specific status is mapped to a work-order state. A state of "history", compared
        // without regard to case, blocks the action with a completed-work-order error.
        if(WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("bluelock",
                workOrderData)).equalsIgnoreCase("history")){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_wo_completed));
            return;
        }

        Log.d("BlueLock", "enableAccess 1");

        //events
        Map<String, String> data = new Hashtable<>();
        data.put("eventName", "mtn-enable-access");
        data.put("siteAccessId", workOrderData.getSiteAccessId());
        data.put("lockType", "bluelock");


        // The fourth argument is false here but true in the other flows. The token handling below
        // only runs on the success path.
        this.doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.enabling_access), false, false, new SuccessCallback() {
            @Override
            public void success(JSONObject data) {
                // A response without a "zoneTokens" array shows the unknown-error message and
                // leaves the stored tokens and lock status unchanged.
                if(data!= null && data.optJSONArray("zoneTokens") != null) {
                    JSONArray zoneTokens = data.optJSONArray("zoneTokens");
                    BL_SECURE_TOKEN = new ArrayList<>();

                     // An empty array, such as [], shows the no-tokens error before anything is
                     // saved.
                     if(zoneTokens==null || zoneTokens.length() == 0)
                    {
                        showLoadingProgress(context.getResources().getString(R.string.error_title),
                                context.getResources().getString(R.string.error_no_tokens));
                        return;
                    }

                    for( int i = 0; i < zoneTokens.length(); i++) {
                        JSONObject token = zoneTokens.optJSONObject(i);
                        // A single entry that is not an object, or that lacks "token", aborts the
                        // whole response. The field then holds only the tokens read so far, but
                        // LocalDb keeps its previous tokens because the save below is never
                        // reached.
                        if(token==null || token.optString("token", null)==null)
                        {
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.unknownError_msg1));
                            return;
                        }
                        String tokenString = token.optString("token");

                        BL_SECURE_TOKEN.add(tokenString);
                    }

                    // Tokens are saved before the status becomes "enabled", so an enabled lock has
                    // its tokens stored for the later request and stand-down calls.
                    LocalDb.saveBLTokens(workOrderData.getSiteAccessId(), BL_SECURE_TOKEN);
                    LocalDb.updateLockStatus(workOrderData, "bluelock", "enabled");

                    refreshButtonStates("enabled", "bluelock");
                    showLoadingProgress(context.getResources().getString(R.string.success_title),
                            context.getResources().getString(R.string.access_enabled));

                } else {
                    showLoadingProgress(context.getResources().getString(R.string.error_title),
                            context.getResources().getString(R.string.unknownError_msg1));
                }
            }
        });
    }

    @Override
    public void requestAccess (){
        // Same guards as enableAccess, plus Bluetooth, which the external app needs to reach the
        // lock.
        if(WorkOrderListing.networkActivityInProgress){ return; }

        if (isActivityInProgress()) {
            Log.d(TAG, "Activity already in progress so not going for the new one");
            return;
        }

        if(!Utility.isLocationEnabled(context)){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_location_off));
            return;
        }

        if(!Utility.isBluetoothEnabled()){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_bluetooth_off));
            return;
        }

        if (WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("bluelock", workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        Log.d(TAG, "requestAccess Bluelock");

        // Tokens are read before the server call, but the empty check only happens in the
        // callback. The request-access event is still reported even when no tokens are stored.
        BL_SECURE_TOKEN=  LocalDb.getBLTokens(workOrderData.getSiteAccessId());
        //events
        Map<String, String> data = new Hashtable<>();
        data.put("eventName", "mtn-request-access");
        data.put("siteAccessId", workOrderData.getSiteAccessId());
        data.put("lockType", "bluelock");

        this.doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.granting_access), true, false, new SuccessCallback() {
            @Override
            public void success(JSONObject data) {
                // The response JSON is converted to a map and becomes the base of the JWT payload
                // for the open event.
                if (BL_SECURE_TOKEN != null && BL_SECURE_TOKEN.size() > 0)
                    launchBLToOpenLock(Utility.toMap(data));
                else
                    showLoadingProgress(context.getResources().getString(R.string.error_title),
                            context.getResources().getString(R.string.error_no_tokens));
            }
        });
    }

    @Override
    public void standDown (){
        if(WorkOrderListing.networkActivityInProgress){ return; }
        if (isActivityInProgress()) {
            Log.d(TAG, "Activity already in progress so not going for the new one");
            return;
        }

        if(!Utility.isLocationEnabled(context)){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_location_off));
            return;
        }

        if(!Utility.isBluetoothEnabled()){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_bluetooth_off));
            return;
        }

        if(WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("bluelock",
                workOrderData)).equalsIgnoreCase("history")){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_wo_completed));
            return;
        }

        Log.d(TAG, "standdown Bluelock");

        //Get the bluelock tokens from local db..
        BL_SECURE_TOKEN =  LocalDb.getBLTokens(workOrderData.getSiteAccessId());

        // With stored tokens, the stand-down event is reported and the external app is launched.
        // With none, the flow goes straight to a global stand-down.
        if (BL_SECURE_TOKEN != null && BL_SECURE_TOKEN.size() > 0) {

            //events
            Map<String, String> data = new Hashtable<>();
            data.put("eventName", "mtn-stand-down");
            data.put("siteAccessId", workOrderData.getSiteAccessId());
            data.put("lockType", "bluelock");

            this.doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.stand_down_in_process), true, false, new SuccessCallback() {
                @Override
                public void success(JSONObject data) {
                    // The list is checked again when the callback runs. An empty list at that
                    // point means nothing is launched and no message is shown.
                    if (BL_SECURE_TOKEN != null && BL_SECURE_TOKEN.size() > 0)
                        launchBLToStandDown(Utility.toMap(data));

                }
            });
        } else {
            // Passing true, false shows the global completion message and does not run silently.
            globalStanDown(true, false);
        }
    }

    /**
     * Called from standDown with (true, false) and from markLockAsStoodDown with (false, true).
     * showGlobalMessage only controls the success message, and silent is passed to doAuthN as its
     * fifth argument.
     */
    public void globalStanDown(final boolean showGlobalMessage, final boolean silent) {
        Log.d(TAG,"In global stand down. so deleting the tokens of bluelock");
        // Tokens are deleted before the history check. A work order already in history still loses
        // its stored tokens even though the method then returns early.
        LocalDb.deleteBLTokens(workOrderData.getSiteAccessId());

        //events
        Map<String, String> data = new Hashtable<>();
        data.put("eventName", "mtn-global-stand-down");
        data.put("siteAccessId", workOrderData.getSiteAccessId());
        data.put("lockType", "bluelock");
        Log.d(TAG, "global-standown Bluelock");
        if(WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("bluelock",
                workOrderData)).equalsIgnoreCase("history")){
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        this.doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.stand_down_in_process), true, silent, new SuccessCallback() {
            @Override
            public void success(JSONObject data) {

                if(showGlobalMessage)
                showLoadingProgress(context.getResources().getString(R.string.success_title),
                        context.getResources().getString(R.string.global_stand_down_completed));
                //update lock status..
                boolean isReinitRequired = LocalDb.updateLockStatus(workOrderData, "bluelock", "completed");
                Log.d(TAG, "Global stand-down successful " + data);

                // The return value of updateLockStatus decides between a full UI refresh and
                // updating only this lock's buttons to "completed".
                if (isReinitRequired) {
                    refreshUI();
                } else {
                    refreshButtonStates("completed", "bluelock");
                }
            }
        });
    }

    /**
     * Adds the current tokens and event 100 to the server response map, signs it with
     * Utility.createJWT and privKey, and starts the external activity for a result. Map.put
     * replaces any response keys named "ble_sec_tokens" or "event".
     */
    private void launchBLToOpenLock(Map data) {
        try {
            errorLaunchingBLApp = false;
            Log.d(TAG, "Doing lock open with " + BL_SECURE_TOKEN.size() + " tokens");
            data.put("ble_sec_tokens", BL_SECURE_TOKEN);
            data.put("event", BL_REQUEST_CODE_OPEN_EVENT); //hardcode to open event
            Intent intent = new Intent();
            String jwt = Utility.createJWT(data, privKey);
            intent.putExtra("JWT", jwt);
            intent.setClassName(BL_PACKAGE_NAME, BL_ACTIVITY_NAME);
            // If the app is missing, the ActivityNotFoundException is caught below. The flag then
            // stops a later result from being read as a real outcome.
            getActivityFromContext(context).startActivityForResult(intent, BL_REQUEST_CODE_OPEN_EVENT);
        } catch (ActivityNotFoundException e) {
            errorLaunchingBLApp = true;
            Log.d(TAG, "Cannot launch BL App as it does not exist looks likeo or not updated");
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.bluelock_app_not_installed_msg));
        }
    }

    /**
     * Same as the open launch but with event and request code 101. Its result leads into
     * markLockAsStoodDown.
     */
    private void launchBLToStandDown(Map data) {
        try {
            errorLaunchingBLApp = false;
            Log.d(TAG, "Doing standdown with " + BL_SECURE_TOKEN.size() + " tokens");
            data.put("ble_sec_tokens", BL_SECURE_TOKEN);
            data.put("event", BL_REQUEST_CODE_STANDDOWN_EVENT);
            Intent intent = new Intent();
            String jwt = Utility.createJWT(data, privKey);
            intent.putExtra("JWT", jwt);
            intent.setClassName(BL_PACKAGE_NAME, BL_ACTIVITY_NAME);
            getActivityFromContext(context).startActivityForResult(intent, BL_REQUEST_CODE_STANDDOWN_EVENT);
        } catch (ActivityNotFoundException e) {
            errorLaunchingBLApp = true;
            Log.d(TAG, "Cannot launch BL App as it does not exist looks likeo or not updated");
            showLoadingProgress(context.getResources().getString(R.string.error_title),
                    context.getResources().getString(R.string.bluelock_app_not_installed_msg));
        }
    }

    /**
     * Only request codes 100 and 101 are handled, and all other codes do nothing. Every message is
     * shown on the UI thread of the context, which is cast to AppCompatActivity and so must be
     * one.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (errorLaunchingBLApp)
            return;

        ((AppCompatActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The open and stand-down branches map the same error codes to the same messages.
                // They differ only in the success case, where stand-down also updates the token
                // list.
                if (requestCode == BL_REQUEST_CODE_OPEN_EVENT) {
                    switch (resultCode) {
                        case RESULT_CODE_SUCCESS:
                            // A success result is expected to carry a "lockname" extra. Without a
                            // name, or with no extras or no result intent at all, the result is
                            // reported as no lock opened.
                            Bundle res = (data == null) ? null : data.getExtras();
                            String lockName = (res == null) ? null : res.getString("lockname");
                            if (lockName != null) {
                                showLoadingProgress(context.getResources().getString(R.string.success_title),
                                        context.getResources().getString(R.string.access_granted) + " " + lockName );
                            } else {
                                showLoadingProgress(context.getResources().getString(R.string.error_title),
                                        context.getResources().getString(R.string.no_lock_opened));
                            }
                            break;
                        case RESULT_CODE_ERR_TOKEN_INVALID:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_invalid_tokens));
                            break;
                        case RESULT_CODE_ERR_JWT_INVALID:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_jwt_invalid));
                            break;
                        case RESULT_CODE_ERR_BT:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_bt));
                            break;
                        case Activity.RESULT_CANCELED:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_back_button_pressed));
                            break;
                        default:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_bl_app_not_installed));
                    }
                } else if (requestCode == BL_REQUEST_CODE_STANDDOWN_EVENT) {
                    switch (resultCode) {
                        case RESULT_CODE_SUCCESS:
                            // The same lockname rules as the open case apply. Only a success that
                            // carries a name updates the token list; without a name,
                            // no-lock-stood-down is shown and the tokens stay as they are.
                            Bundle res = (data == null) ? null : data.getExtras();
                            String lockName = (res == null) ? null : res.getString("lockname");
                            if (lockName != null) {
                                showLoadingProgress(context.getResources().getString(R.string.success_title),
                                        context.getResources().getString(R.string.stand_down_completed) + " " + lockName);
                                markLockAsStoodDown(lockName);
                            } else {
                                showLoadingProgress(context.getResources().getString(R.string.error_title),
                                        context.getResources().getString(R.string.no_lock_stood_down));
                            }
                            break;
                        case RESULT_CODE_ERR_TOKEN_INVALID:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_invalid_tokens));
                            break;
                        case RESULT_CODE_ERR_JWT_INVALID:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_jwt_invalid));
                            break;
                        case RESULT_CODE_ERR_BT:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_bt));
                            break;
                        case Activity.RESULT_CANCELED:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_back_button_pressed));
                            break;
                        default:
                            showLoadingProgress(context.getResources().getString(R.string.error_title),
                                    context.getResources().getString(R.string.error_bl_app_not_installed));
                    }
                }
            }
        });
    }

    /**
     * Records the name, then for each recorded name drops the first token whose text contains it,
     * and saves the result. For example, with tokens "xA1y" and "zB2w", standing down "A1" leaves
     * "zB2w". A later "B2" then removes it, and because "A1" matches nothing, the list becomes
     * empty and a silent global stand-down follows.
     */
    private void markLockAsStoodDown(String lockName) {
        stoodDownLocks.add(lockName); //It keeps record of the stood down locks here.

        for (int i = 0; i < stoodDownLocks.size(); i++){
            String stoodDownLock = stoodDownLocks.get(i);
            for (int j = 0; j < BL_SECURE_TOKEN.size(); j++){ //Checks all the original tokens looking for the stood down locks here.
                String curToken = BL_SECURE_TOKEN.get(j);
                // Matching is by substring, so a name that also occurs inside another lock's token
                // can remove that token instead.
                if (curToken.contains(stoodDownLock)){
                    Log.d(TAG, "Removing the lock named " + stoodDownLock + " as it was already stood down in the past");
                    // remove(Object) drops the first equal string, and the break limits each
                    // recorded name to one removal per call.
                    BL_SECURE_TOKEN.remove(curToken); //The lock was stood down, so drop its token.
                    break;
                }
            }
        }
        // The trimmed list is saved even when it still has tokens, so the next standDown reloads
        // only the locks not yet stood down.
        LocalDb.saveBLTokens(workOrderData.getSiteAccessId(), BL_SECURE_TOKEN);

        // Once no tokens remain, the whole site access is closed through global stand-down. The
        // success message is suppressed and silent is passed as true.
        if (BL_SECURE_TOKEN.size() == 0) { //All locks have been stood down.
            getActivityFromContext(context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    globalStanDown(false, true);
                }
            });
        }
    }
}
