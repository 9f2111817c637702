/*
 * Drives one work order's Neocom lock units through three server-backed actions: enabling,
 * requesting access and standing down. Enabling sends an event through the inherited doAuthN and
 * turns the reply's "data" array into NeocomToken objects that LocalDb stores under the work
 * order's siteAccessId. Requesting access and standing down read those stored tokens back, send
 * their own event, then open or close one unit over Bluetooth through NeocomBleOperations, either
 * directly or from a bottom sheet of units. An open tries the newest secret first and steps to
 * older ones on an "invalid" reply, then writes the newest secret to the lock. Closing the last
 * active unit triggers globalStanDown, which deletes the stored tokens and marks the lock
 * "completed". All methods share context and workOrderData from the Lock base class, and results
 * arriving on BLE callbacks are posted back to the UI thread.
 */
package com.velretro.mtnaccess.lockproviders.neocom;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.za.gmatrix.entities.TokenData;
import co.za.gmatrix.neocom.NEOCOMBLEManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.BLEOperationCallback;
import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.lockproviders.SuccessCallback;
import com.velretro.mtnaccess.model.WorkOrderOptions;

import io.realm.RealmList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every dialog, sheet and runOnUiThread call here casts context to AppCompatActivity, so the
 * context given to setContext must be one, or the first open, close or unit sheet fails with
 * ClassCastException.
 */
public class NeocomLock extends Lock {
    /**
     * Log tag for most messages in this class; one line in enableAccess logs under the plain tag
     * "Neocom" instead.
     */
    final String TAG = "MTNAccessApp - Neocom";

    /**
     * The type string goes to the Lock base class; the status lookups, event data and status
     * writes below all use the literal "neocom" instead of reading it back.
     */
    public NeocomLock(String lockType) {
        super(lockType);
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
    }

    @Override
    public void enableAccess() {
        // The guards run in a fixed order and each one ends the call: a network call already
        // running returns with no message, another lock activity only logs, and location off shows
        // an error dialog. Unlike requestAccess and standDown there is no Bluetooth check, and
        // this path makes no BLE call.
        if (WorkOrderListing.networkActivityInProgress) {
            return;
        }
        if (isActivityInProgress()) {
            Log.d(TAG, "Activity already in progress so not going for the new one");
            return;
        }
        if (!Utility.isLocationEnabled(context)) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_location_off));
            return;
        }
        // getLockSpecificStatus reads the neocom status from workOrderData; if
        // getWOStateFromStatus maps it to "history" (compared ignoring case), the work order
        // counts as finished and no request is sent.
        if(WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("neocom", this.workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        Log.d("Neocom","enableAccess 1");

        // Request body for doAuthN: the event name picks the server action, and siteAccessId with
        // lockType names the lock set. Hashtable rejects null values, so a null siteAccessId
        // throws NullPointerException here, before any request.
        Map<String,String> data = new Hashtable<>();
        data.put("eventName", "mtn-enable-access");
        data.put("siteAccessId", workOrderData.getSiteAccessId());
        data.put("lockType", "neocom");

        Log.d(TAG, "enableAccess Neocom");

        // The fourth argument is false here but true in every other doAuthN call in this class;
        // the fifth is the silent flag that globalStanDown passes through.
        doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.enabling_access), false, false, new SuccessCallback() {
            @Override
            public void success(JSONObject jsonResponse) {
                // A null reply, or one with no "data" array, is reported as an unknown error and
                // leaves the stored lock status as it was.
                if (jsonResponse == null || jsonResponse.optJSONArray("data") == null) {
                    showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.unknownError_msg1));
                } else {
                    JSONArray jsonBeacons = jsonResponse.optJSONArray("data");
                    if(jsonBeacons!=null && jsonBeacons.length()!=0) {
                        // Each array element becomes one NeocomToken with its secrets, and LocalDb
                        // keeps the list under siteAccessId; requestAccess and standDown later
                        // read it back from there. For example, a data array of two objects stores
                        // two tokens, and a later requestAccess then shows the two-row unit sheet.
                        List<NeocomToken> neocomTokens = serializeNeocomTokens(jsonBeacons);
                        LocalDb.updateNeocomTokens(workOrderData.getSiteAccessId(), neocomTokens);
                    } else {
                        showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_no_tokens));
                    }
                    // Marks the neocom lock "enabled" in LocalDb for this work order, then
                    // refreshes the buttons from the same status string.
                    LocalDb.updateLockStatus(workOrderData, "neocom", "enabled");
                    refreshButtonStates("enabled", "neocom");
                    showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.access_enabled));
                }
            }
        });
    }

    @Override
    public void requestAccess() {
        // Same guard order as enableAccess, with a Bluetooth check added before the history check,
        // since this path ends in a BLE open.
        if (WorkOrderListing.networkActivityInProgress) {
            return;
        }
        if (isActivityInProgress()) {
            Log.d(TAG, "Activity already in progress so not going for the new one");
            return;
        }
        if (!Utility.isLocationEnabled(context)) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_location_off));
            return;
        }
        if (!Utility.isBluetoothEnabled()) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_bluetooth_off));
            return;
        }
        if(WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("neocom", this.workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        Log.d(TAG, "requestAccess Neocom");
        // The tokens are read before the server call and captured by the callback, so the units
        // offered are the set stored at this moment. A null result is not rejected here; the
        // callback handles it as "no tokens".
        NeocomTokensData neocomTokensData = LocalDb.getNeocomTokensData(workOrderData.getSiteAccessId());
        Map<String,String> data = new Hashtable<>();
        data.put("eventName", "mtn-request-access");
        data.put("siteAccessId", workOrderData.getSiteAccessId());
        data.put("lockType", "neocom");

        // The BLE step starts only from the success callback, so the request event is sent before
        // any lock is touched. The reply body itself is not read.
        doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.granting_access), true, false, new SuccessCallback() {
            @Override
            public void success(JSONObject jsonResponse) {
                // Hides the progress dialog shown for the doAuthN call before the open shows its
                // own or the error dialog appears.
                hideLoadingProgress();
                // Example: one stored token opens at once; three tokens show a sheet of three
                // rows, and tapping one opens that unit. subList over the full range is a view of
                // the same list, not a copy.
                if(neocomTokensData != null && neocomTokensData.getTokens()!=null && neocomTokensData.getTokens().size() >0) {
                    if(neocomTokensData.getTokens().size() == 1) {
                        //Open the only lock directly
                        openLock(neocomTokensData.getTokens().get(0));
                    } else {
                        //Let the user pick which unit to open
                        showMultipleUnitsUI(neocomTokensData.getTokens().subList(0, neocomTokensData.getTokens().size()), 0);
                    }
                } else {
                    showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_no_tokens));
                }
            }
        });
    }

    /**
     * lockOperation 0 makes each row open its unit; any other value makes it close (stand down)
     * instead. Only the first six tokens get a row. Stood-down units appear grey and disabled with
     * no click listener, and a click runs the operation and then cancels the sheet.
     */
    private void showMultipleUnitsUI(List<NeocomToken> neocomTokenList, int lockOperation) {
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);

        // The inflated layout must define unit1Layout to unit6Layout and unit1Text to unit6Text; a
        // missing id returns null and the next call on it throws.
        View sheetView = ((AppCompatActivity)context).getLayoutInflater().inflate(R.layout.bottom_sheet_lock_selection, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();

        LinearLayout unit1Layout = sheetView.findViewById(R.id.unit1Layout);
        LinearLayout unit2Layout = sheetView.findViewById(R.id.unit2Layout);
        LinearLayout unit3Layout = sheetView.findViewById(R.id.unit3Layout);
        LinearLayout unit4Layout = sheetView.findViewById(R.id.unit4Layout);
        LinearLayout unit5Layout = sheetView.findViewById(R.id.unit5Layout);
        LinearLayout unit6Layout = sheetView.findViewById(R.id.unit6Layout);
        // All six rows start hidden and the loop shows one row per token, so with three tokens
        // rows four to six stay hidden.
        unit1Layout.setVisibility(View.GONE);
        unit2Layout.setVisibility(View.GONE);
        unit3Layout.setVisibility(View.GONE);
        unit4Layout.setVisibility(View.GONE);
        unit5Layout.setVisibility(View.GONE);
        unit6Layout.setVisibility(View.GONE);

        int i=0;
        //Up to 6 units are supported in the bottom sheet UI
        for(final NeocomToken neocomToken : neocomTokenList) {
            // The label is "deviceId: assetName", or just the device ID when the asset name is
            // null or empty; device "D1" with asset "Gate" shows "D1: Gate". serializeNeocomTokens
            // stores "" for a missing asset name, so the bare-ID form is common.
            String assetName = neocomToken.getAssetName();
            if(assetName != null && !assetName.equalsIgnoreCase("")) {
                assetName = neocomToken.getDeviceId()+": "+assetName;
            } else {
                assetName = neocomToken.getDeviceId();
            }
            TextView unitTV = null;
            neocomToken.isStoodDown();
            // i chooses the row, and each case repeats the same steps for its own layout and text
            // view.
            switch(i) {
                case 0 : unit1Layout.setVisibility(View.VISIBLE);
                    unitTV = sheetView.findViewById(R.id.unit1Text);
                    // A stood-down row is disabled and grey; a click listener is set only in the
                    // other branch, so tapping it does nothing.
                    if (neocomToken.isStoodDown()) {
                        unit1Layout.setEnabled(false);
                        unit1Layout.setClickable(false);
                        unitTV.setTextColor(context.getResources().getColor(R.color.darkgray));
                    } else {
                        unit1Layout.setEnabled(true);
                        unit1Layout.setClickable(true);
                        unitTV.setTextColor(context.getResources().getColor(R.color.mtn_color_blue));
                        // The listener captures neocomToken and lockOperation, both of which must
                        // be effectively final to be used inside the anonymous class.
                        unit1Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (lockOperation == 0) {
                                    openLock(neocomToken);
                                } else {
                                    closeLock(neocomToken);
                                }
                                // The sheet closes right after the operation starts; the BLE work
                                // goes on through its callbacks and shows its own dialogs.
                                mBottomSheetDialog.cancel();
                            }
                        });
                    }
                    break;
                case 1 : unit2Layout.setVisibility(View.VISIBLE);
                    unitTV = sheetView.findViewById(R.id.unit2Text);
                    if (neocomToken.isStoodDown()) {
                        unit2Layout.setEnabled(false);
                        unit2Layout.setClickable(false);
                        unitTV.setTextColor(context.getResources().getColor(R.color.darkgray));
                    } else {
                        unit2Layout.setEnabled(true);
                        unit2Layout.setClickable(true);
                        unitTV.setTextColor(context.getResources().getColor(R.color.mtn_color_blue));
                        unit2Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (lockOperation == 0) {
                                    openLock(neocomToken);
                                } else {
                                    closeLock(neocomToken);
                                }
                                mBottomSheetDialog.cancel();
                            }
                        });
                    }
                    break;
                case 2 : unit3Layout.setVisibility(View.VISIBLE);
                    unitTV = sheetView.findViewById(R.id.unit3Text);
                    if (neocomToken.isStoodDown()) {
                        unit3Layout.setEnabled(false);
                        unit3Layout.setClickable(false);
                        unitTV.setTextColor(context.getResources().getColor(R.color.darkgray));
                    } else {
                        unit3Layout.setEnabled(true);
                        unit3Layout.setClickable(true);
                        unitTV.setTextColor(context.getResources().getColor(R.color.mtn_color_blue));
                        unit3Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (lockOperation == 0) {
                                    openLock(neocomToken);
                                } else {
                                    closeLock(neocomToken);
                                }
                                mBottomSheetDialog.cancel();
                            }
                        });
                    }
                    break;
                case 3 : unit4Layout.setVisibility(View.VISIBLE);
                    unitTV = sheetView.findViewById(R.id.unit4Text);
                    if (neocomToken.isStoodDown()) {
                        unit4Layout.setEnabled(false);
                        unit4Layout.setClickable(false);
                        unitTV.setTextColor(context.getResources().getColor(R.color.darkgray));
                    } else {
                        unit4Layout.setEnabled(true);
                        unit4Layout.setClickable(true);
                        unitTV.setTextColor(context.getResources().getColor(R.color.mtn_color_blue));
                        unit4Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (lockOperation == 0) {
                                    openLock(neocomToken);
                                } else {
                                    closeLock(neocomToken);
                                }
                                mBottomSheetDialog.cancel();
                            }
                        });
                    }
                    break;
                case 4 : unit5Layout.setVisibility(View.VISIBLE);
                    unitTV = sheetView.findViewById(R.id.unit5Text);
                    if (neocomToken.isStoodDown()) {
                        unit5Layout.setEnabled(false);
                        unit5Layout.setClickable(false);
                        unitTV.setTextColor(context.getResources().getColor(R.color.darkgray));
                    } else {
                        unit5Layout.setEnabled(true);
                        unit5Layout.setClickable(true);
                        unitTV.setTextColor(context.getResources().getColor(R.color.mtn_color_blue));
                        unit5Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (lockOperation == 0) {
                                    openLock(neocomToken);
                                } else {
                                    closeLock(neocomToken);
                                }
                                mBottomSheetDialog.cancel();
                            }
                        });
                    }
                    break;
                case 5 : unit6Layout.setVisibility(View.VISIBLE);
                    unitTV = sheetView.findViewById(R.id.unit6Text);
                    if (neocomToken.isStoodDown()) {
                        unit6Layout.setEnabled(false);
                        unit6Layout.setClickable(false);
                        unitTV.setTextColor(context.getResources().getColor(R.color.darkgray));
                    } else {
                        unit6Layout.setEnabled(true);
                        unit6Layout.setClickable(true);
                        unitTV.setTextColor(context.getResources().getColor(R.color.mtn_color_blue));
                        unit6Layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (lockOperation == 0) {
                                    openLock(neocomToken);
                                } else {
                                    closeLock(neocomToken);
                                }
                                mBottomSheetDialog.cancel();
                            }
                        });
                    }
                    break;
                // A seventh or later token lands here; unitTV stays null, so no label is set, but
                // i still advances.
                default : break;
            }

            if (unitTV != null) {
                unitTV.setText(assetName);
            }
            i++;
        }

    }

    /**
     * Splits the token string on dots into three parts, Base64 header, IV and data, so "H.I.D"
     * gives IV "I" and Data "D". With fewer than three parts the split indexing throws
     * ArrayIndexOutOfBoundsException, and malformed Base64 makes android.util.Base64 throw
     * IllegalArgumentException; neither is caught here. Only UnsupportedEncodingException is
     * caught, and the TokenData is then returned with whatever fields were already set.
     */
    final TokenData converNoecomTokenToTokenData(NeocomToken neocomToken) {
        TokenData tokenData = new TokenData();
        //Split the token into its header, IV and data parts
        try {
            // A null token string returns a TokenData with no field set, not even Error or
            // DeviceID.
            if (neocomToken.getToken() != null) {
                String shellToken = neocomToken.getToken();
                // An empty token string sets Data to "" and leaves IV unset, but still copies
                // Error and DeviceID below.
                if(shellToken.isEmpty()) {
                    tokenData.Data =  "";
                } else {
                    String header64Part = shellToken.split("\\.")[0];
                    byte[] headerBytes = Base64.decode(header64Part, Base64.DEFAULT);
                    //Decode the header part; its values are not used
                    String header = new String(headerBytes, "UTF-8");
                    String[] headerValues = header.split(",");
                    String iv = shellToken.split("\\.")[1];
                    // The decoded bytes are discarded; TokenData.IV keeps the Base64 text as
                    // received, while a malformed value still makes decode throw.
                    Base64.decode(iv, Base64.DEFAULT);
                    tokenData.IV = iv;
                    tokenData.Data =  shellToken.split("\\.")[2];
                }
                tokenData.Error = neocomToken.getError();
                tokenData.DeviceID = neocomToken.getDeviceId();
            }
        } catch (UnsupportedEncodingException ex) {
            Log.d(TAG, "Error converting the neocom token object "+ex);
        }
        return tokenData;
    }

    /**
     * Entry point from requestAccess and the unit sheet. It checks that the token has a token
     * string and one or more secrets, then starts the chain of attempts; otherwise it shows the
     * no-tokens error. Posting to the UI thread lets it show dialogs whichever thread calls it.
     */
    private void openLock(final NeocomToken neocomToken) {
        ((AppCompatActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label built here is used only in the error branch's log line.
                String assetName = neocomToken.getAssetName();
                if(assetName != null && !assetName.equalsIgnoreCase("")) {
                    assetName = neocomToken.getDeviceId()+": "+assetName;
                } else {
                    assetName = neocomToken.getDeviceId();
                }
                // Example: secrets at indexes 0, 1 and 2 start the first attempt at index 2.
                if(neocomToken != null && neocomToken.getSecrets() != null && neocomToken.getSecrets().size()> 0 && neocomToken.getToken() != null) {
                    Log.d(TAG, "Opening lock. Number of secrets returned from server is "+neocomToken.getSecrets().size());
                    //Start with the latest secret
                    openLock(neocomToken, neocomToken.getSecrets().size() -1, false);
                } else {
                    Log.d(TAG, "Open lockOpen lock errorr for neocom for lock. no secrets available "+assetName);
                    hideLoadingProgress();
                    showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_no_tokens));
                }
            }
        });
    }

    /**
     * Makes one BLE attempt with the secret at secretIndex. pinInvalidTriggered is false only on
     * the first attempt and true on every retry; on success it tells the code that the lock held
     * an older secret and must be moved to the newest one.
     */
    final void openLock(final NeocomToken neocomToken, final int secretIndex, final boolean pinInvalidTriggered) {
        ((AppCompatActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Open lock called for neocom "+neocomToken.getDeviceId()+","+neocomToken.getAssetName());
                String assetName = neocomToken.getAssetName();
                if(assetName != null && !assetName.equalsIgnoreCase("")) {
                    assetName = neocomToken.getDeviceId()+": "+assetName;
                } else {
                    assetName = neocomToken.getDeviceId();
                }
                // Each attempt shows the progress dialog again; every result path hides it before
                // showing its own dialog, except the retry path, which leaves it up.
                showLoadingProgress("Loading", context.getResources().getString(R.string.granting_access));
                // secretIndex must be within the list: the first call passes size-1, and retries
                // step down only while it is above 0.
                String WalkInPin = neocomToken.getSecrets().get(secretIndex).getSecret();
                Log.d(TAG, "Trying to open the lock with secret at index "+secretIndex);
                final String lockName = assetName;
                // The token data is rebuilt from the same token string on each attempt, so every
                // secret tried is sent with identical token data.
                TokenData tokenData = converNoecomTokenToTokenData(neocomToken);
                NeocomBleOperations.getInstance().openLock(WalkInPin, tokenData, new BLEOperationCallback() {
                    @Override
                    public void onSuccess() {
                        ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each result path disconnects the BLE manager first, so the
                                // connection is closed before the secret update below starts its
                                // own BLE operation.
                                NEOCOMBLEManager.getInstance().disconnect();
                                Log.d(TAG, "Open lock success for neocom for lock "+lockName);
                                // Example: with secrets s0, s1, s2, the attempt with s2 fails as
                                // invalid, the retry with s1 opens the lock with
                                // pinInvalidTriggered true, and updateSecret then changes the lock
                                // from s1 to s2.
                                if(pinInvalidTriggered) {
                                    Log.d(TAG, "But update pin required as the server seemed to have " +
                                            "rotated the pin");
                                    String originalSecret = neocomToken.getSecrets().get(secretIndex).getSecret();
                                    String latestSecret = neocomToken.getSecrets().get(neocomToken.getSecrets().size()-1).getSecret();
                                    Log.d(TAG, "Updating the secret");
                                    // The lock has already opened at this point, yet an error in
                                    // this update shows the error dialog with msg instead of the
                                    // access-granted message.
                                    NeocomBleOperations.getInstance().updateSecret(originalSecret, latestSecret, converNoecomTokenToTokenData(neocomToken), new BLEOperationCallback() {
                                        @Override
                                        public void onSuccess() {
                                            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    NEOCOMBLEManager.getInstance().disconnect();
                                                    Log.d(TAG, "Update secret success for neocom for lock "+lockName);
                                                    hideLoadingProgress();
                                                    showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.access_granted)+" "+lockName);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    NEOCOMBLEManager.getInstance().disconnect();
                                                    Log.d(TAG, "Update secret error for neocom for lock "+lockName);
                                                    hideLoadingProgress();
                                                    showLoadingProgress(context.getResources().getString(R.string.error_title), msg);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // The first secret tried opened the lock with no retry, so no
                                    // update is needed and the success dialog follows at once.
                                    hideLoadingProgress();
                                    showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.access_granted)+" "+lockName);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String msg) {
                        ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NEOCOMBLEManager.getInstance().disconnect();
                                Log.d(TAG, "Open lock error for neocom for lock "+lockName+","+msg);

                                // A retry happens only for a message containing "invalid" in any
                                // case while an older secret is left; any other error, or an
                                // invalid reply at index 0, ends with the error dialog. Each retry
                                // steps one index down, so n secrets allow at most n-1 retries.
                                if(msg.toLowerCase().contains("invalid") && secretIndex > 0) {
                                    Log.d(TAG, "Invalid PIN detected so trying the one older pin with index as after 5 secs "+(secretIndex-1));
                                    // The progress dialog stays up during the wait, because
                                    // hideLoadingProgress is not called on this path before the
                                    // retry shows it again.
                                    Timer timer = new Timer();
                                    TimerTask tt = new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d(TAG, "Invalid PIN detected so trying the one older pin with index as "+(secretIndex-1));
                                                    // The retry passes true, so whichever older secret
                                                    // finally opens the lock triggers the update to the
                                                    // newest one.
                                                    openLock(neocomToken, secretIndex-1, true);
                                                }
                                            });
                                        }
                                    };
                                    // The retry runs 1000 ms later, on a new Timer thread that
                                    // ends with it, and is posted back to the UI thread.
                                    timer.schedule(tt, 1000);
                                } else {
                                    // Shows the lock's own error text as the dialog message.
                                    hideLoadingProgress();
                                    showLoadingProgress(context.getResources().getString(R.string.error_title), msg);
                                }
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Empty: this lock type acts on no activity results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Stands down one unit using only the newest secret, with no retry on older secrets as
     * openLock has. On success it marks the unit stood down in LocalDb and runs globalStanDown
     * once no unit of the site is left active. It is not posted to the UI thread, so it runs its
     * dialogs on the caller's thread; the sheet's click listener is on the UI thread.
     */
    private void closeLock(final NeocomToken neocomToken) {
        Log.d(TAG, "Close lock called for neocom "+neocomToken.getDeviceId()+","+neocomToken.getAssetName());
        String assetName = neocomToken.getAssetName();
        if(assetName != null && !assetName.equalsIgnoreCase("")) {
            assetName = neocomToken.getDeviceId()+": "+assetName;
        } else {
            assetName = neocomToken.getDeviceId();
        }
        // Progress is shown before the token check, and the else branch hides it again.
        showLoadingProgress("Loading", context.getResources().getString(R.string.stand_down_in_process));

        // Same condition as openLock: the token needs a token string and at least one secret.
        if(neocomToken != null && neocomToken.getSecrets() != null && neocomToken.getSecrets().size()> 0 && neocomToken.getToken() != null) {
            //Use the latest secret from the list
            String latestSecret = neocomToken.getSecrets().get(neocomToken.getSecrets().size()-1).getSecret();
            final String lockName = assetName;
            NeocomBleOperations.getInstance().closeLock(latestSecret, converNoecomTokenToTokenData(neocomToken), new BLEOperationCallback() {
                @Override
                public void onSuccess() {
                    ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NEOCOMBLEManager.getInstance().disconnect();
                            Log.d(TAG, "Stand down success for neocom for lock "+lockName);
                            // The mark is written before the loop, which reads the tokens fresh
                            // from LocalDb and therefore sees this unit as stood down. Example:
                            // with two units, one already stood down, marking this one leaves none
                            // active and triggers the global stand-down.
                            LocalDb.markNeocomLockAsStoodDown(workOrderData.getSiteAccessId(), neocomToken.getDeviceId());
                            //Check if all locks are stood down
                            boolean allLocksStoodDown = true;
                            for(NeocomToken token : LocalDb.getNeocomTokensData(workOrderData.getSiteAccessId()).getTokens()) {
                                if(!token.isStoodDown()) {
                                    allLocksStoodDown = false;
                                    break;
                                }
                            }
                            if(allLocksStoodDown) {
                                //If yes do the global stand down as well
                                Log.d(TAG, "All locks stood down for Neocom so doing global standdown");
                                // This global stand-down shows no message of its own and passes
                                // silent. The stand-down success message shown just after it
                                // is the only dialog.
                                globalStanDown(false, true);
                            }

                            // globalStanDown has only started its request at this point, so this
                            // unit's success dialog may appear before the server has replied.
                            hideLoadingProgress();
                            showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.stand_down_completed)+" "+lockName);
                        }
                    });
                }

                @Override
                public void onError(String msg) {
                    ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On error the unit is not marked stood down, so it stays selectable
                            // the next time the sheet is shown.
                            NEOCOMBLEManager.getInstance().disconnect();
                            Log.d(TAG, "Stand down error for neocom for lock "+lockName+","+msg);
                            hideLoadingProgress();
                            showLoadingProgress(context.getResources().getString(R.string.error_title), msg);
                        }
                    });
                }
            });
        } else {
            Log.d(TAG, "Stand down errorr for neocom for lock "+assetName);
            hideLoadingProgress();
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_no_tokens));
        }
    }

    /**
     * Uses the same guards as requestAccess. With no stored tokens, or all of them already stood
     * down, it skips BLE and goes straight to the global stand-down with its message shown and
     * silent off. Otherwise it sends the stand-down event and then closes one unit directly or
     * shows the sheet with lockOperation 1.
     */
    @Override
    public void standDown() {
        if (WorkOrderListing.networkActivityInProgress) {
            return;
        }
        if (isActivityInProgress()) {
            Log.d(TAG, "Activity already in progress so not going for the new one");
            return;
        }
        if (!Utility.isLocationEnabled(context)) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_location_off));
            return;
        }
        if (!Utility.isBluetoothEnabled()) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_bluetooth_off));
            return;
        }
        if(WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("neocom", this.workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        Log.d(TAG, "standdown Neocom");
        NeocomTokensData neocomTokensData = LocalDb.getNeocomTokensData(workOrderData.getSiteAccessId());
        // The order of the two tests matters: a null neocomTokensData never reaches
        // isAllLocksStoodDown, which dereferences it. An empty token list counts as all stood
        // down.
        if(neocomTokensData == null || isAllLocksStoodDown(neocomTokensData)) {
            Log.d(TAG, "No tokens available or all locks stood down so directly doing the global stand-down");
            globalStanDown(true, false);
        } else {
            Log.d(TAG, "Performing standard stand-down");
            Map<String,String> data = new Hashtable<>();
            data.put("eventName", "mtn-stand-down");
            data.put("siteAccessId", workOrderData.getSiteAccessId());
            data.put("lockType", "neocom");

            // Progress text for the server call; its dialog is hidden first in the callback so
            // closeLock can show its own.
            doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.stand_down_in_process), true, false, new SuccessCallback() {
                @Override
                public void success(JSONObject jsonResponse) {
                    hideLoadingProgress();
                    // Example: two tokens, one already stood down, open a sheet whose stood-down
                    // row is grey and cannot be tapped.
                    if(neocomTokensData != null && neocomTokensData.getTokens()!=null && neocomTokensData.getTokens().size() >0) {
                        if(neocomTokensData.getTokens().size() == 1) {
                            closeLock(neocomTokensData.getTokens().get(0));
                        } else {
                            showMultipleUnitsUI(neocomTokensData.getTokens().subList(0, neocomTokensData.getTokens().size()), 1);
                        }
                    } else {
                        showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_no_tokens));
                    }
                }
            });
        }
    }

    /**
     * Returns true when no token is active, including for an empty list, and stops at the first
     * active token it finds. Both the argument and its token list must be non-null, since both are
     * dereferenced.
     */
    public boolean isAllLocksStoodDown(NeocomTokensData neocomTokensData) {
        boolean allLocksStoodDown = true;
        for(NeocomToken token : neocomTokensData.getTokens()) {
            if(!token.isStoodDown()) {
                allLocksStoodDown = false;
                break;
            }
        }
        return allLocksStoodDown;
    }
    /**
     * The stored tokens are deleted first, before the history check and before the server replies.
     * No later path restores them. showGlobalMessage controls the success dialog, and silent
     * is passed through to doAuthN.
     */
    public void globalStanDown(final boolean showGlobalMessage, final boolean silent) {
        // Both flags are logged so the path that called it, standDown or closeLock, can be told
        // apart in the log.
        Log.d(TAG, "In global stand down. so deleting the tokens of neocom "+showGlobalMessage+","+silent);
        LocalDb.deleteNeocomTokens(workOrderData.getSiteAccessId());
        Map<String,String> data = new Hashtable<>();
        data.put("eventName", "mtn-global-stand-down");
        data.put("siteAccessId", workOrderData.getSiteAccessId());
        data.put("lockType", "neocom");

        Log.d(TAG, "global-standown Neocom");
        // A history state shows the completed-work-order error and returns before doAuthN,
        // whatever silent is set to.
        if(WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("neocom", this.workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        doAuthN(LocalDb.getUid(), data, context.getResources().getString(R.string.stand_down_in_process), true, silent, new SuccessCallback() {
            @Override
            public void success(JSONObject jsonResponse) {
                // A success dialog appears only when showGlobalMessage is true: standDown passes
                // true, while closeLock passes false and shows its own unit message.
                if(showGlobalMessage) {
                    showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.global_stand_down_completed));
                }
                // When updateLockStatus returns true the whole UI is refreshed; when it returns
                // false only the buttons are set from the "completed" string.
                boolean updateOk = LocalDb.updateLockStatus(workOrderData, "neocom", "completed");
                Log.d(TAG, "Global stand-down successful "+jsonResponse);
                if(updateOk) {
                    refreshUI();
                } else {
                    refreshButtonStates("completed", "neocom");
                }
            }
        });
    }

    /**
     * Maps each server object to a NeocomToken, copying Token, DeviceID, AssetName and Error with
     * "" for a missing key, and each Secrets entry to a NeocomSecret in array order. The order
     * matters because openLock and closeLock treat the last secret as the newest. A null array
     * gives an empty list, and a missing Secrets key gives an empty secret list, which later makes
     * open and close report no tokens.
     */
    public List<NeocomToken> serializeNeocomTokens(JSONArray jsonNeocomTokenArray) {
        List<NeocomToken> neocomTokenList = new ArrayList<>();
        if(jsonNeocomTokenArray!=null) {
            for (int i = 0; i < jsonNeocomTokenArray.length(); i++) {
                JSONObject jsonNeocomToken = jsonNeocomTokenArray.optJSONObject(i);
                NeocomToken neocomToken = new NeocomToken();

                // Example: an object with DeviceID "7" and Secrets ["a","b"] gives device "7", an
                // empty token string and asset name, and secrets a then b, so "b" is tried first.
                neocomToken.setToken(jsonNeocomToken.optString("Token", ""));
                neocomToken.setDeviceId(jsonNeocomToken.optString("DeviceID", ""));
                neocomToken.setAssetName(jsonNeocomToken.optString("AssetName", ""));
                neocomToken.setError(jsonNeocomToken.optString("Error", ""));
                JSONArray jsonSecretArray = jsonNeocomToken.optJSONArray("Secrets");
                RealmList<NeocomSecret> secrets = new RealmList<>();
                // The null check sits in the loop condition, so a missing Secrets array skips the
                // loop and still stores an empty RealmList.
                for(int j=0; jsonSecretArray != null && j< jsonSecretArray.length(); j++) {
                    String secretStr = jsonSecretArray.optString(j);
                    NeocomSecret secret = new NeocomSecret();
                    secret.setSecret(secretStr);
                    secrets.add(secret);
                }
                neocomToken.setSecrets(secrets);
                neocomTokenList.add(neocomToken);
            }
        }
        return neocomTokenList;
    }
}
