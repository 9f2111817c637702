// Stand-in for the CLIQ SDK's change-PIN operation (see com.assaabloy.cliq.sdk.CliqConnectSdk): changes
// the connected simulated key's PIN from the current one to a new one.
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;
import com.assaabloy.cliq.sdk.core.model.PinCode;

public class BleCliqKeyChangePinOperation {

    public interface Listener {
        void onChangePinSuccess(BleCliqKeyConnection connection);

        void onChangePinFailure(BleCliqKeyConnection connection, BleCliqKeyChangePinError error);
    }

    private final BleCliqKeyConnection connection;
    private final PinCode currentPin;
    private final PinCode newPin;
    private final Listener listener;

    public BleCliqKeyChangePinOperation(Context context, BleCliqKeyConnection connection, PinCode currentPin,
                                        PinCode newPin, Listener listener) {
        this.connection = connection;
        this.currentPin = currentPin;
        this.newPin = newPin;
        this.listener = listener;
    }

    public void execute() {
        String error = connection.simulatedKey().changePin(currentPin, newPin);
        SimulatedCliqKey.post(() -> {
            if (error == null) {
                listener.onChangePinSuccess(connection);
            } else {
                listener.onChangePinFailure(connection, new BleCliqKeyChangePinError(BleCliqKeyChangePinError.Type.valueOf(error)));
            }
        });
    }
}
