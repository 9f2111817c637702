// Stand-in for the CLIQ SDK's connection error (see com.assaabloy.cliq.sdk.CliqConnectSdk).
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.error.CliqError;

public class BleCliqKeyConnectionError extends CliqError<BleCliqKeyConnectionError.Type> {

    public enum Type { BLE_TIMEOUT, BROKEN_KEY, INVALID_BONDING }

    public BleCliqKeyConnectionError(Type type) {
        super("Key connection failed", type);
    }
}
