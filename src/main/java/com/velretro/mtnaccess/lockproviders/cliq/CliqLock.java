/*
 * Runs the on-site flows for one work order's electronic key: enabling access on the server,
 * granting access by authenticating and then updating and activating a Bluetooth key with PINs,
 * and standing down. Each public entry point first checks a set of guards (another network call
 * running, another activity running, location and Bluetooth on, work order not in history). It
 * then finds a remembered key through the shared CliqBLELockManagement singleton, connecting it
 * when needed, and authenticates through doAuthN. Only after a successful authentication does it
 * run the key operations. The two PIN fields and cliqRemoteUrl are static, so a later offline
 * activation reuses whatever the last online success stored. Failures are shown as an error dialog
 * and logged as an analytics event.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.MTNAccess;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.BLEOperationCallback;
import com.velretro.mtnaccess.lockproviders.Lock;
import com.velretro.mtnaccess.lockproviders.SuccessCallback;
import com.velretro.mtnaccess.model.WorkOrderOptions;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A Lock subclass whose callbacks run inside the inherited context. Every runOnUiThread call casts
 * that context to AppCompatActivity, so setContext must receive an activity of that type before
 * any flow starts.
 */
public class CliqLock extends Lock {

   /**
    * Event names passed to cliqOperationError so that the analytics log records which step failed:
    * key lookup, PIN change and activation, deactivation, connect, or key update.
    */
   static final String EVENT_GETCLIQ_KEY = "CliqGetKey";
   static final String EVENT_CHANGE_PIN_AND_ACTIVATE = "CliqChangePINAndAct";
   static final String EVENT_DEACTIVATE_KEY = "CliqDeactivateKey";
   static final String EVENT_CONNECT_DEV = "CliqConnect";
   static final String EVENT_UPDATE_KEY = "CliqUpdateKey";

   final String TAG = "MTNAccessApp - CliqLock";
   /**
    * Values matched against Message.what in mHandler; any other value is ignored.
    */
   static final int ON_WRONG_PIN = 1;
   static final int ON_ACTIVATION_FAILURE = 2;
   static final int ON_ACTIVATION_SUCCESS = 3;
   /**
    * Remote URL taken from the last online authentication response. It is written to LocalDb only
    * after a key update succeeds, and it may be null when the response lacks it.
    */
   static String cliqRemoteUrl;
   public CliqLock(String lockName) {
      super(lockName);
   }

   /**
    * The PIN the key is changed to on activation. Being static, it outlives this instance, and the
    * offline path activates with the value the last online run set.
    */
   static PinCode newPin;
   /**
    * The PIN expected to be on the key before the change. It comes either from the server's
    * initialPin or, on a rotation, from the PIN stored locally.
    */
   static PinCode defaultInitialPin;

   @Override
   public void setContext(Context context) {
      super.setContext(context);
   }

   /**
    * Same grant flow as requestAccess, but without the work order completion check.
    */
   public void enableAccess1() {
      // A network call elsewhere in the listing or an activity already running makes this a silent
      // no-op, so taps cannot stack overlapping flows.
      if (WorkOrderListing.networkActivityInProgress)
         return;
      if (isActivityInProgress()) {
         Log.d(TAG, "Activity already in progress so not going for the new one");
         return;
      }
      if(!Utility.isLocationEnabled(context)){
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_location_off));
         return;
      }
      if (!Utility.isBluetoothEnabled()) {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_bluetooth_off));
         return;
      }
      // Registers this lock on the shared manager before any key work, so the manager can refer
      // back to the lock that started the operation.
      CliqBLELockManagement.getInstance(context).lastCliqLock = this;
      Log.d(TAG, "requestAccess");

      // An empty or null list means no key has been remembered, which sends the flow straight to
      // the "key not connected" error at the end.
      List<BleCliqKeyConnection> allKeys = CliqBLELockManagement.getInstance(context).geRememberedDevices();
      if (allKeys != null && allKeys.size() > 0) {
         showLoadingProgress("Loading", context.getResources().getString(R.string.granting_access));
         CliqBLELockManagement.getInstance(context).getCliqKeyToAccess(new ConnectedDeviceCallback() {
            @Override
            public void onSuccess(BleCliqKeyConnection connection) {
               // A key that is already connected skips connectDevice. Otherwise it is connected
               // first, and the same network check follows in both branches.
               if (connection.getState() == BleCliqConnectionState.CONNECTED) {
                  //check network connectivity first
                  iCryptoCore.isConnectionAvailable(context, iCryptoCore.CONNETION_CHECK_TIMEOUT, new iCryptoCallback() {
                                                       @Override
                                                       public void onSuccess(JSONObject result) {
                                                          //Online Authentication can be done
                                                          Log.d(TAG, "Connection available");
                                                          // Network reachable: the key update is allowed and
                                                          // offline authentication is not. The two flags are
                                                          // always passed as opposites.
                                                          proceedWithFidoAndKeyUpdattion(connection,false,true);
                                                       }

                                                       @Override
                                                       public void onFailure(iCryptoError error) {
                                                          //Offline Authentication to be used
                                                          Log.d(TAG, "Connection not available");
                                                          // Network unreachable: offline authentication is
                                                          // allowed, and the key update step is skipped in
                                                          // favour of direct activation.
                                                          proceedWithFidoAndKeyUpdattion(connection,true, false);
                                                       }
                  }
                  );
               } else {
                  // The false argument is passed the same way by every connectDevice call in this
                  // class.
                  CliqBLELockManagement.getInstance(context).connectDevice(connection, false, new ConnectedDeviceCallback() {
                     @Override
                     public void onSuccess(BleCliqKeyConnection connection) {
                        //check network connectivity first
                        iCryptoCore.isConnectionAvailable(context, iCryptoCore.CONNETION_CHECK_TIMEOUT, new iCryptoCallback() {
                                                             @Override
                                                             public void onSuccess(JSONObject result) {
                                                                //Online Authentication can be done
                                                                Log.d(TAG, "Connection available");
                                                                proceedWithFidoAndKeyUpdattion(connection,false,true);
                                                             }

                                                             @Override
                                                             public void onFailure(iCryptoError error) {
                                                                //Offline Authentication to be used
                                                                Log.d(TAG, "Connection not available");
                                                                proceedWithFidoAndKeyUpdattion(connection,true, false);
                                                             }
                        }
                        );
                     }

                     @Override
                     public void onError(String errorMsg) {
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                              cliqOperationError(errorMsg,EVENT_CONNECT_DEV,workOrderData.getSiteAccessId());
                           }
                        });
                     }
                  });
               }
            }

            @Override
            public void onError(String errorMsg) {
               // The lookup failure hides the "Loading" dialog before the error dialog is shown in
               // its place.
               hideLoadingProgress();
               showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
               cliqOperationError(errorMsg,EVENT_GETCLIQ_KEY,workOrderData.getSiteAccessId());
            }
         });
      } else {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_cliq_key_not_connected));
      }
   }

   /**
    * Only records server-side enablement. Bluetooth is not checked because no key is touched here.
    */
   @Override
   public void enableAccess() {
      // Guard order matters. The cheap in-progress checks come first, then device settings, then
      // the work order state, so that an error dialog is never stacked on a running flow.
      if (WorkOrderListing.networkActivityInProgress)
         return;
      if (isActivityInProgress()) {
         Log.d(TAG, "Activity already in progress so not going for the new one");
         return;
      }
      if (!Utility.isLocationEnabled(context)) {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_location_off));
         return;
      }

      // Check if WO is completed
      String status = Utility.getLockSpecificStatus("cliq", workOrderData);
      // The lock-specific status is mapped to a state. "history" (compared ignoring case) means
      // the work order is finished, so no server call is made.
      String lockState = WorkOrderOptions.getWOStateFromStatus(status);
      if (lockState.equalsIgnoreCase("history")) {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
         return;
      }

      Log.d(TAG, "enableAccess cliq");

      // Request body identifying the action and the work order. The same three keys are used by
      // every doAuthN call in this class, with only eventName changing.
      Map<String, String> postParams = new Hashtable<String, String>();
      postParams.put("eventName", "mtn-enable-access");
      postParams.put("siteAccessId", workOrderData.getSiteAccessId());
      postParams.put("lockType", "cliq");

      // The two false flags mean no offline authentication is allowed for enablement. The success
      // callback runs only after the server accepts the request.
      doAuthN(LocalDb.getUid(), postParams, context.getResources().getString(R.string.enabling_access), false, false, new SuccessCallback() {
         @Override
         public void success(JSONObject json) {
            //Set in local storage as enabled
            LocalDb.updateLockStatus(workOrderData, "cliq", "pending-enabled");
            // Resetting the key updation flag forces the next online grant to run updateKey again
            // before activating.
            LocalDb.updateIsKeyUpdationDone(workOrderData,false);
            // The "pending-enabled" status is written to LocalDb first and then passed to the
            // button refresh, so the buttons reflect the stored state.
            refreshButtonStates("pending-enabled", "cliq");
            showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.access_enabled));
         }
      });
   }

   /**
    * Full grant flow: guards, then key lookup, connect if needed, network probe, and then
    * proceedWithFidoAndKeyUpdattion for authentication and key operations.
    */
   @Override
   public void requestAccess() {
      if (WorkOrderListing.networkActivityInProgress)
         return;
      if (isActivityInProgress()) {
         Log.d(TAG, "Activity already in progress so not going for the new one");
         return;
      }
      if (!Utility.isLocationEnabled(context)) {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_location_off));
         return;
      }
      if(!Utility.isBluetoothEnabled()){
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_bluetooth_off));
         return;
      }
      // Check if WO is completed
      String status = Utility.getLockSpecificStatus("cliq", workOrderData);
      String lockState = WorkOrderOptions.getWOStateFromStatus(status);
      if (lockState.equalsIgnoreCase("history")) {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
         return;
      }
      // Registered only after all guards pass, so a rejected request leaves the previous lock on
      // the manager untouched.
      CliqBLELockManagement.getInstance(context).lastCliqLock = this;
      Log.d(TAG, "requestAccess Cliq");

      List<BleCliqKeyConnection> allKeys = CliqBLELockManagement.getInstance(context).geRememberedDevices();
      if (allKeys != null && allKeys.size() > 0) {
         showLoadingProgress("Loading", context.getResources().getString(R.string.granting_access));
         // The manager selects which remembered key to use. Each error in the chain is reported
         // with the event name of the step that failed.
         CliqBLELockManagement.getInstance(context).getCliqKeyToAccess(new ConnectedDeviceCallback() {
            @Override
            public void onSuccess(BleCliqKeyConnection connection) {
               if (connection.getState() == BleCliqConnectionState.CONNECTED) {
                  Log.d(TAG, "Key is already connected so doing the fido now");
                  //check network connectivity first
                  iCryptoCore.isConnectionAvailable(context, iCryptoCore.CONNETION_CHECK_TIMEOUT, new iCryptoCallback() {
                                                       @Override
                                                       public void onSuccess(JSONObject result) {
                                                          //Online Authentication can be done
                                                          Log.d(TAG, "Connection available");
                                                          proceedWithFidoAndKeyUpdattion(connection,false, true);
                                                       }

                                                       @Override
                                                       public void onFailure(iCryptoError error) {
                                                          //Offline Authentication to be used
                                                          Log.d(TAG, "Connection not available");
                                                          proceedWithFidoAndKeyUpdattion(connection,true, false);
                                                       }
                  }
                  );
               } else {
                  Log.d(TAG, "Key found but not connected so trying to connect first");
                  // The connected connection delivered to the callback, cliqconnection, is the one
                  // used from here on, not the stale one from the lookup.
                  CliqBLELockManagement.getInstance(context).connectDevice(connection, false, new ConnectedDeviceCallback() {
                     @Override
                     public void onSuccess(BleCliqKeyConnection cliqconnection) {
                        Log.d(TAG, "Cliq key connected so checking the network connection now");
                        //check network connectivity first
                        iCryptoCore.isConnectionAvailable(context, iCryptoCore.CONNETION_CHECK_TIMEOUT, new iCryptoCallback() {
                           @Override
                           public void onSuccess(JSONObject result) {
                              //Online Authentication can be done
                              Log.d(TAG, "Connection available");
                              proceedWithFidoAndKeyUpdattion(cliqconnection,false,true);
                           }

                           @Override
                           public void onFailure(iCryptoError error) {
                              //Offline Authentication to be used
                              Log.d(TAG, "Connection not available");
                              proceedWithFidoAndKeyUpdattion(cliqconnection,true,false);
                           }

                        });

                     }

                     @Override
                     public void onError(String errorMsg) {
                        // The callback may arrive off the main thread, so the dialog and the
                        // logging are posted to the UI thread.
                        Log.d(TAG, "Error connecting Cliq key connected so checking the network connection now");
                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                              cliqOperationError(errorMsg,EVENT_CONNECT_DEV,workOrderData.getSiteAccessId());
                           }
                        });
                     }
                  });
               }
            }

            @Override
            public void onError(String errorMsg) {
               hideLoadingProgress();
               showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
               cliqOperationError(errorMsg,EVENT_GETCLIQ_KEY,workOrderData.getSiteAccessId());
            }
         });

      } else {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_cliq_key_not_connected));
      }
   }

   /*Authenticates and then activates an already connected key with the stored PINs.
   After a successful authentication, a new one is not required for the next minute.*/
   public void doAuthNForAutoActivationSensing( BleCliqKeyConnection connection, Context ctxt){
      // Unlike the other entry points, only the network flag is checked here, since this path is
      // entered for a key that is already connected.
      if (WorkOrderListing.networkActivityInProgress)
         return;
      ((AppCompatActivity) context).runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // The "mtn-request-access" event is the same one the manual grant sends, so the server
            // sees both as access requests.
            Map<String, String> postParams = new Hashtable<String, String>();
            postParams.put("eventName", "mtn-request-access");
            postParams.put("siteAccessId", workOrderData.getSiteAccessId());
            postParams.put("lockType", "cliq");

            // The first flag is true, so this authentication may complete offline. The activation
            // below reuses the static PINs and does not fetch new ones.
            doAuthN(LocalDb.getUid(), postParams, context.getResources().getString(R.string.granting_access), true,false, new SuccessCallback() {
               @Override
               public void success(JSONObject json) {

                  // Uses the ctxt argument and not the lock's context, so the notification center
                  // of the caller's context is cleared.
                  Utility.clearNotificationCenter(ctxt);
                  Log.d(TAG, "Activation authentication successfully completed so marking it as not required again for the next 1 min");
                  // Set on the singleton fetched without a context, which assumes the manager was
                  // already created. The flag stays true for 60 000 ms (1 × 60 × 1000).
                  CliqBLELockManagement.getInstance().actAuthJustDone = true;
                  // A new Timer is created on each success; its task only clears the flag and does
                  // not cancel anything.
                  Timer actAuthTimer = new Timer();
                  actAuthTimer.schedule(new TimerTask() {
                     @Override
                     public void run() {
                        Log.d(TAG, "Setting the authentication as required now for activation");
                        CliqBLELockManagement.getInstance().actAuthJustDone = false;
                     }
                  }, 1 * 60 * 1000);

                  showLoadingProgress("Loading", context.getResources().getString(R.string.granting_access));
                  // The final 0 argument is passed the same way by every
                  // changeDefaultPINAndActivate and deActivateKey call in this class.
                  CliqBLELockManagement.getInstance(context).changeDefaultPINAndActivate(connection, defaultInitialPin, newPin, 0, new BLEOperationCallback() {
                     @Override
                     public void onSuccess() {
                        hideLoadingProgress();
                        showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.cliq_access_granted));
                     }

                     @Override
                     public void onError(String errorMsg) {
                        hideLoadingProgress();
                        showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                        cliqOperationError(errorMsg,EVENT_CHANGE_PIN_AND_ACTIVATE,workOrderData.getSiteAccessId());
                     }
                  });
               }
            });
         }
      });
   }

   /**
    * allowOffline relaxes authentication, and isNetworkAvailable enables the server PIN read and
    * the key update. Callers always pass them as opposites.
    */
   private void proceedWithFidoAndKeyUpdattion( BleCliqKeyConnection connection,final boolean allowOffline,final boolean isNetworkAvailable){
      Log.d(TAG, "Attempting the FIDO AuthN");
      ((AppCompatActivity) context).runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Built inside the UI-thread runnable, because doAuthN shows dialogs and callers may
            // reach this method from SDK or network callbacks.
            Map<String, String> postParams = new Hashtable<String, String>();
            postParams.put("eventName", "mtn-request-access");
            postParams.put("siteAccessId", workOrderData.getSiteAccessId());
            postParams.put("lockType", "cliq");

            // The second false flag is the same in every doAuthN call here. Only the offline flag
            // varies between flows.
            doAuthN(LocalDb.getUid(), postParams, context.getResources().getString(R.string.granting_access), allowOffline, false, new SuccessCallback() {
               @Override
               public void success(JSONObject json) {
                  // Shown again after authentication so that the user sees progress during the
                  // Bluetooth steps that follow.
                  showLoadingProgress("Loading", context.getResources().getString(R.string.granting_access));

                  Log.d(TAG, "Starting the background service");
                  // The activation service is started before the PIN checks, so it is also running
                  // when a missing PIN or a key error ends the flow.
                  Intent intent = new Intent(context, CliqActivateLockService.class);
                  context.startService(intent);

                  if(isNetworkAvailable) {
                     //The update from server will have the PIN and URL
                     String initialPinFromServer = json.optString("initialPin","");
                     // optString with an empty default turns a missing key into "", which the
                     // check below treats as missing.
                     String newPinFromServer = json.optString("newPin","");
                     // A null default means an absent URL stays null and is later saved that way.
                     cliqRemoteUrl = json.optString("cliqRemoteUrl",null);
                     Log.d(TAG,"Initial and new pins returned by server");
                     // Any empty PIN ends the flow before the static PINs are touched, so the
                     // values from a previous run remain in place.
                     if(initialPinFromServer == null || newPinFromServer == null || initialPinFromServer.equalsIgnoreCase("") || newPinFromServer.equalsIgnoreCase("")){
                        showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_cliq_key_pin_missing));
                        return;
                     }
                     //If a PIN change was done earlier and the stored new PIN differs from the one returned,
                     //the key still has the stored PIN, so it becomes the current pin to be changed to the returned new pin.
                     //Otherwise the initial pin returned is assumed to be the pin on the key.
                     String currentPin = LocalDb.getCliqNewPIN();
                     // Worked case: the stored new PIN is A and the server now returns B, which
                     // differs from A. The key is changed from A to B. If the server still returns
                     // A, the server's initialPin and newPin are used as given. The comparison
                     // ignores case.
                     if(currentPin != null && !currentPin.equalsIgnoreCase(newPinFromServer)){
                        Log.d(TAG,"Looks like the PIN rotation is requested by server");
                        // The flag is cleared so that the PIN change runs. The stored PIN changes
                        // only once the key has taken the new one, so if the key update or the
                        // change fails, the next online run comes back here with the stored PIN.
                        LocalDb.saveCliqKeyPinChangeDone(false);
                        // The stored PIN is read again here; it equals currentPin. For example,
                        // stored "1111" and server newPin "2222" give the change "1111" to "2222",
                        // and the server's initialPin is ignored.
                        int[] initialPinValue = Utility.convertStringToIntArray(LocalDb.getCliqNewPIN());
                        int[] newPinValue = Utility.convertStringToIntArray(newPinFromServer);
                        defaultInitialPin = new PinCode.Builder().withDigits(initialPinValue).build();
                        newPin = new PinCode.Builder().withDigits(newPinValue).build();

                     }else {
                        // No stored PIN, or the stored one matching the server's newPin, means the
                        // key is taken to still carry the server's initialPin.
                        int[] initialPinValue = Utility.convertStringToIntArray(initialPinFromServer);
                        int[] newPinValue = Utility.convertStringToIntArray(newPinFromServer);
                        defaultInitialPin = new PinCode.Builder().withDigits(initialPinValue).build();
                        newPin = new PinCode.Builder().withDigits(newPinValue).build();
                     }
                  }
                  // The update runs only when the network is available and this work order has not
                  // yet been updated. Otherwise activation goes straight to the PIN change,
                  // subject to the check below.
                  if(isNetworkAvailable && !workOrderData.getIsKeyUpdationDone()){
                     Log.d(TAG, "Network available so trying to do the key updation first");
                     // Update first, then activate. The remote URL and the "done" flag are saved
                     // only after the update succeeds, so a failed update is retried on the next
                     // online grant.
                     CliqBLELockManagement.getInstance(context).updateKey(connection, new BLEOperationCallback() {
                        @Override
                        public void onSuccess() {
                           Log.d(TAG, "Update success");
                           // The URL from the same response that supplied the PINs is persisted,
                           // pairing them with this update.
                           LocalDb.saveCliqRemoteUrl(cliqRemoteUrl);
                           LocalDb.updateIsKeyUpdationDone(workOrderData, true);
                           // Chained inside the update's success callback, so activation never
                           // runs on a key whose update failed.
                           CliqBLELockManagement.getInstance(context).changeDefaultPINAndActivate(connection, defaultInitialPin, newPin, 0, new BLEOperationCallback() {
                              @Override
                              public void onSuccess() {
                                 hideLoadingProgress();
                                 showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.cliq_access_granted));
                              }

                              @Override
                              public void onError(String errorMsg) {
                                 hideLoadingProgress();
                                 showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                                 cliqOperationError(errorMsg,EVENT_CHANGE_PIN_AND_ACTIVATE,workOrderData.getSiteAccessId());
                              }
                           });
                        }

                        @Override
                        public void onError(String errorMsg) {
                           // Reported under EVENT_UPDATE_KEY; the "done" flag stays false.
                           Log.d(TAG, "Update key error "+errorMsg);
                           ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 hideLoadingProgress();
                                 cliqOperationError(errorMsg,EVENT_UPDATE_KEY,workOrderData.getSiteAccessId());
                                 // The literal "reconnect" from the manager (compared ignoring
                                 // case) is replaced by a localized disconnected-key message. Any
                                 // other text is shown as given.
                                 if(errorMsg.equalsIgnoreCase("reconnect"))
                                    showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_cliq_key_disconnected));
                                 else
                                    showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                              }
                           });
                        }
                     });
                  }else {
                     //activation without network needs a completed key updation
                     if(!workOrderData.getIsKeyUpdationDone()){
                        // Reached with or without network once the update is done. If the update
                        // was never done and there is no network, activation is refused because
                        // there is no server data to update the key with.
                        showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_key_updation_required));
                        return;
                     }

                     //directly activate the key with the last PIN from the server
                     Log.d(TAG, "No Network available or key updation is done so directly trying to do the key activation");
                     // Uses the static PINs. Online they were just set above; offline they hold
                     // whatever the last online success in this process set.
                     CliqBLELockManagement.getInstance(context).changeDefaultPINAndActivate(connection, defaultInitialPin, newPin, 0, new BLEOperationCallback() {
                        @Override
                        public void onSuccess() {
                           hideLoadingProgress();
                           showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.cliq_access_granted));
                        }

                        @Override
                        public void onError(String errorMsg) {
                           // Here the error is logged before the dialogs change, which is the
                           // reverse of the other activation error handlers; the visible result is
                           // the same.
                           cliqOperationError(errorMsg,EVENT_CHANGE_PIN_AND_ACTIVATE,workOrderData.getSiteAccessId());
                           hideLoadingProgress();
                           showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                        }
                     });
                  }
               }
            });
         }
      });
   }

   /**
    * Stand-down. Guards and key lookup match requestAccess, then the key is deactivated if it was
    * ever updated, and then the global stand-down is authenticated.
    */
   @Override
   public void standDown() {
      if (WorkOrderListing.networkActivityInProgress)
         return;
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
      // Check if WO is completed
      String status = Utility.getLockSpecificStatus("cliq", workOrderData);
      String lockState = WorkOrderOptions.getWOStateFromStatus(status);
      if (lockState.equalsIgnoreCase("history")) {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_wo_completed));
         return;
      }
      // Registered on the manager only after every guard passes, as in requestAccess.
      CliqBLELockManagement.getInstance(context).lastCliqLock = this;
      Log.d(TAG, "standDown Cliq");

      List<BleCliqKeyConnection> allKeys = CliqBLELockManagement.getInstance(context).geRememberedDevices();

      // An empty or null remembered list shows the "key not connected" error and skips
      // authentication entirely.
      if (allKeys != null && allKeys.size() > 0) {
         showLoadingProgress("Loading", context.getResources().getString(R.string.stand_down_in_process));
         CliqBLELockManagement.getInstance(context).getCliqKeyToAccess(new ConnectedDeviceCallback() {
            @Override
            public void onSuccess(BleCliqKeyConnection connection) {
               // A key that was never updated for this work order is not deactivated. Only the
               // server-side stand-down is authenticated.
               if(!workOrderData.getIsKeyUpdationDone()){
                  Log.d(TAG,"Directly doing the fido for stand-down without de-activation as key updation has not happened yet");
                  performFidoAndDoGlobalStanddown();
               }else {
                  Log.d(TAG,"Doing key de-activation first");
                  // Deactivation requires a connection, so an unconnected key goes through
                  // connectDevice first. The deactivate callback chain is the same in both
                  // branches.
                  if (connection.getState() == BleCliqConnectionState.CONNECTED) {
                     // The stand-down authentication is posted to the UI thread only on a
                     // successful deactivation. A failure stops the flow, and the lock status is
                     // not changed.
                     CliqBLELockManagement.getInstance(context).deActivateKey(connection, 0, new BLEOperationCallback() {
                        @Override
                        public void onSuccess() {
                           ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 performFidoAndDoGlobalStanddown();
                              }
                           });
                        }

                        @Override
                        public void onError(String errorMsg) {
                           ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 cliqOperationError(errorMsg,EVENT_DEACTIVATE_KEY,workOrderData.getSiteAccessId());
                                 showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                              }
                           });
                        }
                     });
                  } else {
                     // The connection returned by connectDevice shadows the outer one and is the
                     // one deactivated.
                     CliqBLELockManagement.getInstance(context).connectDevice(connection, false, new ConnectedDeviceCallback() {
                        @Override
                        public void onSuccess(BleCliqKeyConnection connection) {
                           CliqBLELockManagement.getInstance(context).deActivateKey(connection, 0, new BLEOperationCallback() {
                              @Override
                              public void onSuccess() {
                                 ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                       performFidoAndDoGlobalStanddown();
                                    }
                                 });
                              }

                              @Override
                              public void onError(String errorMsg) {
                                 ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                       cliqOperationError(errorMsg,EVENT_DEACTIVATE_KEY,workOrderData.getSiteAccessId());
                                       showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                                    }
                                 });
                              }
                           });
                        }

                        @Override
                        public void onError(String errorMsg) {
                           ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                 showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
                                 cliqOperationError(errorMsg,EVENT_CONNECT_DEV,workOrderData.getSiteAccessId());
                              }
                           });
                        }
                     });
                  }
               }
            }

            @Override
            public void onError(String errorMsg) {
               hideLoadingProgress();
               showLoadingProgress(context.getResources().getString(R.string.error_title), errorMsg);
               cliqOperationError(errorMsg,EVENT_GETCLIQ_KEY,workOrderData.getSiteAccessId());
            }
         });

      } else {
         showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_cliq_key_not_connected));
      }
   }

   /**
    * Authenticates the "mtn-global-stand-down" event with offline allowed, then marks the lock
    * "completed" locally and stops the activation service.
    */
   private void performFidoAndDoGlobalStanddown(){
      Map<String, String> postParams = new Hashtable<String, String>();
      postParams.put("eventName", "mtn-global-stand-down");
      postParams.put("siteAccessId", workOrderData.getSiteAccessId());
      postParams.put("lockType", "cliq");

      // Offline is allowed here, so stand-down can complete without network when doAuthN accepts
      // it.
      doAuthN(LocalDb.getUid(), postParams, context.getResources().getString(R.string.stand_down_in_process), true, false, new SuccessCallback() {
         @Override
         public void success(JSONObject json) {
            showLoadingProgress(context.getResources().getString(R.string.success_title), context.getResources().getString(R.string.cliq_stand_down_completed));
            //Set in local storage
            boolean needFullRefresh = LocalDb.updateLockStatus(workOrderData, "cliq", "completed");
            // This stops the service that proceedWithFidoAndKeyUpdattion starts on a successful
            // grant.
            Log.d(TAG, "Stopping the background service");
            Intent intent = new Intent(context, CliqActivateLockService.class);
            context.stopService(intent);

            // The boolean returned by updateLockStatus chooses between a full UI refresh and
            // updating only the button states.
            if (needFullRefresh) {
               refreshUI();
            } else {
               refreshButtonStates("completed", "cliq");
            }
         }
      });
   }

   /**
    * Sends a "cliqOperationError" analytics event with user, error text, step name and site access
    * id as the reference.
    */
   public void cliqOperationError(String err, String eventName, String siteAccessId){
      Log.d(TAG,"Logging operations error "+err);
      // Any exception from building or sending the event is caught and logged, so analytics
      // failures never break the calling flow.
      try {
         Bundle params = new Bundle();
         params.putString("userID", LocalDb.getUid());
         params.putString("userName", LocalDb.getUserDetails());
         params.putString("error", err);
         params.putString("eventName", eventName);
         params.putString("refNo", siteAccessId);
         MTNAccess.firebaseAnalytics.logEvent("cliqOperationError", params);
      }catch (Exception e){
         Log.d(TAG,"Error logging firebase event "+e);
      }

   }
   /**
    * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
    * that constructs this lock. Wrong PIN and activation failure show their own error dialogs;
    * success only logs.
    */
   Handler mHandler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         // Each message code maps to a fixed localized error. The message payload is not read.
         if(msg.what == ON_WRONG_PIN){
            Log.d(TAG,"Wrong Pin error detection during activation request");
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_cliq_lock_stood_down));
         }else if(msg.what == ON_ACTIVATION_FAILURE){
            Log.d(TAG,"Activation Failure during activation request");
            showLoadingProgress(context.getResources().getString(R.string.error_title), context.getResources().getString(R.string.error_cliq_lock_open_error));
         }
         else if(msg.what == ON_ACTIVATION_SUCCESS){
            Log.d(TAG,"Activation success during activation request");
         }
      }
   };

   /**
    * Forwards activity results to the manager, which handles the Bluetooth-related requests it
    * started.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      CliqBLELockManagement.getInstance(context).onActivityResult(requestCode,resultCode,data);
   }
}
