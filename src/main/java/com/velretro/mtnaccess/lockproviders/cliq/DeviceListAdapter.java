/*
 * Renders one row per CLIQ key connection from a list it shares with its caller, showing the key's
 * name, signal bars, battery, firmware and a status line that depends on its state. getView
 * derives each icon from the connection's RSSI and battery values and, when device details are
 * present, wires the row's update button to CliqBLELockManagement.updateKey. showLoadingProgress
 * and hideLoadingProgress drive a progress HUD kept in a static field of CliqBLELockManagement.
 * Both show or dismiss it only when the context is a CliqKeysListActivity, which also receives the
 * update outcomes.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.BLEOperationCallback;

import java.util.List;

class DeviceListAdapter extends ArrayAdapter<String> {
    static final String TAG = "DeviceListAdapter";
    private List<BleCliqKeyConnection> devices;
    private final Context context;

    public DeviceListAdapter(Context context, List devices) {
        // Resource id -1 is passed because getView inflates its own row layout instead of using
        // the superclass's views.
        super(context, -1, devices);
        this.context = context;
        this.devices = devices;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is not reused, so nothing from an
        // earlier row carries over.
        View rowView = inflater.inflate(R.layout.cliq_key_list_item, parent, false);
        TextView deviceNameTv = rowView.findViewById(R.id.deviceName);
        TextView deviceStatus = rowView.findViewById(R.id.deviceStatus);
        TextView batteryText = rowView.findViewById(R.id.batteryText);
        ImageView signal_iv = rowView.findViewById(R.id.signal_iv);
        ImageView battery_iv = rowView.findViewById(R.id.battery_iv);
        TextView firmwareText = rowView.findViewById(R.id.firmwareText);
        Button updateKeyButton = rowView.findViewById(R.id.updateKeyButton);

        deviceNameTv.setText(devices.get(position).getBleName());
        int rssi = devices.get(position).getRssi();
        Log.d(TAG,"Signal strength is "+rssi);
        // Bars by RSSI: above -65 gives four, -65 to -100 gives three, -101 to -150 gives two, and
        // anything lower gives one. For example, -70 fails the first test and passes the second,
        // giving three.
        if( rssi > -65)
        {
            Log.d(TAG,"Signal strength is excellent");
            signal_iv.setImageResource(R.drawable.ic_4_sig);
        }
        else if( rssi >= -100)
        {
            Log.d(TAG,"Signal strength is good");
            signal_iv.setImageResource(R.drawable.ic_3_sig);
        }
        else if( rssi >= -150)
        {
            Log.d(TAG,"Signal strength is average");
            signal_iv.setImageResource(R.drawable.ic_2_sig);
        }
        else
        {
            Log.d(TAG,"Signal strength is poor");
            signal_iv.setImageResource(R.drawable.ic_1_sig);
        }

        // Battery, firmware and the update button are filled only when the connection has device
        // details. Otherwise the battery reads "- %" and the button gets no listener.
        if(devices.get(position).getDevice() != null) {
            int batteryLevel = devices.get(position).getDevice().getBatteryLevel().getValue();
            batteryText.setText(""+batteryLevel+"%");
            // Integer division buckets the percentage by tens: 95 gives 9 and ic_90, 100 gives 10,
            // and 0 to 19 both map to ic_10. Values that match no case keep the layout's default
            // image.
            int level = batteryLevel/10;
            Log.d(TAG,"Batter level "+level);
            switch(level)
            {
                case 10: battery_iv.setImageResource(R.drawable.ic_100);
                    break;
                case 9: battery_iv.setImageResource(R.drawable.ic_90);
                    break;
                case 8: battery_iv.setImageResource(R.drawable.ic_80);
                    break;
                case 7: battery_iv.setImageResource(R.drawable.ic_70);
                    break;
                case 6: battery_iv.setImageResource(R.drawable.ic_60);
                    break;
                case 5: battery_iv.setImageResource(R.drawable.ic_50);
                    break;
                case 4: battery_iv.setImageResource(R.drawable.ic_40);
                    break;
                case 3: battery_iv.setImageResource(R.drawable.ic_30);
                    break;
                case 2: battery_iv.setImageResource(R.drawable.ic_20);
                    break;
                case 1: battery_iv.setImageResource(R.drawable.ic_10);
                    break;
                case 0: battery_iv.setImageResource(R.drawable.ic_10);
                    break;
            }
            // Reads as FW v<BLE firmware> (<BLE stack>)/<ASIC firmware>.
            firmwareText.setText("FW v"+devices.get(position).getDevice().getBleFirmwareVersion().toString() +
                    " ("+devices.get(position).getDevice().getBleStackVersion().toString()+")" +
                    "/"+ devices.get(position).getDevice().getAsicFirmwareVersion().toString());
            updateKeyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"Update key button clicked");
                    // The state is read at click time, not when the row was built, so a key that
                    // is no longer connected is refused and the error goes to the keys-list
                    // screen.
                    if(!devices.get(position).getState().toString().toLowerCase().
                            equalsIgnoreCase("connected")) {
                        if (context instanceof CliqKeysListActivity && !((Activity) context).isFinishing()) {
                            ((CliqKeysListActivity) context).updateKeyError("Key not connected");
                        }
                        return;
                    }
                    // On each tap, the stored remote URL is copied into CliqLock's static field
                    // before the update starts.
                    CliqLock.cliqRemoteUrl = LocalDb.getCliqRemoteUrl();
                    showLoadingProgress(true);
                    // Both outcomes first dismiss the HUD, then report to the screen when it is a
                    // CliqKeysListActivity.
                    CliqBLELockManagement.getInstance().updateKey(devices.get(position), new BLEOperationCallback() {
                        @Override
                        public void onSuccess() {
                            hideLoadingProgress(true);
                            Log.d(TAG,"Update success");
                            if (context instanceof CliqKeysListActivity) {

                                ((CliqKeysListActivity) context).updateKeySuccess();

                            }
                        }

                        @Override
                        public void onError(String errorString) {
                            hideLoadingProgress(true);
                            Log.d(TAG,"Update key failure "+errorString);
                            if (context instanceof CliqKeysListActivity && !((Activity) context).isFinishing()) {
                                ((CliqKeysListActivity) context).updateKeyError(errorString);
                            }
                        }
                    });
                }
            });

        }
        else{
            batteryText.setText("- %");
        }

        // A connected key offers unpairing. On the keys-list screen any other state reads as
        // disconnected and is shown with one bar, replacing the RSSI icon. Elsewhere,
        // "disconnected" offers pairing and other states show their own name.
        if(devices.get(position).getState().toString().equalsIgnoreCase("connected"))
        {
            deviceStatus.setText("Click to UnPair");
        }
        else
        {
            if(context instanceof CliqKeysListActivity && !devices.get(position).getState().toString().equalsIgnoreCase("connected")) {
                deviceStatus.setText("Device disconnected. Click to delete...");
                signal_iv.setImageResource(R.drawable.ic_1_sig);
            }
            else if(devices.get(position).getState().toString().equalsIgnoreCase("disconnected")){
                deviceStatus.setText("Click to Pair");
            }
            else{
                deviceStatus.setText(devices.get(position).getState().toString());
            }
        }

    return rowView;

}

void showLoadingProgress(boolean showLoadingProgress) {


    // A new HUD is built on every call and stored in the shared static field, replacing the
    // previous reference, so a later hideLoadingProgress dismisses this one.
    CliqBLELockManagement.hud =  KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please wait")
            .setDimAmount(0.3f)
            .setMaxProgress(100);


    // With false, or outside CliqKeysListActivity, the HUD is built but never shown. Showing it is
    // posted to the activity's UI thread.
    if (showLoadingProgress) {
        if (CliqBLELockManagement.hud.isShowing()) {
            hideLoadingProgress(showLoadingProgress);
        }
        if (context instanceof CliqKeysListActivity)
                {
             ((CliqKeysListActivity)context).runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     CliqBLELockManagement.hud.show();
                 }
             });
                 }

    }
}


/**
 * The posted runnable reads the static hud when it runs, so it dismisses whichever HUD was stored
 * last. Nothing happens for false or for other contexts.
 */
void hideLoadingProgress(boolean hideLoadingProgress) {
    if (hideLoadingProgress) {
        if (context instanceof CliqKeysListActivity)
        {
            ((CliqKeysListActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CliqBLELockManagement.hud.dismiss();
                }
            });
        }
    }
}

}
