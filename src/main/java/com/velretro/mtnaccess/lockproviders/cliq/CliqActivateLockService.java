/*
 * Runs a started service that registers one process-wide listener with the Cliq SDK for key
 * activation requests and decides, for each request, whether to answer with a PIN or ignore it.
 * The decision reads the stored pin-change flag from LocalDb and, when the lock manager holds a
 * last lock, its actAuthJustDone flag. When the user is not authenticated, it posts a notification
 * asking them to hold the key and hands the connection to the last lock for authentication. The
 * static standDownDone flag is cleared on each start and set in finishService, so the listener
 * ignores requests once the service is destroyed.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivate;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateError;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;

public class CliqActivateLockService extends Service {

    final String TAG = "CliqActivateLockService";
    public static final String CHANNEL_ID = "CliqActivate";
    private static final String CHANNEL_NAME = "MTN Access Cliq";
    private static final String CHANNEL_DESC = "MTN Access Cliq";
    /**
     * Static so it outlives one service instance; nothing in this class sets it back to null, so
     * the SDK init below runs at most once per process.
     */
    static BleCliqKeyActivate.GlobalListener globalListener;
    /**
     * Checked first by the listener; while true, every activation request is ignored.
     */
    static boolean standDownDone = false;

    public CliqActivateLockService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    Notification notification;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "Started the background service");
        Utility.clearNotificationCenter(CliqActivateLockService.this);
        listenForActivationRequest();
        // Cleared after registration; a listener kept from an earlier run starts answering
        // requests again from this point.
        standDownDone = false;
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the stand-down flag; the static listener stays registered and only ignores later
        // requests.
        finishService();
    }

    void listenForActivationRequest()
    {
        Log.d(TAG, "Prep for listeneing for global listener for activation request "+globalListener);
        // Only the first call registers; later calls just log the current listener and return.
        if( globalListener == null) {
            Log.d(TAG, "Started listening");
            // The assignment inside the argument stores the listener in the static field before
            // init receives it.
            BleCliqKeyActivate.init(CliqActivateLockService.this, globalListener = new BleCliqKeyActivate.GlobalListener() {
                @Override
                public void onActivationRequestReceived(BleCliqKeyConnection connection, BleCliqKeyActivate.Request request) {

                    if( standDownDone)
                    {
                        Log.d(TAG, "On Activation request rec for lock thats already stood down so ignoring the request");
                        request.ignore();
                        return;
                    }

                    // Once the PIN has been changed, the new PIN is sent only when the app is open
                    // and the user has just authenticated.
                    if (LocalDb.getCliqKeyPinChangeDone()) {
                        Log.d(TAG, "On Activation request rec. Trying to do verification");

                        // A manager instance with a non-null lastCliqLock is what this code treats
                        // as the app being in the foreground.
                        if (CliqBLELockManagement.getInstance() != null && CliqBLELockManagement.getInstance().lastCliqLock != null) {

                            Log.d(TAG, "Looks like the app is already in foreground");

                            // Only let the lock proceed if the user was authenticated moments ago
                            if(CliqBLELockManagement.getInstance().actAuthJustDone) {
                                Log.d(TAG, "User was just authenticated few moments ago so proceeding ahead with the activation");
                                request.proceed(CliqLock.newPin);
                            } else {
                                Log.d(TAG, "User needs to be authenticated for the activation to proceed hence ignoring the request");
                                // The request is ignored, and the last lock is asked to
                                // authenticate using this same connection; the cast assumes
                                // lastCliqLock is a CliqLock.
                                setMessage(getText(R.string.hold_cliq_key).toString(), false);
                                request.ignore();
                                ((CliqLock) CliqBLELockManagement.getInstance().lastCliqLock).doAuthNForAutoActivationSensing(connection, CliqActivateLockService.this);
                            }
                        } else {
                            Log.d(TAG, "Looks like the app is in closed so trying to just set the message in the notification center and ignoring the request");
                            setMessage(getText(R.string.hold_cliq_key).toString(), false);
                            request.ignore();
                        }

                    } else {
                        // Before the PIN change is recorded, activation proceeds with no
                        // authentication check.
                        Log.d(TAG, "On Activation request rec. Proceeding with the pin request");

                        if (LocalDb.getCliqKeyPinChangeDone())
                            request.proceed(CliqLock.newPin);
                        else
                            request.proceed(CliqLock.defaultInitialPin);
                    }
                }

                @Override
                public void onActivationWrongPin(BleCliqKeyConnection connection, BleCliqKeyActivate.Request request,
                                                 BleCliqKeyActivateError error) {
                    // Wrong PIN, success and failure are only logged; none of them changes this
                    // service's state.
                    Log.d(TAG, "On Activation Wrong Pin "+error.toString());
                }

                @Override
                public void onActivationSuccess(BleCliqKeyConnection connection) {
                    Log.d(TAG, "On Activation Success");
                }

                @Override
                public void onActivationFailure(BleCliqKeyConnection connection, BleCliqKeyActivateError error) {
                    Log.d(TAG, "On Activation Failure "+error.toString());
                }
            });
        }
    }



    /**
     * Posts notification id 1, which opens WorkOrderListing when tapped; each call replaces the
     * previous message, and removeForeground first drops foreground state and its notification.
     */
    void setMessage(String message, boolean removeForeground)
    {
        if( removeForeground)
            stopForeground(true);

        Intent notificationIntent = new Intent(CliqActivateLockService.this, WorkOrderListing.class);
        // Brings an existing WorkOrderListing instance to the front instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(CliqActivateLockService.this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(CliqActivateLockService.this, getString(R.string.notification_channel_id));
        // Dismiss Notification
        mBuilder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.transparent_just_mtn)
                .setContentTitle("Cliq Key Activation")
                .setContentText(message).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent).setContentInfo("Info");
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the id comes from the same string resource the
        // builder uses, not from CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel(getString(R.string.notification_channel_id),
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            androidChannel.setDescription(CHANNEL_DESC);
            androidChannel.setShowBadge(true);
            androidChannel.canShowBadge();
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);
            androidChannel.enableVibration(true);
            androidChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

            notificationManager.createNotificationChannel(androidChannel);
        }
        notificationManager.notify(1, mBuilder.build());
    }

    /**
     * Does not unregister the SDK listener; the flag alone makes it ignore later requests.
     */
    void finishService()
    {
        Log.d(TAG, "Finishing the background activation service");
        standDownDone = true;
        stopForeground(true);

    }
}
