/*
 * Bound to the one list screen given at construction; on a matching broadcast it calls that
 * screen's refresh and ignores any other action.
 */
package com.velretro.mtnaccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by the list screen for "push_refresh", which the messaging service broadcasts when a
 * push message arrives; it refreshes the open list from the server.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private final WorkOrderListing activity;

    public NotificationReceiver(WorkOrderListing activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing on the constant avoids a NullPointerException when the intent has no action.
        if ("push_refresh".equals(intent.getAction())) {
            Log.d("NotificationReceiver", "Push message arrived so refreshing the work orders");
            activity.showIndicatorAndRefreshData();
        }
    }
}
