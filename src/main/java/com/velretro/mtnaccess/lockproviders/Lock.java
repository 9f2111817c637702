/*
 * Base for a work order's locks. It holds the context, the work order data and an optional list
 * card that a lock acts on, and it sends every server event through a FIDO authentication. accept
 * and reject build an event payload and pass it to doAuthN, which initialises the SDK,
 * authenticates and calls back on the UI thread on success; the decision callback then updates
 * LocalDb and redraws the list. Every progress message, result and button change goes to the card
 * when setHolder was called, else to a WorkOrderDetails context, else nowhere. setContext and
 * setWorkOrderData must be called before any action, because these paths read both.
 */
package com.velretro.mtnaccess.lockproviders;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderDetails;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.model.WorkOrderData;
import com.velretro.mtnaccess.viewHolder.WorkOrderViewHolder;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * One lock of a work order. Subclasses do the lock-specific access actions; this base accepts or
 * rejects the work order, sends every event through a FIDO authentication, and shows progress and
 * results on the card it was used from (setHolder) or else on the details screen (the context).
 */
public abstract class Lock {

    /**
     * Fixed per subclass at construction and reported by getLockType; the base class itself never
     * reads it.
     */
    private final String lockType;
    protected Context context;
    protected WorkOrderData workOrderData;
    /**
     * Null unless setHolder was called. While it is set, all UI output goes to this card instead
     * of the details screen.
     */
    protected WorkOrderViewHolder holder;

    public Lock(String lockType) {
        this.lockType = lockType;
    }

    public String getLockType() {
        return lockType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setWorkOrderData(WorkOrderData workOrderData) {
        this.workOrderData = workOrderData;
    }

    public void setHolder(WorkOrderViewHolder holder) {
        this.holder = holder;
    }

    public abstract void enableAccess();

    public abstract void requestAccess();

    public abstract void standDown();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Accepts the whole work order (event mtn-accept); it then moves to the accepted section.
     */
    public void accept() {
        decide("mtn-accept", null, R.string.accepting_work_order, "accepted", R.string.work_order_accepted);
    }

    /**
     * Rejects the whole work order with the reason (event mtn-reject); it then moves to history.
     */
    public void reject(String reason) {
        decide("mtn-reject", reason, R.string.rejecting_work_order, "rejected", R.string.work_order_rejected);
    }

    private void decide(String eventName, String reason, int progressMessage, final String newStatus, final int doneMessage) {
        // Only one event runs at a time. Nothing is sent while the list has network activity or
        // this card or screen still shows an overlay, and the call then returns without any
        // feedback.
        if (WorkOrderListing.networkActivityInProgress || isActivityInProgress()) {
            return;
        }
        // reason is added only on rejection, so an accept payload holds just eventName and
        // siteAccessId.
        Map<String, String> payload = new Hashtable<>();
        payload.put("eventName", eventName);
        payload.put("siteAccessId", workOrderData.getSiteAccessId());
        if (reason != null) {
            payload.put("reason", reason);
        }
        // allowOffline and silent are both false, so a decision needs the server online and shows
        // the user prompt.
        doAuthN(LocalDb.getUid(), payload, context.getString(progressMessage), false, false, new SuccessCallback() {
            @Override
            public void success(JSONObject result) {
                LocalDb.updateWorkOrderStatus(workOrderData, newStatus);
                // This success overlay stays up after the loading overlay is gone, so
                // isActivityInProgress blocks further decisions until it is dismissed.
                showLoadingProgress(context.getString(R.string.success_title), context.getString(doneMessage));
                refreshUI();
            }
        });
    }

    /**
     * Sends the event in payload through a FIDO authentication of userId, after initialising the
     * SDK on this lock's activity. While it runs the loading overlay shows progressMessage. With
     * allowOffline the authentication may be done offline (the event is queued); silent skips the
     * user prompt. On success the overlay is hidden and callback gets the server's answer on the
     * UI thread; on failure the overlay shows the error.
     */
    protected void doAuthN(final String userId, final Map payload, String progressMessage, final boolean allowOffline,
                           final boolean silent, final SuccessCallback callback) {
        // The activity is found by unwrapping context, so a wrapped context also works; the same
        // activity posts the success callback to the UI thread.
        final Activity activity = getActivityFromContext(context);
        showLoadingProgress(context.getString(R.string.loading_title), progressMessage);
        Utility.initICrypto((FragmentActivity) activity, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject initResult) {
                // A null userId is sent as an empty string.
                iCryptoCore.authenticate(userId != null ? userId : "", payload, false, allowOffline, silent, new iCryptoCallback() {
                    @Override
                    public void onSuccess(final JSONObject result) {
                        // Posting here keeps SuccessCallback's promise of the UI thread, whatever
                        // thread the SDK answers on.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingProgress();
                                callback.success(result);
                            }
                        });
                    }

                    @Override
                    public void onFailure(iCryptoError error) {
                        // Failures of init and of authenticate end in the same error overlay, and
                        // callback is not called.
                        showAuthNError(error);
                    }
                });
            }

            @Override
            public void onFailure(iCryptoError error) {
                showAuthNError(error);
            }
        });
    }

    /**
     * Hides the loading overlay first so the error overlay replaces it, using the SDK error's
     * description as the message.
     */
    private void showAuthNError(iCryptoError error) {
        hideLoadingProgress();
        showLoadingProgress(context.getString(R.string.error_title), error.getDescription());
    }

    /**
     * The title picks the overlay's look: loading_title, success_title or error_title.
     */
    protected void showLoadingProgress(final String title, final String message) {
        // Posted through the activity behind context; if no activity can be found, nothing is
        // shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder != null) {
                    holder.showOverlayDialog(title, message);
                } else if (context instanceof WorkOrderDetails) {
                    ((WorkOrderDetails) context).showOverlayDialog(title, message);
                }
            }
        });
    }

    protected void hideLoadingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder != null) {
                    holder.hideOverlayDialog();
                } else if (context instanceof WorkOrderDetails) {
                    ((WorkOrderDetails) context).hideOverlayDialog();
                }
            }
        });
    }

    /**
     * True while the card or screen shows an overlay (an operation or its result).
     */
    protected boolean isActivityInProgress() {
        // The card's state wins over the screen's, matching where showLoadingProgress draws. With
        // neither a card nor a details screen, nothing counts as in progress.
        if (holder != null) {
            return holder.isShowingOverlayDialog();
        }
        return context instanceof WorkOrderDetails && ((WorkOrderDetails) context).isShowingOverlayDialog();
    }

    /**
     * Lets subclasses set the lock buttons for status on whichever card or screen this lock shows
     * on.
     */
    protected void refreshButtonStates(final String status, final String lockType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (holder != null) {
                    holder.setLockStatus(status, lockType);
                } else if (context instanceof WorkOrderDetails) {
                    ((WorkOrderDetails) context).setLockStatus(status, lockType);
                }
            }
        });
    }

    /**
     * Redraws the work-order list from the local store: the list this lock was used from, or the
     * open list behind the details screen.
     */
    protected void refreshUI() {
        // From the details screen, the list is reached through the static
        // WorkOrderListing.context; if that is not a listing, nothing is redrawn.
        if (context instanceof WorkOrderListing) {
            ((WorkOrderListing) context).refreshUI();
        } else if (WorkOrderListing.context instanceof WorkOrderListing) {
            ((WorkOrderListing) WorkOrderListing.context).refreshUI();
        }
    }

    protected Activity getActivityFromContext(Context context) {
        // Walks the base-context chain until it finds an Activity. It returns null for an
        // application context or any other chain without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Every UI update of this class goes through here, so all of them are dropped without notice
     * when no activity is reachable.
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = getActivityFromContext(context);
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }
}
