// Stand-in for the CLIQ SDK's activate operation (see com.assaabloy.cliq.sdk.CliqConnectSdk): activates
// the connected simulated key with a PIN.
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;
import com.assaabloy.cliq.sdk.core.model.PinCode;

public class BleCliqKeyActivateOperation {

    public interface Listener {
        void onActivationSuccess(BleCliqKeyConnection connection);

        void onActivationFailure(BleCliqKeyConnection connection, BleCliqKeyActivateError error);
    }

    private final BleCliqKeyConnection connection;
    private final PinCode pin;
    private final Listener listener;

    public BleCliqKeyActivateOperation(Context context, BleCliqKeyConnection connection, PinCode pin, Listener listener) {
        this.connection = connection;
        this.pin = pin;
        this.listener = listener;
    }

    public void execute() {
        String error = connection.simulatedKey().activate(pin);
        SimulatedCliqKey.post(() -> {
            if (error == null) {
                listener.onActivationSuccess(connection);
            } else {
                listener.onActivationFailure(connection, new BleCliqKeyActivateError(BleCliqKeyActivateError.Type.valueOf(error)));
            }
        });
    }
}
