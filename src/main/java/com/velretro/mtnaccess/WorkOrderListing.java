/*
 * Shows the user's work orders from the local database and refreshes them from the server through
 * three chained requests for the assigned, approved and history categories. refreshDataFromNetwork
 * gets tokens, marks stored records, and after a one-second delay starts getSiteAccessRequests at
 * category 0. Each successful response is stored through LocalDb, and its callback then asks for
 * the next category. After category 2 succeeds, the flagged records are deleted and refreshUI
 * rebuilds the list. The static networkActivityInProgress flag and the 30-second networkTimer
 * watchdog are shared by these methods, and refreshUI does nothing while the flag is set. Token
 * errors and other errors each have their own retry counter, which is carried through the whole
 * chain.
 */
package com.velretro.mtnaccess;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.fcm.MTNFirebaseMessagingService;
import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.model.Response;
import com.velretro.mtnaccess.model.WorkOrderData;
import com.velretro.mtnaccess.model.WorkOrderOptions;
import com.velretro.mtnaccess.net.Url;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields are public and are filled in onCreate, so none of them may be used before
 * setContentView has run.
 */
public class WorkOrderListing extends AppCompatActivity {
    final String TAG = "WorkOrderListing";
    public RecyclerView recyclerView;
    /**
     * Set at the start of a network refresh. It is cleared when category 2 succeeds, when generic
     * retries run out, when a token download fails, by the 30-second watchdog, and in onDestroy.
     * Because it is static, the value is shared by every instance of this screen.
     */
    public static boolean networkActivityInProgress = false;
    public ImageView imgRightMenu;
    public LinearLayout overlay_msg_layout1;
    public NestedScrollView scroll_view;
    public WorkOrderRecyclerViewAdapter adapter;
    public ProgressBar overlay_pbar1;
    public ImageView overlay_imageView1;
    public TextView overlay_msg_tv1;
    /**
     * When non-null, it receives every activity result that reaches onActivityResult, after
     * iCryptoCore has seen it.
     */
    public Lock lock; //Represents a lock
    public static AppCompatActivity context;
    /**
     * Becomes true only after all three categories have been fetched. onResume uses it so that a
     * return from the background refreshes only a screen that has finished its first full load.
     */
    boolean fetchedAllDataOnce = false;

    NotificationReceiver notificationReceiver;
    /**
     * tokenExpiryCounter starts at 0, so fresh tokens are fetched at counter values 0, 1 and 2.
     * The third failure with an expired token, at counter 3, shows the invalid-token dialog
     * instead.
     */
    static final int MAX_TOKEN_EXPIRY_COUNTER = 3;

    /**
     * Holds the lists from the latest fetch: one setter per category, called as each category
     * arrives.
     */
    Response response;
    SwipeRefreshLayout swipeRefreshLayout;
    Toolbar toolbar;
    /**
     * Holds the 30-second watchdog of the current refresh. refreshUI cancels it and sets it to
     * null once data has been shown, so a late watchdog cannot clear the spinner of a newer
     * refresh.
     */
    static Timer networkTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchedAllDataOnce = false;
        // Shared preferences must be set up before LocalDb.isEmpty and the token calls below use
        // LocalDb.
        LocalDb.initiateSharedPreferences(getApplicationContext());

        // The static context lets a lock reach the open list; onDestroy clears it.
        context = this;
        setContentView(R.layout.activity_work_order_listing);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        notificationReceiver = new NotificationReceiver(this);
        overlay_msg_layout1 = findViewById(R.id.overlay_msg_layout1);
        overlay_pbar1 = findViewById(R.id.overlay_pbar1);
        overlay_imageView1 = findViewById(R.id.overlay_imageView1);
        overlay_msg_tv1 = findViewById(R.id.overlay_msg_tv1);
        scroll_view = findViewById(R.id.scroll_view);
        imgRightMenu = toolbar.findViewById(R.id.right_menu1);
        imgRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new OverLayDialogbox(WorkOrderListing.this).openViewOptionsMenuDialog();
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull calls refreshDataFromNetwork even while a fetch is running; that call returns at
        // once, and the spinner set here is cleared later by refreshUI or the watchdog.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDataFromNetwork(false);
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        adapter = new WorkOrderRecyclerViewAdapter(this);


        // The full overlay is shown by default. refreshDataFromNetwork hides it again when it runs
        // in background mode.
        overlay_msg_layout1.setVisibility(View.VISIBLE);
        response = new Response();


        // With an empty database the overlay stays up, and errors are shown on it. Otherwise the
        // cached list is drawn first, the swipe spinner marks the background refresh, and errors
        // during that refresh show no overlay message.
        if (LocalDb.isEmpty()) {
            Log.d(TAG, "Local db does not contain any data so first pulling the data from server");
            refreshDataFromNetwork(true);
        } else {
            Log.d(TAG, "Local db contains data so showing it and pulling the new data in the background");
            refreshUI();
            swipeRefreshLayout.setRefreshing(true);
            refreshDataFromNetwork(false);
        }

        // The receiver registered for the "push_refresh" broadcast is unregistered in onDestroy,
        // so the two calls must stay paired.
        MTNFirebaseMessagingService.context = this;
        registerReceiver(notificationReceiver, new IntentFilter("push_refresh"));
        Utility.clearNotificationCenter(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "On destroy called");
        super.onDestroy();
        unregisterReceiver(notificationReceiver);
        // The static fields would otherwise keep this destroyed screen alive.
        if (context == this) context = null;
        if (MTNFirebaseMessagingService.context == this) MTNFirebaseMessagingService.context = null;
        // The flag is static, so it is reset here. Otherwise a fetch started by this screen would
        // leave a newly created screen unable to refresh.
        networkActivityInProgress = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    protected void onResume() {
        super.onResume();
        Utility.clearNotificationCenter(this);
        Log.d(TAG, "In onresume... " + fetchedAllDataOnce);


        // Both conditions are needed. The background flag is cleared only when a full load has
        // already completed, and onActivityResult also clears it, so returning from a result
        // screen does not start a refresh.
        if (MTNAccess.appInBackground && fetchedAllDataOnce) {
            MTNAccess.appInBackground = false;
            Log.d(TAG, "App coming from background to foreground so refreshing the data");
            showIndicatorAndRefreshData();
        }
    }


    /**
     * Marks stored work orders whose end date has passed as expired, unless their status already
     * maps to the history state. Rows with a null or empty end date are skipped. The changes are
     * written in one Realm transaction, so setUpRecyclerView, which calls this before building a
     * new adapter, works on the updated rows.
     */
    void checkTheExpiredAccessRequests() {
        Log.d(TAG, "Check expired site access requests");

        // A quick read checks whether any rows exist at all. Its Realm is closed before the write
        // transaction opens a separate default instance.
        Realm check = LocalDb.getRealm();
        RealmResults<WorkOrderData> results = check.where(WorkOrderData.class).findAll();
        boolean found = results != null && results.size() > 0;
        check.close();


        if (found) {

            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmResults<WorkOrderData> results = realm.where(WorkOrderData.class).findAll();

                        for (WorkOrderData workOrderData : results) {
                            String endDate = workOrderData.getSynopsisFields().getEndDateTime();

                            if (endDate == null || endDate.equalsIgnoreCase("")) {
                                continue;
                            }

                            boolean isExpired = Utility.isGivenDatePassed(endDate);
                            if (isExpired) {
                                String status = WorkOrderOptions.getWOStateFromStatus(workOrderData.getSynopsisFields().getStatus());
                                // A ticket already in history keeps its status. Only active
                                // tickets get the "expired" status and the category derived from
                                // it.
                                if (!status.equalsIgnoreCase("history")) {
                                    Log.d(TAG, "Ticket expired and still active so marking it as expired " + isExpired);
                                    workOrderData.getSynopsisFields().setStatus("expired");
                                    workOrderData.setWo_category(WorkOrderOptions.getWOStateFromStatus("expired"));
                                } else {
                                    Log.d(TAG, "Not marking the ticket as expired again because it was already marked as archived before");
                                }
                            }

                        }
                    }
                });
            } finally {
                // The Realm is closed in finally, so it is released even if the transaction
                // throws.
                if (realm != null) {
                    realm.close();
                }
            }
        }
    }


    void showIndicatorAndRefreshData() {

        Log.d(TAG, "in showIndicatorAndRefreshData " + adapter.getHolder());

        // While the adapter's holder shows a user message, the refresh is retried every 4 seconds
        // on a new Timer thread until the message is gone.
        if (adapter.getHolder() != null && adapter.getHolder().isUserMessageDisplaying()) {
            Log.d(TAG, "Some user message is already being displayed on the UI so cannot do refresh UI at this time hence delaying it");
            Timer updateUITimer = new Timer();
            updateUITimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showIndicatorAndRefreshData();
                }
            }, 4000);
            return;
        }


        // The timer retry runs off the main thread, so the spinner and the refresh are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshDataFromNetwork(false);
            }
        });

    }

    void refreshDataFromNetwork(final boolean showProgressIndicator) {
        Log.d(TAG, "In refresh data from network");

        //Check if network activity is already in progress
        if (networkActivityInProgress) {
            Log.d(TAG, "Data already being fetched so not doing it again");
            return;
        }
        networkActivityInProgress = true;


        //Create a timer which unfreezes the UI if the data is not fetched even after 30 seconds
        networkTimer = new Timer();

        // The watchdog clears only the flag and the spinner; it does not stop the requests already
        // sent. Calls to refreshUI cancel it.
        networkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Waited enough for the network so forcing to unfreeze the elements");
                        networkActivityInProgress = false;
                        swipeRefreshLayout.setRefreshing(false);

                    }
                });
            }
        }, 30000);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In first-load mode (true) the full overlay covers the list. In background mode
                // the overlay is hidden, so the cached list stays visible under the swipe spinner.
                if (showProgressIndicator) {
                    overlay_msg_layout1.setVisibility(View.VISIBLE);
                } else {
                    overlay_msg_layout1.setVisibility(View.GONE);
                }

            }
        });



        // Passing false here is the normal token request; the expired-token path below asks again
        // with true.
        LocalDb.getAccessTokens(this, false, new iCryptoCallback() {
            @Override
            public void onSuccess(JSONObject tokensDict) {

                if (showProgressIndicator) hideErrormsg();
                Log.d(TAG, "Got the tokens");
                final String access_token = tokensDict.optString("access_token", ""); //we are leaving it empty if access token is null.
                String id_token = tokensDict.optString("id_token");
                if (id_token != null) {
                    final String name = LocalDb.saveUserDetails(id_token);
                    LocalDb.populateMTNUserObjFromJWTAndSaveInDb(id_token);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = findViewById(R.id.username);
                            tv.setText("Welcome " + name);
                        }
                    });

                }


                //Mark all the work orders as not to be deleted before pulling the data.
                LocalDb.markFirstAllAsNotToBeDeleted();

                Timer timer = new Timer();
                // After a one-second delay, category 0 is started from the Timer thread with both
                // retry counters at zero. getSiteAccessRequests moves itself to the UI thread.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getSiteAccessRequests(0, 0, access_token,
                                showProgressIndicator, 0);
                    }
                }, 1000);
            }

            @Override
            public void onFailure(final iCryptoError iCryptoError) {

                // The error is shown on the overlay only in first-load mode. The in-progress flag
                // is not cleared on this path, so a new refresh is possible only after the
                // 30-second watchdog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logTokenFetchingError(iCryptoError.getDescription());
                        Log.d(TAG, "Tokens failure" + iCryptoError.toString());
                        if (showProgressIndicator) {
                            overlay_msg_layout1.setVisibility(View.GONE);
                            showErrormsg("Got error while fetching the tokens so cannot proceed " + iCryptoError.getDescription());
                        }
                    }
                });


            }
        });
    }

    /**
     * Fetches one category and, on success, moves to the next by calling itself. Categories are 0
     * assigned, 1 approved and 2 history; any other value gives an empty URL and status. Both
     * counters are passed on unchanged to the next category, so the retry budget is shared across
     * the chain. For example, two failures in category 0 leave only one generic retry for
     * categories 1 and 2.
     */
    void getSiteAccessRequests(final int retryCounter, final int tokenExpiryCounter,
                               final String token, final boolean showProgressAnimation, final int category) {

        final String url;
        final String wo_status;

        switch (category) {
            case 0:
                //Assigned requests
                url = Url.url_assigned;
                wo_status = "assigned";
                break;
            case 1:
                //Approved requests.
                url = Url.url_accepted;
                wo_status = "approved";
                break;
            case 2:
                //Historical requests.
                url = Url.url_history;
                wo_status = "history";
                break;
            default:
                url = "";
                wo_status = "";
        }

        // Callers include a Timer thread and network callbacks, so the overlay change and the
        // request start are posted to the UI thread.
        WorkOrderListing.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "In site access requests " + url + "," + showProgressAnimation + "," + wo_status);


                Log.d(TAG, "In site access requests token is " + (token.isEmpty() ? "empty" : "present"));

                if (showProgressAnimation) {
                    overlay_msg_layout1.setVisibility(View.VISIBLE);
                }
                Map<String, String> headers = new HashMap<String, String>();
                // With an empty token the header is sent as "Bearer " alone. The server's
                // bad-request or unauthorized answer then leads to the token-refresh path below.
                headers.put("Authorization", "Bearer " + token);


                iCryptoCore.getHTTPReq(url, headers, WorkOrderListing.this, new iCryptoCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        Log.d(TAG, "In got work order data success " + category + "," + url + "," + showProgressAnimation + " jsonObject: " + jsonObject);
                        JSONArray jArr;
                        try {
                            Log.d(TAG, "getHTTPReq Json: " + jsonObject.toString());

                            // getJSONArray throws if "elements" is missing.
                            jArr = jsonObject.getJSONArray("elements");

                            List<WorkOrderData> workOrderList = getWorkOrderListFromJsonArray(jArr);

                            // Every item gets the category it was fetched under before being
                            // stored. With an empty status no branch matches, but the list is
                            // still passed to LocalDb.
                            if (wo_status.equals("assigned")) {
                                setWOCurrentState(workOrderList, "assigned");
                                response.setAssignedRequests(workOrderList);
                            } else if (wo_status.equals("approved")) {
                                setWOCurrentState(workOrderList, "approved");
                                response.setApprovedRequests(workOrderList);
                            } else if (wo_status.equals("history")) {
                                setWOCurrentState(workOrderList, "history");
                                response.setHistoricalRequests(workOrderList);
                            }

                            LocalDb.updateWorkOrderRecords(workOrderList);


                            // The flag must be cleared before refreshUI runs, because refreshUI
                            // returns early while the flag is set.
                            if (category >= 2) { //Last category data is also fetched

                                Log.d(TAG, "Fetched all the data from network");
                                fetchedAllDataOnce = true;
                                networkActivityInProgress = false;

                                LocalDb.deleteDeletedWorkOrders();

                                refreshUI();
                                Utility.clearNotificationCenter(WorkOrderListing.this);
                            } else {

                                Log.d(TAG, "Fetching data for next category " + (category + 1));
                                getSiteAccessRequests(retryCounter, tokenExpiryCounter, token,
                                        showProgressAnimation, category + 1);
                            }
                        } catch (Exception e) {
                            Log.d("jsonObject : ", "JSONException" + e.toString());
                            // An answer without its elements or with unreadable items is handled
                            // as a failed request.
                            onFailure(iCryptoError.unknownServerError);
                        }


                    }

                    @Override
                    public void onFailure(iCryptoError iCryptoError) {

                        Log.d(TAG, "Get site access request failed iCryptoError: " + iCryptoError.toString());

                        // Either of these errors is treated as an expired token: new tokens are
                        // requested, and the same category is retried with tokenExpiryCounter
                        // raised by one while retryCounter stays the same.
                        if (iCryptoError == iCryptoError.badRequestServerError || iCryptoError == iCryptoError.unauthorized) {
                            //Token must have got expired so trying to fetch new tokens.
                            Log.d(TAG, "Get site access request failed with bad request. Looks like the tokens got expired. So getting new tokens " + url + "," + wo_status);
                            if (tokenExpiryCounter < MAX_TOKEN_EXPIRY_COUNTER) {

                                logTokenExpireEvent(token);
                                LocalDb.getAccessTokens(WorkOrderListing.this, true, new iCryptoCallback() {
                                    @Override
                                    public void onSuccess(JSONObject tokensDict) {

                                        final String access_token = tokensDict.optString("access_token", ""); //we are leaving it empty if access token is null.
                                        // The retry needs a non-empty access token. If it is
                                        // empty, the chain stops here without clearing the flag,
                                        // which the watchdog then clears.
                                        if (!access_token.equalsIgnoreCase("")) {
                                            String id_token = tokensDict.optString("id_token");
                                            if (id_token != null) {
                                                final String name = LocalDb.saveUserDetails(id_token);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        TextView tv = findViewById(R.id.username);
                                                        tv.setText("Welcome " + name);
                                                    }
                                                });

                                            }
                                            Log.d(TAG, "Got the fresh tokens so trying to get the last SARs again");
                                            getSiteAccessRequests(retryCounter, tokenExpiryCounter + 1,
                                                    access_token, showProgressAnimation, category);
                                        } else {
                                            Log.d(TAG, "Got the fresh tokens but access token is missing so bailing out");
                                        }

                                    }

                                    @Override
                                    public void onFailure(final iCryptoError iCryptoError) {


                                        Log.d(TAG, "Tokens failure" + iCryptoError.toString());
                                        // The spinner and flag are cleared on the UI thread, so
                                        // the user can pull again without waiting for the
                                        // watchdog.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                logTokenDownloadingError(iCryptoError.toString());
                                                swipeRefreshLayout.setRefreshing(false);
                                                networkActivityInProgress = false;
                                            }
                                        });

                                    }
                                });

                            } else {
                                Log.d(TAG, "Max retries exhausted for getting the tokens so showing an error");
                                // At this point tokenExpiryCounter has reached 3. The dialog and
                                // the analytics event end the chain, and the flag stays set until
                                // the watchdog clears it.
                                showTokenInvalidError();
                                logTokensRefreshError(token);
                            }


                        } else if (retryCounter < 3) {
                            logTokenFetchingError(iCryptoError.toString());

                            Log.d(TAG, "Get site access request failed for " + url + "," + iCryptoError.toString());
                            getSiteAccessRequests(retryCounter + 1, tokenExpiryCounter,
                                    token, showProgressAnimation, category);


                        } else {

                            //The pull has failed even after the max retries so we cannot forcefully delete the data.
                            //There is possibility of records to be deleted still hanging around but this is better than deleting and not showing data.
                            Log.d(TAG, "Error Fetching all the data from network");
                            // The flag is cleared first so that refreshUI is not ignored and
                            // redraws from the database as it stands, without the deletion step.
                            networkActivityInProgress = false;

                            refreshUI();
                            Log.d(TAG, "Get site access request failed multiple times so bailing out " + url + "," + iCryptoError.toString());
                            if (showProgressAnimation) {
                                showErrormsg("Unable to Get Work Order Data From Server..");
                            }

                        }

                    }
                });
            }
        });


    }

    /**
     * Sends a tokensFetchingError analytics event with the stored user id, the user details and
     * the error text.
     */
    private void logTokenFetchingError(String error) {

        Log.d(TAG, "Logging tokens fetching error event");

        Bundle bundle = new Bundle();
        bundle.putString("userID", LocalDb.getUid());
        bundle.putString("userName", LocalDb.getUserDetails());
        bundle.putString("error", error);
        MTNAccess.firebaseAnalytics.logEvent("tokensFetchingError", bundle);
    }

    /**
     * Same payload as the fetching-error event, logged as tokensDownloadingError when a token
     * download fails on the expired-token path.
     */
    private void logTokenDownloadingError(String error) {

        Log.d(TAG, "Logging tokens downloading error event");

        Bundle bundle = new Bundle();
        bundle.putString("userID", LocalDb.getUid());
        bundle.putString("userName", LocalDb.getUserDetails());
        bundle.putString("error", error);
        MTNAccess.firebaseAnalytics.logEvent("tokensDownloadingError", bundle);
    }

    private void logTokenExpireEvent(String token) {

        Log.d(TAG, "Logging tokens expiry event");

        Bundle bundle = new Bundle();
        bundle.putString("userID", LocalDb.getUid());
        bundle.putString("userName", LocalDb.getUserDetails());
        //Limit the token string otherwise even long string is truncated.
        bundle.putString("token", token.substring(0, Math.min(token.length(), 99)));
        MTNAccess.firebaseAnalytics.logEvent("tokenExpired", bundle);
    }

    /**
     * Called only when the expired-token retries are used up. It logs the same user fields and a
     * token cut to 99 characters.
     */
    private void logTokensRefreshError(String token) {

        Log.d(TAG, "Logging tokens refresh error event");

        Bundle bundle = new Bundle();
        bundle.putString("userID", LocalDb.getUid());
        bundle.putString("userName", LocalDb.getUserDetails());
        //Limit the token string otherwise even long string is truncated.
        bundle.putString("token", token.substring(0, Math.min(token.length(), 99)));
        MTNAccess.firebaseAnalytics.logEvent("tokenRefreshError", bundle);
    }


    /**
     * Posts the dialog to the UI thread, so it may be called from network callbacks. Any exception
     * from building or showing the dialog is logged and dropped.
     */
    public void showTokenInvalidError() {
        Log.d(TAG, "Showing invalid tokens error");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    new AlertDialog.Builder(WorkOrderListing.this)
                            .setTitle(getResources().getString(R.string.error_title))
                            .setMessage(getResources().getString(R.string.token_retry_error))
                            .setNegativeButton(android.R.string.ok, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } catch (Exception e) {
                    Log.d(TAG, "Error showing the dialog");
                }


            }
        });

    }


    //This method is called from multiple places to update the UI with the data from locally stored db.
    //We should make sure that this doesn't get called while we are fetching the data from network as that will anyways call it again.
    public void refreshUI() {

        // The running chain calls refreshUI itself once it clears the flag, so calls made in the
        // meantime can be dropped.
        if (networkActivityInProgress) {
            //Some network activity is in progress. Do not do anything
            Log.d(TAG, "Data from network is already being pulled so ignoring the refreshUI");
            return;
        }

        //Also check if it can be updated or not.
        if (adapter.getHolder() != null && adapter.getHolder().isUserMessageDisplaying()) {
            Log.d(TAG, "Some user message is already being displayed on the UI so cannot do refresh UI at this time hence delaying it");
            Timer updateUITimer = new Timer();
            updateUITimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshUI();
                }
            }, 4000);
            return;
        }


        // Data is about to be shown, so the watchdog is no longer needed. Cancelling it stops it
        // from clearing the spinner of a later refresh.
        if (networkTimer != null) {
            Log.d(TAG, "Invalidating the network timer");
            networkTimer.cancel();
            networkTimer = null;
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String name = LocalDb.getUserDetails();
                // This call is already on the UI thread, so runOnUiThread runs the inner block at
                // once, before the spinner is stopped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = findViewById(R.id.username);
                        tv.setText("Welcome " + name);
                    }
                });
                swipeRefreshLayout.setRefreshing(false);

                setUpRecyclerView();
                overlay_msg_layout1.setVisibility(View.GONE);
                Log.d(TAG, "refreshUI called..");

            }
        });
    }

    public void setUpRecyclerView() {

        Log.d(TAG, "setUpRecyclerView called..");

        // Expiry is written to the database first, so the new adapter, created after it, sees the
        // updated statuses.
        checkTheExpiredAccessRequests();
        // A new adapter replaces the old one on every call, so the adapter field always holds the
        // latest one, and holder checks elsewhere apply to it.
        adapter = new WorkOrderRecyclerViewAdapter(this);
        adapter.setContentExpanded();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // Connect the adapter and the recycler view:
        recyclerView.setAdapter(adapter);


    }

    /**
     * Overwrites the category of every item in the list in place; an empty list is left unchanged.
     */
    public void setWOCurrentState(List<WorkOrderData> workOrderDataList, String woState) {
        for (WorkOrderData workOrderData : workOrderDataList) {
            workOrderData.setWo_category(woState);
        }
    }

    /**
     * The TypeToken keeps the generic List type for Gson. A parse error throws, and the caller in
     * onSuccess catches it and treats it as a failed request.
     */
    public List<WorkOrderData> getWorkOrderListFromJsonArray(JSONArray jArr) {
        Gson gson = new Gson();
        final Type type = new TypeToken<List<WorkOrderData>>() {}.getType();
        return gson.fromJson(jArr.toString(), type);
    }

    /**
     * Posted to the UI thread, so it can be called from any thread. The progress bar is hidden, so
     * the overlay shows only the icon and the message.
     */
    public void showErrormsg(final String msg) {

        Log.d(TAG, "In error " + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                overlay_pbar1.setVisibility(View.GONE);
                overlay_msg_layout1.setVisibility(View.VISIBLE);
                overlay_imageView1.setVisibility(View.VISIBLE);
                overlay_msg_tv1.setVisibility(View.VISIBLE);
                overlay_msg_tv1.setText(msg);
            }
        });
    }


    /**
     * Hides the overlay, icon and text but leaves the progress bar's visibility as it was.
     */
    public void hideErrormsg() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                overlay_msg_layout1.setVisibility(View.GONE);
                overlay_imageView1.setVisibility(View.GONE);
                overlay_msg_tv1.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing the flag here, before onResume runs, keeps a return from a result screen from
        // counting as a return from the background.
        MTNAccess.appInBackground = false;
        Log.d(TAG, "On Activity result");
        iCryptoCore.onActivityResult(requestCode, resultCode, data);
        if (lock != null)
            lock.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed to iCryptoCore only; the lock receives activity results
        // but not permission results.
        iCryptoCore.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
