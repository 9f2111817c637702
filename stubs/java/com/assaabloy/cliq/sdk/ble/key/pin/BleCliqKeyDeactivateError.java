// Stand-in for the CLIQ SDK's Deactivate error (see com.assaabloy.cliq.sdk.CliqConnectSdk).
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.error.CliqError;

public class BleCliqKeyDeactivateError extends CliqError<BleCliqKeyDeactivateError.Type> {

    public enum Type {
        AUTHENTICATION_FAILED, BLE_DISCONNECTED, COMMAND_FAILED, BLE_TIMEOUT, NO_KEY,
        PIN_WRONG, PIN_CHANGE_NEEDED, PIN_BLOCKED
    }

    public BleCliqKeyDeactivateError(Type type) {
        super("Key deactivation failed", type);
    }
}
