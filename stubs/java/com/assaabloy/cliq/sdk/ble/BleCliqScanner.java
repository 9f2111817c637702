// Stand-in for the CLIQ SDK's BLE scanner (see com.assaabloy.cliq.sdk.CliqConnectSdk): while it scans,
// every simulated key in range is reported to the connection manager's known list.
package com.assaabloy.cliq.sdk.ble;

import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;

public final class BleCliqScanner {

    private static final BleCliqScanner instance = new BleCliqScanner();
    private volatile boolean scanning;

    private BleCliqScanner() {
    }

    public static BleCliqScanner getInstance() {
        return instance;
    }

    public void enableScanning() {
        scanning = true;
        SimulatedCliqKey.reportKeysInRange();
    }

    public void disableScanning() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }
}
