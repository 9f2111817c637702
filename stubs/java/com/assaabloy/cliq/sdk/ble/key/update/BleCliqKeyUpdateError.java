// Stand-in for the CLIQ SDK's key update error (see com.assaabloy.cliq.sdk.CliqConnectSdk).
package com.assaabloy.cliq.sdk.ble.key.update;

import com.assaabloy.cliq.sdk.error.CliqError;

public class BleCliqKeyUpdateError extends CliqError<BleCliqKeyUpdateError.Type> {

    public enum Type { COMMAND_FAILED, BLE_TIMEOUT, BLE_DISCONNECTED, NO_KEY, SERVER, UNLICENSED_MKS }

    public BleCliqKeyUpdateError(Type type) {
        super("Key update failed", type);
    }
}
