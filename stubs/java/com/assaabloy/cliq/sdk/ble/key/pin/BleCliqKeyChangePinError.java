// Stand-in for the CLIQ SDK's ChangePin error (see com.assaabloy.cliq.sdk.CliqConnectSdk).
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.error.CliqError;

public class BleCliqKeyChangePinError extends CliqError<BleCliqKeyChangePinError.Type> {

    public enum Type {
        AUTHENTICATION_FAILED, BLE_DISCONNECTED, COMMAND_FAILED, BLE_TIMEOUT, NO_KEY,
        PIN_WRONG, PIN_CHANGE_NEEDED, PIN_BLOCKED
    }

    public BleCliqKeyChangePinError(Type type) {
        super("PIN change failed", type);
    }
}
