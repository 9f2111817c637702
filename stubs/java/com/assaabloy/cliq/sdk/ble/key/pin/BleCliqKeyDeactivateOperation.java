// Stand-in for the CLIQ SDK's deactivate operation (see com.assaabloy.cliq.sdk.CliqConnectSdk):
// deactivates the connected simulated key.
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;

public class BleCliqKeyDeactivateOperation {

    public interface Listener {
        void onDeactivationSuccess(BleCliqKeyConnection connection);

        void onDeactivationFailure(BleCliqKeyConnection connection, BleCliqKeyDeactivateError error);
    }

    private final BleCliqKeyConnection connection;
    private final Listener listener;

    public BleCliqKeyDeactivateOperation(Context context, BleCliqKeyConnection connection, Listener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    public void execute() {
        String error = connection.simulatedKey().deactivate();
        SimulatedCliqKey.post(() -> {
            if (error == null) {
                listener.onDeactivationSuccess(connection);
            } else {
                listener.onDeactivationFailure(connection, new BleCliqKeyDeactivateError(BleCliqKeyDeactivateError.Type.valueOf(error)));
            }
        });
    }
}
