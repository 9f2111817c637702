/*
 * Handles the enable, request and stand-down actions for lock type "other". No device is driven
 * here; each action is only an authenticated server event. All three actions run the same checks
 * in order: they stop silently while a network call is running, stop with a log while another lock
 * activity runs, and show an error when location is off or the work order's "other" status maps to
 * history. Each then sends its event name, the site access ID and the lock type through the
 * inherited doAuthN. On success it updates the local status and the screen.
 */
package com.velretro.mtnaccess.lockproviders.nolock;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.lockproviders.SuccessCallback;
import com.velretro.mtnaccess.model.WorkOrderOptions;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * This file controls the NoLock operations
 */

public class NoLock extends Lock {

    final String TAG = "NoLock";

    public NoLock(String providerName) {
        super(providerName);
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
    }


    @Override
    public void enableAccess() {
        // This check comes first and shows no message, so an action started during a network call
        // is ignored quietly.
        if(WorkOrderListing.networkActivityInProgress){
            return;
        }
        // Keeps a second lock action from starting while the inherited activity flag is set; it
        // only logs.
        if (isActivityInProgress()) {
            Log.d(TAG, "Activity already in progress so not going for the new one");
            return;
        }
        // Location must be on before any event is sent; all three actions show the same error
        // title and message when it is off.
        if (!Utility.isLocationEnabled(context)) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_location_off));
            return;
        }
        // The "other" lock status is mapped to a work order state. If that state is "history",
        // ignoring case, the order is finished and no event is sent.
        if (WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("other", workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        Log.d(TAG, "enableAccess Nolock");
        // Hashtable rejects null values, so a null site access ID throws NullPointerException here
        // before any request is made.
        final Map payLoad = new Hashtable<String, String>();
        payLoad.put("eventName", "mtn-enable-access");
        payLoad.put("siteAccessId", workOrderData.getSiteAccessId());
        payLoad.put("lockType", "other");
        // The resource string is the progress text shown while the request runs; the local status
        // changes only inside the callback below.
        doAuthN(LocalDb.getUid(), payLoad, context.getResources().getString(R.string.enabling_access), true, false, new SuccessCallback() {
            @Override
            public void success(JSONObject result) {
                // The "other" status is saved as "enabled" first, so the buttons are redrawn from
                // the new state.
                LocalDb.updateLockStatus(workOrderData, "other", "enabled");
                refreshButtonStates("enabled", "other");
                showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.access_enabled));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void standDown() {
        if(WorkOrderListing.networkActivityInProgress){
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
        if (WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("other", workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        Log.d(TAG, "standDown Nolock");
        final Map payLoad = new Hashtable<String, String>();
        payLoad.put("eventName", "mtn-global-stand-down");
        payLoad.put("siteAccessId", workOrderData.getSiteAccessId());
        payLoad.put("lockType", "other");
        doAuthN(LocalDb.getUid(), payLoad, context.getResources().getString(R.string.stand_down_in_process), true, false, new SuccessCallback() {
            @Override
            public void success(JSONObject result) {
                // updateLockStatus reports whether the local record changed. If it did, the whole
                // screen is refreshed; if not, only the buttons are set to the completed state.
                boolean updated = LocalDb.updateLockStatus(workOrderData, "other", "completed");
                Log.d(TAG,"Global stand-down successful "+result);
                showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.global_stand_down_completed));
                if (updated)
                    refreshUI();
                else
                    refreshButtonStates("completed", "other");
            }
        });
    }

    @Override
    public void requestAccess() {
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
        if (WorkOrderOptions.getWOStateFromStatus(Utility.getLockSpecificStatus("other", workOrderData)).equalsIgnoreCase("history")) {
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
            return;
        }
        Log.d(TAG, "requestAccess Nolock");
        final Map payLoad = new Hashtable<String, String>();
        payLoad.put("eventName", "mtn-request-access");
        payLoad.put("siteAccessId", workOrderData.getSiteAccessId());
        payLoad.put("lockType", "other");
        // Unlike the other two actions, a successful request only shows a confirmation and writes
        // no local status.
        doAuthN(LocalDb.getUid(), payLoad, context.getResources().getString(R.string.granting_access), true, false, new SuccessCallback() {
            @Override
            public void success(JSONObject result) {
                showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.cliq_access_granted));
            }
        });
    }
}
