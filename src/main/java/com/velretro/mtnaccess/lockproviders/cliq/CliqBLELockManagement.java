/*
 * Finds a Bluetooth CLIQ key for the current activity, connects to it, and runs key update, PIN
 * change, activation and deactivation on it. A key is taken from MAC addresses remembered in
 * LocalDb when any are still known to the SDK. Otherwise a scan fills a picker screen. A single
 * shared instance holds the current Context, which is cast to AppCompatActivity, along with the
 * scanned device list, the picker adapter and the connection being set up. SDK listener results
 * are moved to the UI thread and passed to ConnectedDeviceCallback or BLEOperationCallback. Picker
 * outcomes reach the stored callback only through onActivityResult. PIN failures become localized
 * messages, which handlePINErrors uses to update the stored "PIN change done" flag that steers
 * changeDefaultPINAndActivate.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.assaabloy.cliq.sdk.CliqConnectSdk;
import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.key.BleCliqCylinderOpenResult;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionError;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionList;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateOperation;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyChangePinError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyChangePinOperation;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyDeactivateError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyDeactivateOperation;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateError;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateOperation;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.BLEOperationCallback;
import com.velretro.mtnaccess.lockproviders.Lock;

import java.util.ArrayList;
import java.util.List;

/**
 * Used as a singleton: the private constructor leaves getInstance(Context) as the only way to
 * create it, and every method reads the shared fields below.
 */
public class CliqBLELockManagement {

    /**
     * Listener on the known-connection list during a scan; scan sets it, and stopScanning
     * unregisters it and sets it to null.
     */
    BleCliqKeyConnectionList.Listener listListener;
    /**
     * refreshScanningUI treats a null adapter as "no picker on screen" and launches one; a
     * non-null adapter is only notified. scan, dismissAlertDialog and the cancel path reset it to
     * null so the next refresh opens the picker again.
     */
    DeviceListAdapter adapter;
    /**
     * Known-connection list taken from the connection manager in scan; kept after stopScanning,
     * which only removes the listener.
     */
    BleCliqKeyConnectionList list;
    /**
     * Replaced on every getInstance(Context). It must be an AppCompatActivity, because it is cast
     * to one to post to the UI thread and to start and finish activities.
     */
    private Context context;
    /**
     * Callback of the latest scan, picker launch or device selection; onActivityResult reports
     * cancel or selection to it.
     */
    public ConnectedDeviceCallback callback;
    /**
     * Connection that connectDevice is setting up. The cancel path in onActivityResult sets it to
     * null, and both connection listener handlers then drop their event.
     */
    BleCliqKeyConnection currentConnection;
    /**
     * Listener registered on currentConnection; set to null once it has been unregistered after a
     * final connected or error event.
     */
    BleCliqKeyConnection.Listener connectionListener;
    /**
     * Shared instance; null until the first getInstance(Context).
     */
    static CliqBLELockManagement cliqBleLockManagement;
    /**
     * Request codes are sent to the picker both as the "requestCode" extra and as the
     * startActivityForResult code; onActivityResult branches on the scanning (10) and
     * connected-list (11) codes.
     */
    final public static int BLE_SCANNING_DEVICE_LIST_REQUEST_CODE = 10;
    final static int BLE_CONNECTED_DEVICE_LIST_REQUEST_CODE = 11;
    final public static int BLE_PAIRING_INSTRUCTIONS_REQUEST_CODE = 12;
    static final String TAG = "BLELockManagement";
    static KProgressHUD hud;
    /**
     * Rows shown by the picker. scan fills it from onAdded and onRemoved events, and
     * deviceSelectionFromUser replaces it with the caller's list; onActivityResult indexes it by
     * position minus one.
     */
    List<BleCliqKeyConnection> devices = new ArrayList<>();
    public boolean actAuthJustDone = false;
    Lock lastCliqLock;
    static String DEFAULT_REMOTE_URL = "https://lockserver.example:443/CLIQRemote";



    /**
     * Private so that instances come only from getInstance(Context), which also initialises the
     * SDK.
     */
    private CliqBLELockManagement(){

    }

    //get the CliqBLELockManagement instance using this
    //this function can be used when the context is not required
    public static CliqBLELockManagement getInstance() {
        // Returns the shared instance unchanged. It is null until getInstance(Context) has run
        // once, and its context is whatever the last getInstance(Context) call set.
        Log.d(TAG,"get Instance without context "+cliqBleLockManagement);

        return cliqBleLockManagement;
    }

    //get the CliqBLELockManagement instance using this
    public static CliqBLELockManagement getInstance(Context context) {
        Log.d(TAG,"get Instance "+ cliqBleLockManagement);

        // An existing instance only gets the caller's context, so later UI work targets the newest
        // activity. The SDK is initialised only when the instance is first created.
        if(cliqBleLockManagement!=null)
        {
            cliqBleLockManagement.context=context;
        }
        else {
            cliqBleLockManagement=new CliqBLELockManagement();
            cliqBleLockManagement.context=context;

            //init the sdk only in the first instance
            cliqBleLockManagement.initSDK();
        }
        return cliqBleLockManagement;
    }


    // *******************************************************************
    // API exposed to the end users
    //
    //
    // *******************************************************************
    public void getCliqKeyToAccess(final ConnectedDeviceCallback callback){
        // Gives the caller a key without asking when one is remembered; otherwise it starts the
        // scan-and-pick flow, whose result arrives later through connectDevice or
        // onActivityResult.
        Log.d(TAG,"Get Cliq Key to access");


        // geRememberedDevices drops, and deletes from LocalDb, any MAC the manager no longer
        // knows, so every entry here is a live connection object.
        final List<BleCliqKeyConnection> connectedDevices=geRememberedDevices();

        // With one remembered key or with several, the first in LocalDb order is returned; the
        // user is never asked to choose in this path.
        if(connectedDevices!=null && connectedDevices.size()!=0){
            if(connectedDevices.size()==1){
                Log.d(TAG,"Get Cliq Key to access. Found one device and returning");

                //found one device so getting that device to connect
                 ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Delivered through runOnUiThread, so the callback always runs on the UI
                        // thread.
                        callback.onSuccess(connectedDevices.get(0));
                    }
                });
            }
            else if(connectedDevices.size()>=2){
                Log.d(TAG,"Get Cliq Key to access. Found more than one device");
                // Clearing the adapter makes the next refreshScanningUI launch a fresh picker
                // instead of notifying an old one.
                adapter=null;
                //found more than one device so the first remembered device is used
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onSuccess(connectedDevices.get(0));
                    }
                });
            }
        }
        else{
            // With an empty list, scan opens the picker; the callback is kept so a cancel there
            // can report back to it.
            Log.d(TAG,"Get Cliq Key to access. No devices found");
            //no remembered devices

            //open the scanning screen and start scanning
            scan(callback);
        }
    }

    /**
     * Stores the list and callback before starting the picker with code 11. onActivityResult then
     * maps a returned position p to devices.get(p - 1), and a position of 0 counts as a cancel.
     */
    void deviceSelectionFromUser(List<BleCliqKeyConnection> devices,final ConnectedDeviceCallback callback){
        Log.d(TAG,"Device selection launched");
        this.callback=callback;


        this.devices=devices;
        //launch the selection activity
        Intent intent=new Intent(context,CliqkeyScanningActivity.class);
        intent.putExtra("requestCode",BLE_CONNECTED_DEVICE_LIST_REQUEST_CODE);
        ((AppCompatActivity)context).startActivityForResult(intent, BLE_CONNECTED_DEVICE_LIST_REQUEST_CODE);
    }

    /**
     * Can be called repeatedly, because its null checks skip steps already undone. It stops the
     * scanner and detaches the list listener but keeps list itself.
     */
    public void stopScanning(){
        Log.d(TAG,"Stop scanning called ");

        BleCliqScanner scanner=BleCliqScanner.getInstance();
        if(scanner!=null)
        {
            scanner.disableScanning();
        }
        if(list!=null && listListener!=null){
            list.unregisterUiListener(listListener);
        }
        listListener=null;
        Log.d(TAG,"Stop scanner finished");
    }

    public void scan(final ConnectedDeviceCallback callback){



        // Shows or refreshes the picker before the device list is reset. The new devices list
        // starts empty and is filled only by the list listener registered below.
        refreshScanningUI(callback);
        Log.d(TAG,"Scanning started");

        //cleanup
        adapter=null;
        // A fresh list keeps rows from an earlier scan out of this one; picker positions index
        // into this object.
        devices=new ArrayList<>();

        BleCliqScanner scanner=BleCliqScanner.getInstance();
        // The manager is initialised with the scanner on every scan before getKnown is read.
        BleCliqKeyConnectionManager.getInstance().init(context, scanner);

        //get the known and in range devices
        list=BleCliqKeyConnectionManager.getInstance().getKnown();
        Log.d(TAG,"Get known list "+list+","+((list!=null)?list.size():list));

        listListener=new BleCliqKeyConnectionList.Listener() {
            @Override
            public void onAdded(BleCliqKeyConnection connection) {
                Log.d(TAG,"Scaning: Device added "+connection.getBleName());
                // The contains check keeps one row per connection when the same connection is
                // reported as added again.
                if(!devices.contains(connection)){
                    devices.add(connection);
                }
                // Each add or remove goes through refreshScanningUI. A non-null adapter is
                // notified, and a null adapter starts the picker activity again.
                refreshScanningUI(callback);
            }
            @Override
            public void onRemoved(BleCliqKeyConnection connection) {
                Log.d(TAG,"Scaning: Device removed "+connection.getBleName());
                devices.remove(connection);
                refreshScanningUI(callback);
            }
        };
        // The listener is registered before scanning is enabled, so connections added once
        // scanning starts reach devices.
        list.registerUiListener(listListener);
        scanner.enableScanning();
    }

    /**
     * Always switches to the UI thread first. It stores the callback for onActivityResult, then
     * starts the picker with FLAG_ACTIVITY_SINGLE_TOP, so a picker already on top is reused rather
     * than stacked.
     */
    void refreshScanningUI(final ConnectedDeviceCallback callback){
        Log.d(TAG,"In refresh Scanning UI "+adapter);

        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
            public void run() {

                if(adapter!=null){
                    adapter.notifyDataSetChanged();

                }
                else {
                    Log.d(TAG,"Launching the scanning activity");
                    CliqBLELockManagement.this.callback=callback;


                    Intent intent = new Intent(CliqBLELockManagement.this.context, CliqkeyScanningActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("requestCode",BLE_SCANNING_DEVICE_LIST_REQUEST_CODE);
                    ((AppCompatActivity)CliqBLELockManagement.this.context).startActivityForResult(intent,BLE_SCANNING_DEVICE_LIST_REQUEST_CODE);

                }
            }
        });
    }

    /**
     * Handles only the two picker request codes; other codes fall through without any effect.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG,"On Activity result of BLE Lock Management called with "+requestCode+","+resultCode+","+data);
        if(requestCode==BLE_SCANNING_DEVICE_LIST_REQUEST_CODE){
            // For the scanning picker, missing result data maps to 1 rather than 0, so it leaves
            // everything as is. Only an explicit devicePosition of 0, or a result without that
            // extra, runs the cancel cleanup. Any non-zero position does nothing in this method.
            int devicePosition=(data==null)?1:data.getIntExtra("devicePosition",0);
            if(devicePosition==0){
                //user has selected the cancel option
                //clearup
                if(list!=null && listListener!=null){
                    list.unregisterUiListener(listListener);
                }
                if(currentConnection!=null && connectionListener!=null){
                    currentConnection.unregisterUiListener(connectionListener);
                    connectionListener=null;
                    currentConnection=null;
                }

                adapter=null;

                // stopScanning also disables the scanner and clears listListener, which the
                // unregister above does not do.
                stopScanning();

                // The stored callback gets the cancellation as an error string.
                if(callback!=null){
                    callback.onError("User Cancelled the operation");
                }

                // cancelBackToRoot defaults to true. When it is true, the hosting activity is
                // finished with RESULT_OK and finishParentActivity=true for its own caller.
                boolean backToRoot=(data==null)?true:data.getBooleanExtra("cancelBackToRoot",true);

                if(backToRoot){
                    Intent intent=new Intent();
                    intent.putExtra("finishParentActivity",true);
                    ((AppCompatActivity)context).setResult(AppCompatActivity.RESULT_OK,intent);
                    ((AppCompatActivity)context).finish();
                }

            }

        }else if(requestCode==BLE_CONNECTED_DEVICE_LIST_REQUEST_CODE){
            // Without result data (the system back), the selection counts as cancelled.
            int devicePosition=(data==null)?0:data.getIntExtra("devicePosition",0);
            // With no data the position is 0, so a back press here is reported as an error to the
            // callback.
            if(devicePosition==0){
                //user has selected the cancel option
                Log.d(TAG,"Device selection cancelled");
                if(callback!=null){
                    callback.onError("User Cancelled the operation");
                }
            }else{
                // A row returns its position plus one, so this indexes the devices list that
                // deviceSelectionFromUser stored.
                BleCliqKeyConnection connection=devices.get(devicePosition-1);
                // For example, a returned position of 3 picks devices.get(2) from the list saved
                // by deviceSelectionFromUser.
                Log.d(TAG,"Device selection: Device Selected as "+connection.getBleName());

                if(callback!=null){
                    callback.onSuccess(connection);
                }
            }

        }
    }

    /**
     * Registers the listener before calling connect so the first state change is seen. The
     * listener finishes in one of three ways: on CONNECTED it unregisters, saves the MAC and calls
     * onSuccess; on a connection error it unregisters and calls onError; on DISCONNECTED without
     * the scanning UI it behaves as the comment below explains. With showScanningUI, intermediate
     * states only refresh the picker.
     */
    void connectDevice(final BleCliqKeyConnection connection, final boolean showScanningUI, final ConnectedDeviceCallback connectedDeviceCallback){
        Log.d(TAG,"In connect device");

        currentConnection=connection;
        connectionListener=new BleCliqKeyConnection.Listener() {
            @Override
            public void onChanged(BleCliqKeyConnection connection) {

                Log.d(TAG,"Ble Cliq key state changed to "+connection.getState().toString());

                // CONNECTED is handled on the UI thread. The picker opened with code 10 is closed
                // first, before the cancel check, so it closes even when the result is then
                // dropped.
                if(connection.getState() == BleCliqConnectionState.CONNECTED){
                    Log.d(TAG,"Device connected");
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            dismissAlertDialog(BLE_SCANNING_DEVICE_LIST_REQUEST_CODE);
                            // currentConnection is null only after the cancel path in
                            // onActivityResult, so a connect that finishes after the user
                            // cancelled never reaches the callback.
                            if(CliqBLELockManagement.this.currentConnection==null){
                                Log.d(TAG,"Current connection is found null so looks like previous orphand listener callback is called hence ignoring it");
                                return;
                            }

                            //unregistering listener on currentConnection. hence sure the callback is not called after this
                            //and also connectionListener will be null hence not earlier non-null callback would go through
                            currentConnection.unregisterUiListener(connectionListener);
                            // currentConnection itself stays set; only the listener field is
                            // cleared.
                            connectionListener=null;
                            // Saving the MAC lets geRememberedDevices return this key next time,
                            // so getCliqKeyToAccess can skip scanning.
                            String deviceMacAddress=CliqBLELockManagement.this.currentConnection.getMacAddress().toString();
                            Log.d(TAG,"Mac address of connected cliq key is "+deviceMacAddress);

                            if(deviceMacAddress!=null){
                                LocalDb.saveCliqKeyMacAddress(deviceMacAddress);
                            }

                            connectedDeviceCallback.onSuccess(currentConnection);
                        }
                    });
                }else{
                    // Without the scanning UI, CONNECTING, PAIRING, DISCONNECTING and unknown
                    // states are only logged, and the caller waits for a final event.
                    if(connection.getState() == BleCliqConnectionState.CONNECTING){
                        Log.d(TAG,"Device connecting");
                        if(showScanningUI){
                            refreshScanningUI(connectedDeviceCallback);
                        }
                    }
                    else if(connection.getState() == BleCliqConnectionState.PAIRING){
                        Log.d(TAG,"Device pairing");
                        if(showScanningUI){
                            refreshScanningUI(connectedDeviceCallback);
                        }
                    }
                    else if(connection.getState() == BleCliqConnectionState.DISCONNECTING){
                        Log.d(TAG,"Device disconnecting");
                        if(showScanningUI){
                            refreshScanningUI(connectedDeviceCallback);
                        }
                    }
                    else if(connection.getState() == BleCliqConnectionState.DISCONNECTED){
                        Log.d(TAG,"Device disconnected");
                        if(showScanningUI){
                            refreshScanningUI(connectedDeviceCallback);
                        }
                        // With the scanning UI shown, a disconnect only refreshes the screen and
                        // leaves the listener registered. Without it, this listener is removed and
                        // the caller gets an error, and that is the only way a disconnect is
                        // reported.
                        if(!showScanningUI){
                            connection.unregisterUiListener(this);
                            //make a callback with error
                            connectedDeviceCallback.onError(context.getResources().getString(R.string.error_cliq_key_disconnected));
                        }
                    }else{
                        Log.d(TAG,"Some other state of device "+connection.getState());
                        if(showScanningUI){
                            refreshScanningUI(connectedDeviceCallback);
                        }
                    }
                }

            }

            // Cylinder open results are not acted on by this listener.
            @Override
            public void onCylinderOpenResultReceived(BleCliqKeyConnection connection, BleCliqCylinderOpenResult openResult) {

            }

            // Errors are handled on the UI thread with the same cancel check as CONNECTED. The
            // caller gets a message built from the error type and the SDK formatter.
            @Override
            public void onConnectionError(BleCliqKeyConnection connection, final BleCliqKeyConnectionError error) {

                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {

                        Log.d(TAG,"Ble Cliq Key Connection error "+error.toString());

                        if(CliqBLELockManagement.this.currentConnection==null){
                            Log.d(TAG,"Current connection is found null so looks like previous orphand listener callback is called hence ignoring it");
                            return;
                        }

                        //unregistering listener on currentConnection. hence sure the callback is not called after this
                        //and also connectionListener will be null hence not earlier non-null callback would go through
                        CliqBLELockManagement.this.currentConnection.unregisterUiListener(connectionListener);
                        connectionListener=null;



                        connectedDeviceCallback.onError(getConnectionErrorMessage(error));
                    }
                });
            }
        };
        // Registered before connect so no state change from the connect call is missed.
        currentConnection.registerUiListener(connectionListener);
        currentConnection.connect();
    }


    /**
     * Builds the message in three layers: the localized text for the error type, then the command
     * response short string prefixed with "; ", then the formatter's simple text prefixed with ":
     * ". For PIN_WRONG with a response R and formatter text F, the result is "F: R; <pin wrong
     * text>". handlePINErrors finds the localized text inside this string with contains.
     */
    private String getDeActivationErrorMessage(BleCliqKeyDeactivateError error){
        String errorMessage=null;
        BleCliqKeyDeactivateError.Type type =error.getType();
        Log.d(TAG,"Activation error type is "+type);

        switch (type){

            case AUTHENTICATION_FAILED:
                errorMessage=context.getResources().getString(R.string.cliq_key_authentication_failed);
                break;
            case BLE_DISCONNECTED:
                errorMessage=context.getResources().getString(R.string.cliq_key_ble_disconnected);
                break;
            case COMMAND_FAILED:
                errorMessage=context.getResources().getString(R.string.cliq_key_command_failed);
                break;
            case BLE_TIMEOUT:
                errorMessage=context.getResources().getString(R.string.cliq_key_timeout);
                break;

            case NO_KEY:
                errorMessage=context.getResources().getString(R.string.cliq_key_no_key);
                break;

            case PIN_WRONG:
                errorMessage=context.getResources().getString(R.string.cliq_key_pin_wrong);
                break;

            case PIN_CHANGE_NEEDED:
                errorMessage=context.getResources().getString(R.string.cliq_key_pin_changed_needed);

                break;
            case PIN_BLOCKED:

                errorMessage=context.getResources().getString(R.string.cliq_key_pin_blocked);
                break;

            default:
                errorMessage=context.getResources().getString(R.string.cliq_key_unknown_error);
                break;
        }

        Log.d(TAG,"De-Activation Error message is "+errorMessage+","+error.getCommandResponse());
        // The command response is present only for some failures; without it, the localized text
        // stands alone.
        if(error.getCommandResponse()!=null){
            errorMessage=error.getCommandResponse().toShortString()+"; "+errorMessage;
        }

        CliqErrorFormatter formatter=new CliqErrorFormatter();
        Log.d(TAG,"Mag : Key Not De-Activation Successfully "+error.toString());
        Log.d(TAG,"Mag : Key Not De-Activation Successfully "+formatter.simpleFormat(error));

        // The formatter result is prefixed only when non-null, so the message is never prefixed
        // with "null".
        if(formatter.simpleFormat(error)!=null){
            errorMessage=formatter.simpleFormat(error)+": "+errorMessage;
        }
        return errorMessage;
    }

    /**
     * Same three-layer message as deactivation, for activation errors. activateKey feeds it to
     * handlePINErrors, so the PIN texts must stay inside the result unchanged.
     */
    private String getActivationErrorMessage(BleCliqKeyActivateError error){
        String errorMessage=null;
        BleCliqKeyActivateError.Type type =error.getType();
        Log.d(TAG,"Activation error type is "+type);

        switch (type){

            case AUTHENTICATION_FAILED:
                errorMessage=context.getResources().getString(R.string.cliq_key_authentication_failed);
                break;
            case BLE_DISCONNECTED:
                errorMessage=context.getResources().getString(R.string.cliq_key_ble_disconnected);
                break;
            case COMMAND_FAILED:
                errorMessage=context.getResources().getString(R.string.cliq_key_command_failed);
                break;
            case BLE_TIMEOUT:
                errorMessage=context.getResources().getString(R.string.cliq_key_timeout);
                break;

            case NO_KEY:
                errorMessage=context.getResources().getString(R.string.cliq_key_no_key);
                break;

            case PIN_WRONG:
                errorMessage=context.getResources().getString(R.string.cliq_key_pin_wrong);
                break;

            case PIN_CHANGE_NEEDED:
                errorMessage=context.getResources().getString(R.string.cliq_key_pin_changed_needed);

                break;
            case PIN_BLOCKED:

                errorMessage=context.getResources().getString(R.string.cliq_key_pin_blocked);
                break;

            default:
                errorMessage=context.getResources().getString(R.string.cliq_key_unknown_error);
                break;
        }

        Log.d(TAG,"Activation Error message is "+errorMessage+","+error.getCommandResponse());
        if(error.getCommandResponse()!=null){
            errorMessage=error.getCommandResponse().toShortString()+"; "+errorMessage;
        }

        CliqErrorFormatter formatter=new CliqErrorFormatter();
        Log.d(TAG,"Mag : Key Not Activation Successfully "+error.toString());
        Log.d(TAG,"Mag : Key Not Activation Successfully "+formatter.simpleFormat(error));

        if(formatter.simpleFormat(error)!=null){
            errorMessage=formatter.simpleFormat(error)+": "+errorMessage;
        }
        return errorMessage;
    }

    /**
     * Same layering for PIN change failures. Its PIN_WRONG, PIN_CHANGE_NEEDED and PIN_BLOCKED
     * texts decide whether changeDefaultPINAndActivate retries.
     */
    private String getChangePinErrorMessage(BleCliqKeyChangePinError error){
        String errorMessage=null;
        BleCliqKeyChangePinError.Type type=error.getType();
        switch (type) {
            case AUTHENTICATION_FAILED:
                errorMessage=context.getResources().getString(R.string.cliq_key_authentication_failed);
                break;
            case BLE_DISCONNECTED:
                errorMessage=context.getResources().getString(R.string.cliq_key_ble_disconnected);
                break;
            case COMMAND_FAILED:
                errorMessage=context.getResources().getString(R.string.cliq_key_command_failed);
                break;
            case BLE_TIMEOUT:
                errorMessage=context.getResources().getString(R.string.cliq_key_timeout);
                break;

            case NO_KEY:
                errorMessage=context.getResources().getString(R.string.cliq_key_no_key);
                break;

            case PIN_WRONG:
                errorMessage=context.getResources().getString(R.string.cliq_key_pin_wrong);
                break;

            case PIN_CHANGE_NEEDED:
                errorMessage=context.getResources().getString(R.string.cliq_key_pin_changed_needed);

                break;
            case PIN_BLOCKED:

                errorMessage=context.getResources().getString(R.string.cliq_key_pin_blocked);
                break;

            default:
                errorMessage=context.getResources().getString(R.string.cliq_key_unknown_error);
                break;
        }

        Log.d(TAG,"Change PIN Error message is "+errorMessage+","+error.getCommandResponse());

        if(error.getCommandResponse()!=null){
            errorMessage=error.getCommandResponse().toShortString()+"; "+errorMessage;
        }


        CliqErrorFormatter formatter=new CliqErrorFormatter();
        Log.d(TAG,"Mag : Key Not Change PIN Successfully "+error.toString());
        Log.d(TAG,"Mag : Key Not Change PIN Successfully "+formatter.simpleFormat(error));

        if(formatter.simpleFormat(error)!=null){
            errorMessage=formatter.simpleFormat(error)+": "+errorMessage;
        }

        return errorMessage;
    }

    /**
     * Update errors have their own type set, including SERVER and UNLICENSED_MKS, and no PIN
     * cases. updateKey passes the message straight to the caller without handlePINErrors.
     */
    private String getKeyUpdationErrorMessage(BleCliqKeyUpdateError error){
        String errorMessage=null;
        BleCliqKeyUpdateError.Type type=error.getType();

        switch (type) {
            case COMMAND_FAILED:
                errorMessage=context.getResources().getString(R.string.cliq_key_command_failed);
                break;
            case BLE_TIMEOUT:
                errorMessage=context.getResources().getString(R.string.cliq_key_timeout);
                break;

            case BLE_DISCONNECTED:
                errorMessage=context.getResources().getString(R.string.cliq_key_ble_disconnected);
                break;

            case NO_KEY:
                errorMessage=context.getResources().getString(R.string.cliq_key_no_key);
                break;

            case SERVER:
                errorMessage=context.getResources().getString(R.string.cliq_key_server_error);
                break;

            case UNLICENSED_MKS:
                errorMessage=context.getResources().getString(R.string.cliq_key_unlicensed_mks);
                break;

            default:
                errorMessage=context.getResources().getString(R.string.cliq_key_unknown_error);
                break;
        }

        Log.d(TAG,"Key Updation Error message is "+errorMessage+","+error.getCommandResponse());
        if(error.getCommandResponse()!=null){
            errorMessage=error.getCommandResponse().toShortString()+"; "+errorMessage;
        }
        CliqErrorFormatter formatter=new CliqErrorFormatter();
        Log.d(TAG,"Mag : Key Not Updated Successfully "+error.toString());
        Log.d(TAG,"Mag : Key Not Updated Successfully "+formatter.simpleFormat(error));

        if(formatter.simpleFormat(error)!=null){
            errorMessage=formatter.simpleFormat(error)+": "+errorMessage;
        }
        return errorMessage;
    }

    /**
     * Connection errors carry no command response, so only the formatter prefix can be added to
     * the localized text.
     */
    private String getConnectionErrorMessage(BleCliqKeyConnectionError error){
        String errorMessage=null;
        BleCliqKeyConnectionError.Type type=error.getType();

        switch (type) {

            case BLE_TIMEOUT:
                errorMessage=context.getResources().getString(R.string.cliq_key_timeout);
                break;

            case BROKEN_KEY:
                errorMessage=context.getResources().getString(R.string.cliq_key_broken_key);
                break;

            case INVALID_BONDING:
                errorMessage=context.getResources().getString(R.string.cliq_key_invalid_bonding);
                break;


            default:
                errorMessage=context.getResources().getString(R.string.cliq_key_unknown_error);
                break;
        }

        Log.d(TAG,"Connection Error message is "+errorMessage);

        CliqErrorFormatter formatter=new CliqErrorFormatter();
        Log.d(TAG,"Mag : Key Not Connected Successfully "+error.toString());
        Log.d(TAG,"Mag : Key Not Connected Successfully "+formatter.simpleFormat(error));

        if(formatter.simpleFormat(error)!=null){
            errorMessage=formatter.simpleFormat(error)+": "+errorMessage;
        }
        return errorMessage;
    }

    /**
     * finishActivity closes the activity that context started with this request code. Clearing the
     * adapter means the next refreshScanningUI launches the picker again.
     */
    void dismissAlertDialog(int requestCode) {

        Log.d(TAG,"Dismiss Device list activity ");
        ((AppCompatActivity)context).finishActivity(requestCode);

        adapter=null;
    }


    // ******************************************************************
    // For Communication with SDK
    //
    //
    // *******************************************************************
    BleCliqKeyConnection getConnectedDevice(String address) {
        // A null or empty address returns null without asking the manager. Otherwise the manager
        // looks the key up by MacAddress and returns null when it does not know it.
        Log.d(TAG,"Get connected device");

        Log.d(TAG,"Fetched mac address is "+address);


        if(address!=null && !address.equalsIgnoreCase("")){
            //look up the ble key connection by its mac address
            BleCliqKeyConnection connection = BleCliqKeyConnectionManager.getInstance().get(new MacAddress(address));

            Log.d(TAG,"Connected device is "+connection);
            //connection will be null if no key found
            return connection;
        }
        return null;
    }

    List<BleCliqKeyConnection> geRememberedDevices() {
        // Has a side effect: every stored MAC the manager cannot resolve is deleted from LocalDb.
        // For stored [A, B] with A unknown, A is deleted and [B] is returned. The LocalDb order is
        // kept, which decides which key getCliqKeyToAccess picks.
        Log.d(TAG,"Get remembered devices");

        //collect all ble key mac addresses stored in the local DB
        List<String> deviceMacAddresses=LocalDb.getCliqKeyMacAddress();
        List<BleCliqKeyConnection> devices=new ArrayList<>();
        for(int i=0;i<deviceMacAddresses.size();i++){
            BleCliqKeyConnection connection=getConnectedDevice(deviceMacAddresses.get(i));
            if(connection==null){
                LocalDb.deleteCliqKeyMacAddress(deviceMacAddresses.get(i));
            }
            else{
                devices.add(connection);
            }
        }
        return devices;
    }

    void initSDK() {
        // Runs only when getInstance(Context) creates the instance. General SDK init comes before
        // BLE key init.
        Log.d(TAG,"Init Cliq SDK");
        //init cliq sdks
       CliqConnectSdk.init(context);
        CliqConnectSdk.initBleKeys(context);
    }

    void updateKey(BleCliqKeyConnection connection, final BLEOperationCallback callback) {
        // Success and failure are both posted to the UI thread before reaching the callback. A
        // synchronous exception from execute is reported through onError on the calling thread
        // instead.
        Log.d(TAG,"Update key initiated");
        BleCliqKeyUpdateOperation.Listener listener = new BleCliqKeyUpdateOperation.Listener() {
            @Override
            public void onUpdateSuccess(BleCliqKeyConnection bleCliqKey) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG,"Update key success");
                        callback.onSuccess();
                    }
                });

            }

            @Override
            public void onUpdateFailure(BleCliqKeyConnection cliqKey, final BleCliqKeyUpdateError error) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG,"Update key failure "+error);
                        callback.onError(getKeyUpdationErrorMessage(error));

                    }
                });


            }
        };


        BleCliqKeyUpdateOperation operation;
        // A non-empty remote URL in CliqLock selects the constructor that takes the URL; a null or
        // empty one uses the constructor without it.
        if (CliqLock.cliqRemoteUrl != null && !CliqLock.cliqRemoteUrl.equalsIgnoreCase("")) {
            Log.d(TAG,"Updating with remote url as "+CliqLock.cliqRemoteUrl);
            //instantiating the class with remote url to enable data fetch from remote server
            operation = new BleCliqKeyUpdateOperation(context, connection, CliqLock.cliqRemoteUrl, listener);
        }else{
            Log.d(TAG,"Updating without remote url");
            operation = new BleCliqKeyUpdateOperation(context, connection, listener);
        }

        try {
            operation.execute();
        }catch (Exception e){
            Log.d(TAG,"Error executing the key updation operation "+e);
            callback.onError(context.getResources().getString(R.string.cliq_key_update_operation_error));
        }
    }

    /**
     * retry counts automatic attempts and callers start it at 0. A failure is retried only when
     * handlePINErrors returns true and retry < 1, so each chain makes at most one extra attempt.
     * For example, PIN_WRONG at retry 0 sets the flag and retries with 1; a second PIN_WRONG stops
     * and reports the error.
     */
    void activateKey(final PinCode newPin, final BleCliqKeyConnection connection, final int retry, final BLEOperationCallback callback) {
        BleCliqKeyActivateOperation activateOperation = new BleCliqKeyActivateOperation(context, connection, newPin, new BleCliqKeyActivateOperation.Listener() {
            @Override
            public void onActivationSuccess(BleCliqKeyConnection bleCliqKey) {

                // Stored on the SDK callback thread before the UI post.
                // changeDefaultPINAndActivate reads it back when it is later called with a null
                // newPin.
                LocalDb.saveCliqNewPIN(Utility.convertIntArrayToString(newPin.getDigits()));

                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG,"On activation success");
                        callback.onSuccess();
                    }
                });

            }

            @Override
            public void onActivationFailure(final BleCliqKeyConnection bleCliqKey, final BleCliqKeyActivateError error) {

                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG,"On activate error "+error.toString());

                        String errorMessage=getActivationErrorMessage(error);

                        // handlePINErrors updates the stored PIN-change flag even when no retry
                        // follows, which changes the path taken by the next
                        // changeDefaultPINAndActivate.
                        boolean retrying=handlePINErrors(errorMessage);
                        if(retrying && retry<1){
                            Log.d(TAG,"PIN Error so retrying");
                            activateKey(newPin, bleCliqKey, retry+1,callback);
                        }else{
                            Log.d(TAG,"PIN Error but not retrying automatically");
                            callback.onError(errorMessage);
                        }
                    }
                });


            }
        });



        Log.d(TAG,"Lock activation in process");
        try {
            activateOperation.execute();
        }catch (Exception e){
            Log.d(TAG,"Error executing the activation operation "+e);
            callback.onError(context.getResources().getString(R.string.cliq_key_activate_operation_error));
        }
    }

    /**
     * Uses the same one-retry rule as activateKey and takes no PIN. The retry is a new
     * deactivation with the same callback.
     */
    void deActivateKey(final BleCliqKeyConnection connection, final int retry, final BLEOperationCallback callback) {
        BleCliqKeyDeactivateOperation operation=new BleCliqKeyDeactivateOperation(context, connection, new BleCliqKeyDeactivateOperation.Listener() {
            @Override
            public void onDeactivationSuccess(BleCliqKeyConnection bleCliqKey) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG,"On de-activation success");
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onDeactivationFailure(final BleCliqKeyConnection bleCliqKey, final BleCliqKeyDeactivateError error) {

                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG,"On de-activate error "+error.toString());
                        String errorMessage=getDeActivationErrorMessage(error);
                        boolean retrying=handlePINErrors(errorMessage);
                        if(retrying && retry<1){
                            Log.d(TAG,"PIN Error so retrying");
                            deActivateKey(bleCliqKey,retry+1,callback);
                        }else{
                            Log.d(TAG,"PIN Error but not retrying automatically");
                            callback.onError(errorMessage);
                        }


                    }
                });
            }
        });
        Log.d(TAG,"Lock de-activation in process");

        // An exception from execute is reported to the caller as onSuccess, not onError, as the
        // comment below notes.
        try {
            operation.execute();
        }catch (Exception e){
            Log.d(TAG,"Exception performing deactivation operation "+e);

            //ignoring error
            callback.onSuccess();
        }



    }

    /**
     * The stored PIN-change flag picks the path. When it is set, the key is activated with newPin,
     * or with the stored PIN when newPin is null; with neither, an error is reported. When it is
     * not set, the PIN is changed from currentPin to newPin first, so newPin must be non-null
     * there.
     */
    void changeDefaultPINAndActivate(final BleCliqKeyConnection connection,  final PinCode currentPin, final PinCode newPin, final int retry, final BLEOperationCallback callback) {

        if (LocalDb.getCliqKeyPinChangeDone()){
            Log.d(TAG,"Looks like the pin reset is already done so directly activating with the new pin");


            if(newPin==null){
                Log.d(TAG,"New pin is null. looks like the offline mode");

                String tempPin=LocalDb.getCliqNewPIN();
                if(tempPin==null){
                    callback.onError("Cannot proceed as no pin available");
                    return;
                }
                // The stored string is turned back into digits with Utility before the PinCode is
                // built.
                int[] tempPinInt=Utility.convertStringToIntArray(tempPin);

                PinCode tempNewPin = new PinCode.Builder().withDigits(tempPinInt).build();

                activateKey(tempNewPin, connection,0,callback);


            }else{
                activateKey(newPin, connection, 0, callback);
            }
        }
        else{
            Log.d(TAG,"Change default pin initiated");

            // A retry reruns this whole method, which reads the flag again. After PIN_WRONG the
            // flag is true, so the retry skips the change and activates with newPin; after
            // PIN_CHANGE_NEEDED it is false, so the change is tried again.
            BleCliqKeyChangePinOperation changePinOperation = new BleCliqKeyChangePinOperation(context, connection, currentPin, newPin, new BleCliqKeyChangePinOperation.Listener() {
                @Override
                public void onChangePinSuccess(BleCliqKeyConnection bleCliqKey) {

                    Log.d(TAG,"Pin change success");

                    // The flag and the new PIN are saved before activating, so a failed activation
                    // does not repeat the PIN change next time. activateKey is called here off the
                    // UI thread and posts its own results.
                    LocalDb.saveCliqKeyPinChangeDone(true);
                    LocalDb.saveCliqNewPIN(Utility.convertIntArrayToString(newPin.getDigits()));

                    Log.d(TAG,"On change pin success. Doing activate now");
                    // then try an activation with the new_pin
                    activateKey(newPin,bleCliqKey, 0,callback);


                }
                @Override
                public void onChangePinFailure(final BleCliqKeyConnection bleCliqKey, final BleCliqKeyChangePinError error) {
                    ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG,"On change pin failure "+error);
                            String errorMessage=getChangePinErrorMessage(error);
                            boolean retrying =handlePINErrors(errorMessage);
                            if(retrying && retry<1){
                                Log.d(TAG,"PIN Error so retrying");
                                // Passes the connection from the failure event and the same PINs;
                                // retry + 1 stops a second automatic attempt.
                                changeDefaultPINAndActivate(bleCliqKey, currentPin, newPin, retry+1,callback);
                            }else{
                                Log.d(TAG,"PIN Error but not retrying automatically");
                                callback.onError(errorMessage);
                            }


                        }
                    });
                }
            });
            // A synchronous exception from execute reaches the callback directly, without any flag
            // change or retry.
            try {
                changePinOperation.execute();
            }catch (Exception e){
                Log.d(TAG,"Error executing the change pin operation "+e);
                callback.onError(context.getResources().getString(R.string.cliq_key_changepin_operation_error));

            }
        }
    }

    /**
     * Matches localized texts inside the composed message, checked in order, so a message holding
     * several texts follows the first match. Blocked clears the flag and gives no retry, wrong
     * sets the flag and retries, and change-needed clears the flag and retries. Any other message
     * returns false and leaves the flag as it was.
     */
    private boolean handlePINErrors(String errorMessage) {

        if(errorMessage.contains(context.getResources().getString(R.string.cliq_key_pin_blocked))){
            Log.d(TAG,"Looks like the pin was blocked because of incorrect initial pin either from server or the initial pin is not reset for the user. In that case, undo reset done");
            LocalDb.saveCliqKeyPinChangeDone(false);
            return false;
        }else if(errorMessage.contains(context.getResources().getString(R.string.cliq_key_pin_wrong))){
            Log.d(TAG,"Looks like the pin set is done already but user re-installed the app. So in that case mark the pin setting as done so that next time directly activation happens and retry.");
            LocalDb.saveCliqKeyPinChangeDone(true);

            return true;
        }else if(errorMessage.contains(context.getResources().getString(R.string.cliq_key_pin_changed_needed))){
            Log.d(TAG,"Looks like the pin change is needed. meaning the technicial again got his pin reset to default from the support team so make the pin chaged to false and retry");
            LocalDb.saveCliqKeyPinChangeDone(false);

            return true;
        }

        return false;
    }


}
