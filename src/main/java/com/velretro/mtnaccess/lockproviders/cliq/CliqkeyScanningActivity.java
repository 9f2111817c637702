/*
 * Shows the shared CLIQ manager's device list while a scan runs, and turns user input into either
 * a connection attempt or a result for the calling activity. onCreate binds the manager's devices
 * list to a new DeviceListAdapter, stores that adapter on the manager and shows the scanning
 * overlay. showScanningMode then wires cancel, the back arrow and row taps, each choosing its
 * action from the request code read from the launch intent. onDestroy stops the manager's scan.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.velretro.mtnaccess.R;

/**
 * Lists scanned CLIQ keys from the shared CliqBLELockManagement device list. What a row tap or
 * cancel does depends on the "requestCode" extra: 10 connects here, and 11 returns the tapped
 * position plus one to the caller.
 */
public class CliqkeyScanningActivity extends AppCompatActivity {

    static final String TAG = "CliqkeyScanningActivity";
    Toolbar toolbar;
    ImageView backarrow_iv;
    TextView keys_heading_tv;
    Button cancelButton;
    /**
     * Set once in onCreate from the launch extras. A value matching neither manager request code
     * makes cancel and row taps do nothing, while the back arrow still finishes.
     */
    int activityRequestCode;
    private CliqBLELockManagement cliqBleLockManagement;

    ListView lv;
    ProgressBar overlay_pbar1;
    TextView scanninglbl_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_cliqkey_scanning);

        // The context-taking getInstance is called here first, and onDestroy later reaches the
        // same manager through the no-argument getInstance.
        cliqBleLockManagement = CliqBLELockManagement.getInstance(CliqkeyScanningActivity.this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        backarrow_iv = toolbar.findViewById(R.id.imageView9);
        keys_heading_tv = findViewById(R.id.keysHeading);
        cancelButton = findViewById(R.id.cancelButton);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        overlay_pbar1 = findViewById(R.id.overlay_pbar1);
       scanninglbl_tv =  findViewById(R.id.scanninglbl_tv);

        // getInt yields 0 when the extras lack requestCode, but a launch intent with no extras at
        // all throws here.
        activityRequestCode = getIntent().getExtras().getInt("requestCode");

        Log.d(TAG, "Activity request code is "+activityRequestCode);

        lv = findViewById(R.id.deviceList);

        // The adapter reads the manager's own devices list and is stored on the manager, replacing
        // any adapter an earlier screen left there.
        cliqBleLockManagement.adapter = new DeviceListAdapter(CliqkeyScanningActivity.this, cliqBleLockManagement.devices);
        lv.setAdapter(cliqBleLockManagement.adapter);

        LinearLayout animationLayout = findViewById(R.id.animationLayout);
        animationLayout.setVisibility(View.VISIBLE);

        showScanningMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "On destroy called of scanning activity so stopping the scanner if running any");
        // Runs whenever the screen is destroyed, including after a row tap has started a
        // connection.
        CliqBLELockManagement.getInstance().stopScanning();
    }

    private void showScanningMode(){
        keys_heading_tv.setText("Available Keys");

        overlay_pbar1.setVisibility(View.VISIBLE);
        scanninglbl_tv.setVisibility(View.VISIBLE);


        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText("CANCEL");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Scanning operation cancelled");

                // In scanning mode, cancel returns cancelBackToRoot true. In connected-list mode
                // the result carries only position 0, which stands for cancel.
                if(activityRequestCode == CliqBLELockManagement.BLE_SCANNING_DEVICE_LIST_REQUEST_CODE) {
                    Intent intent = new Intent();
                    intent.putExtra("devicePosition", 0);
                    intent.putExtra("cancelBackToRoot", true);
                    // When the screen is hosted inside a parent activity, the result is set on the
                    // parent so that the caller receives it.
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
                else if(activityRequestCode == CliqBLELockManagement.BLE_CONNECTED_DEVICE_LIST_REQUEST_CODE)
                {
                    Intent intent = new Intent();
                    intent.putExtra("devicePosition", 0);
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            }
        });

        backarrow_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow ignores the request code. It always returns position 0 with
                // cancelBackToRoot false, unlike cancel in scanning mode.
                Intent intent = new Intent();
                intent.putExtra("devicePosition", 0);
                intent.putExtra("cancelBackToRoot", false);
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, intent);
                }
                else {
                    getParent().setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {

                if(activityRequestCode == CliqBLELockManagement.BLE_SCANNING_DEVICE_LIST_REQUEST_CODE) {
                    // The manager's list listener is detached before the tapped position is looked
                    // up in devices. Scanning is then disabled and the connection is handed to the
                    // manager's callback, and this screen does not finish itself.
                    cliqBleLockManagement.list.unregisterBackgroundListener(cliqBleLockManagement.listListener);

                    BleCliqKeyConnection connection = cliqBleLockManagement.devices.get(position);
                    BleCliqScanner.getInstance().disableScanning();
                    cliqBleLockManagement.connectDevice(connection, true, cliqBleLockManagement.callback);
                }
                else if(activityRequestCode == CliqBLELockManagement.BLE_CONNECTED_DEVICE_LIST_REQUEST_CODE)
                {
                    // Position 0 stands for cancel, so a row returns its position plus one, which
                    // the caller reads against the same shared devices list.
                    Intent intent = new Intent();
                    intent.putExtra("devicePosition", position + 1);
                    if (getParent() == null) {
                        setResult(Activity.RESULT_OK, intent);
                    }
                    else {
                        getParent().setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            }

        });
    }

}
