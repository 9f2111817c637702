// Stand-in for the CLIQ SDK's connection manager (see com.assaabloy.cliq.sdk.CliqConnectSdk): it knows
// every simulated key placed by a test, and lists the keys its scanner has seen.
package com.assaabloy.cliq.sdk.ble.key;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.stg.android.util.MacAddress;

public final class BleCliqKeyConnectionManager {

    private static final BleCliqKeyConnectionManager instance = new BleCliqKeyConnectionManager();
    private final BleCliqKeyConnectionList known = new BleCliqKeyConnectionList();

    private BleCliqKeyConnectionManager() {
    }

    public static BleCliqKeyConnectionManager getInstance() {
        return instance;
    }

    /** The scanner always reports to this manager, so there is nothing to link. */
    public void init(Context context, BleCliqScanner scanner) {
    }

    public BleCliqKeyConnectionList getKnown() {
        return known;
    }

    /** The connection of the key with that address, or null if the SDK knows no such key. */
    public BleCliqKeyConnection get(MacAddress address) {
        SimulatedCliqKey key = SimulatedCliqKey.placed(address);
        return key == null ? null : key.connection;
    }
}
