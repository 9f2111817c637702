/*
 * Lists the Cliq keys remembered by CliqBLELockManagement, lets the user remove a key by tapping
 * it, and starts pairing for a new key. On each resume, getConnectedDevices filters the remembered
 * keys in place: connected ones are listed, and each other key is dropped and gets a background
 * connect whose success reruns the population. When no connected key is left, showNOKeysLable
 * falls back to listing the remembered but disconnected keys, which are removed on tap without
 * confirmation. "No Keys Found" appears only when nothing is remembered. Adding a key is blocked
 * while any key is connected, and the pairing result comes back through onActivityResult.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.velretro.mtnaccess.PairingInstructions;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.db.LocalDb;

import java.util.List;

public class CliqKeysListActivity extends AppCompatActivity {

    Toolbar toolbar;
    Button addnewkey_btn;
    TextView keys_heading_tv, NoKeysFoundlbl_tv;
    ListView devicesList;
    ImageView backarrow_iv;
    /**
     * Shared by several paths, including connect callbacks, each of which replaces the list.
     */
    List<BleCliqKeyConnection> keys;
    DeviceListAdapter cliqKeysAdapter;
    static final String TAG = "CliqKeysListActivity";
    NestedScrollView scroll_view;
    private CliqBLELockManagement cliqBleLockManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliq_keys_list);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        backarrow_iv = toolbar.findViewById(R.id.backButtonKeysList);

        keys_heading_tv = findViewById(R.id.keys_heading_tv);
        addnewkey_btn = findViewById(R.id.addnewkey_btn);

        scroll_view = findViewById(R.id.scroll_view);
        devicesList = findViewById(R.id.recycler_view);
        cliqBleLockManagement = CliqBLELockManagement.getInstance(this);

        NoKeysFoundlbl_tv = findViewById(R.id.NoKeysFoundlbl_tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the list reflects changes made while pairing.
        populatedDevices();
    }

    private void populatedDevices() {

        // Also invoked from the connect success callback, so the work is posted to the UI thread;
        // on the UI thread runOnUiThread runs it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the filtered list comes back empty, getConnectedDevices has already shown
                // the waiting or empty state, so nothing more is done here.
                keys = getConnectedDevices();
                if (keys != null && keys.size() > 0) {
                    showKeysList();
                    cliqKeysAdapter = new DeviceListAdapter(CliqKeysListActivity.this, keys);
                    devicesList.setAdapter(cliqKeysAdapter);
                    cliqKeysAdapter.notifyDataSetChanged();
                    showAddNewKeyButton();

                    devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            // The tapped key is taken now, as a background connect may rebuild
                            // keys while the dialog is open.
                            BleCliqKeyConnection cliqKey = keys.get(position);
                            new AlertDialog.Builder(CliqKeysListActivity.this)
                                    .setTitle(getResources().getString(R.string.confirm))
                                    .setMessage(getResources().getString(R.string.confirm_del_cliq_key))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        // Deletes the stored MAC address and disconnects, then
                                        // reloads the unfiltered remembered list, so keys that are
                                        // not connected can appear after a delete.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //Remove key saved in database
                                            LocalDb.deleteCliqKeyMacAddress(cliqKey.getMacAddress().toString());

                                            //Disconnect
                                            cliqKey.disconnect();
                                            keys = cliqBleLockManagement.geRememberedDevices();
                                            cliqKeysAdapter = new DeviceListAdapter(CliqKeysListActivity.this, keys);
                                            devicesList.setAdapter(cliqKeysAdapter);
                                            // showNOKeysLable re-reads the remembered list and
                                            // falls back to the disconnected view if any key
                                            // remains.
                                            if (keys == null || keys.size() <= 0) {
                                                showNOKeysLable();
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from outside this class; skipped while the activity is finishing, because a dialog
     * cannot be shown on a closing window.
     */
    public void updateKeySuccess() {
        if( isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new androidx.appcompat.app.AlertDialog.Builder(CliqKeysListActivity.this)
                        .setTitle(getResources().getString(R.string.success_title))
                        .setMessage(getResources().getString(R.string.cliq_key_update))
                        .setNegativeButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.checkbox_on_background).show();
            }
        });
    }

    /**
     * Same guard as updateKeySuccess, showing the caller's message as an error dialog.
     */
    public void updateKeyError(String errorMsg) {
        if( isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new androidx.appcompat.app.AlertDialog.Builder(CliqKeysListActivity.this)
                        .setTitle(getResources().getString(R.string.error_title))
                        .setMessage(errorMsg)
                        .setNegativeButton(android.R.string.ok, null)
                        .setIcon(R.drawable.error_message).show();
            }
        });
    }

    /**
     * Lists every remembered key whatever its state; tapping one removes it at once, with no
     * confirmation dialog.
     */
    private void populatedDisconnectedDevices() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keys = cliqBleLockManagement.geRememberedDevices();

                if (keys != null && keys.size() > 0) {
                    showKeysList();
                    cliqKeysAdapter = new DeviceListAdapter(CliqKeysListActivity.this, keys);
                    devicesList.setAdapter(cliqKeysAdapter);
                    cliqKeysAdapter.notifyDataSetChanged();
                    showAddNewKeyButton();
                    devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            BleCliqKeyConnection cliqKey = keys.get(position);

                            //Remove key saved in database
                            LocalDb.deleteCliqKeyMacAddress(cliqKey.getMacAddress().toString());

                            //Disconnect
                            cliqKey.disconnect();
                            // Removes the entry from the current list by position instead of
                            // reloading from the manager.
                            keys.remove(position);
                            cliqKeysAdapter = new DeviceListAdapter(CliqKeysListActivity.this, keys);
                            devicesList.setAdapter(cliqKeysAdapter);
                            if (keys == null || keys.size() <= 0) {
                                showNOKeysLable();
                            }
                        }
                    });
                } else {
                    // An empty remembered list reaches the branch of showNOKeysLable that shows
                    // the "No Keys Found" label.
                    showNOKeysLable();
                }
            }
        });

    }


    /**
     * Assigns the keys field and returns that same list after filtering it in place. Example:
     * remembered [A connected, B disconnected, C connected]: at i=1, B gets a background connect
     * and is removed, i goes back to 0, and the next step checks C at index 1, giving [A, C].
     */
    private List<BleCliqKeyConnection> getConnectedDevices() {
        keys = cliqBleLockManagement.geRememberedDevices();

        if( keys != null)
        {
            boolean disconnectedDeviceFound = false;
            for(int i=0;i<keys.size();i++)
            {
                if( keys.get(i).getState() != BleCliqConnectionState.CONNECTED)
                {
                    //Either it is disconnected or it is not within range
                    Log.d(TAG, "Key seems disconnected so ignoring it for now but attempting to connect to it in the background");
                    disconnectedDeviceFound = true;
                    // Success reruns the whole population, which filters again, so a key that has
                    // just connected now shows in the list.
                    CliqBLELockManagement.getInstance(this).connectDevice(keys.get(i), false, new ConnectedDeviceCallback() {
                        @Override
                        public void onSuccess(BleCliqKeyConnection connection) {
                            populatedDevices();
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Log.d(TAG, "Failure 2 connecting to a disconnected device. Not doing anything. User need to go through the pairing process "+errorMsg);
                            // Falls back to the empty or disconnected view only when no remembered
                            // key is connected.
                            if( getConnectedAndPairedNumberOfDevices() <= 0)
                                showNOKeysLable();
                        }
                    });
                    keys.remove(i);
                    // The next key has shifted into this index
                    i--;
                }
            }
            // Every key was dropped while connecting, so show the waiting state; an empty list
            // with nothing dropped means no keys are remembered.
            if( keys.size() <= 0 && disconnectedDeviceFound)
                showWaitingMessage();
            else if( keys.size() <= 0)
                showNOKeysLable();

        }
        return keys;
    }

    /**
     * Counts remembered keys in the CONNECTED state; used to block pairing and to choose the
     * fallback view after a failed connect.
     */
    private int getConnectedAndPairedNumberOfDevices() {
        List<BleCliqKeyConnection> rememberedKeys = cliqBleLockManagement.geRememberedDevices();
        int connectedDevices = 0;
        for (int i = 0; i < rememberedKeys.size(); i++) {
            BleCliqKeyConnection cliqKey = rememberedKeys.get(i);
            if (cliqKey.getState() == BleCliqConnectionState.CONNECTED) {
                connectedDevices++;
            }
        }
        return connectedDevices;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showKeysList() {
        NoKeysFoundlbl_tv.setVisibility(View.GONE);
        scroll_view.setVisibility(View.VISIBLE);
        devicesList.setVisibility(View.VISIBLE);
    }

    private void showWaitingMessage() {
        scroll_view.setVisibility(View.GONE);
        devicesList.setVisibility(View.GONE);
        NoKeysFoundlbl_tv.setVisibility(View.VISIBLE);
        // Hides the add button so pairing cannot start while a background connect is pending.
        NoKeysFoundlbl_tv.setText("Please wait..Trying to connect to the paired key");
        addnewkey_btn.setVisibility(View.GONE);
    }

    private void showNOKeysLable() {
        // Remembered keys that are not connected are listed instead of the empty label.
        if(cliqBleLockManagement.geRememberedDevices().size() >0){
            populatedDisconnectedDevices();
        }else{

        // Posted to the UI thread because this is also reached from the connect error callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scroll_view.setVisibility(View.GONE);
                devicesList.setVisibility(View.GONE);
                NoKeysFoundlbl_tv.setVisibility(View.VISIBLE);
                NoKeysFoundlbl_tv.setText("No Keys Found");
                showAddNewKeyButton();
            }
        });
    }
    }

    /**
     * The back arrow's click handler is attached here, so it is set only after a list or empty
     * view has been shown.
     */
    public void showAddNewKeyButton() {
        keys_heading_tv.setText("Paired Keys");
        addnewkey_btn.setVisibility(View.VISIBLE);
        addnewkey_btn.setText("ADD A NEW KEY");
        addnewkey_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one connected key is allowed at a time, so pairing is refused while any key
                // is connected.
                if (getConnectedAndPairedNumberOfDevices() > 0) {
                    new androidx.appcompat.app.AlertDialog.Builder(CliqKeysListActivity.this)
                            .setTitle(getResources().getString(R.string.error_title))
                            .setMessage(getResources().getString(R.string.error_key_connected))
                            .setNegativeButton(android.R.string.ok, null)
                            .setIcon(R.drawable.error_message).show();
                } else {
                    Intent addnewkeyIntent = new Intent(CliqKeysListActivity.this,
                            PairingInstructions.class);
                    startActivityForResult(addnewkeyIntent, CliqBLELockManagement.BLE_PAIRING_INSTRUCTIONS_REQUEST_CODE);
                }
            }
        });
        backarrow_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports cancellation to the manager's pending callback before closing.
                if( CliqBLELockManagement.getInstance(CliqKeysListActivity.this).callback != null)
                    CliqBLELockManagement.getInstance(CliqKeysListActivity.this).callback.onError("User cancelled operation");
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes and results that carry no data.
        if (requestCode != CliqBLELockManagement.BLE_PAIRING_INSTRUCTIONS_REQUEST_CODE || null == data)
            return;

        Bundle bundle = data.getExtras();
        if (bundle != null) {

            // finish() does not end this method, so the newDeviceAdded branch below still runs.
            if (bundle.getBoolean("finishParentActivity")) {
                finish();
            }
            if (bundle.getBoolean("newDeviceAdded")) {
                // A newly paired key resets the stored remote URL to the manager's default.
                LocalDb.saveCliqRemoteUrl(CliqBLELockManagement.DEFAULT_REMOTE_URL);
                Log.d(TAG, "New cliq key added");
                new androidx.appcompat.app.AlertDialog.Builder(CliqKeysListActivity.this)
                        .setTitle(getResources().getString(R.string.success_title))
                        .setMessage(getResources().getString(R.string.success_new_cliq_key_added))
                        .setNegativeButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.checkbox_on_background).show();
            }
        }
    }
}
