// Stand-in for the CLIQ SDK's key update operation (see com.assaabloy.cliq.sdk.CliqConnectSdk): loads
// the connected simulated key's access rights from a CLIQ Remote URL, or from the SDK's default.
package com.assaabloy.cliq.sdk.ble.key.update;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;

public class BleCliqKeyUpdateOperation {

    public interface Listener {
        void onUpdateSuccess(BleCliqKeyConnection connection);

        void onUpdateFailure(BleCliqKeyConnection connection, BleCliqKeyUpdateError error);
    }

    private final BleCliqKeyConnection connection;
    private final String remoteUrl;
    private final Listener listener;

    public BleCliqKeyUpdateOperation(Context context, BleCliqKeyConnection connection, String remoteUrl, Listener listener) {
        this.connection = connection;
        this.remoteUrl = remoteUrl;
        this.listener = listener;
    }

    public BleCliqKeyUpdateOperation(Context context, BleCliqKeyConnection connection, Listener listener) {
        this(context, connection, null, listener);
    }

    public void execute() {
        String error = connection.simulatedKey().update(remoteUrl);
        SimulatedCliqKey.post(() -> {
            if (error == null) {
                listener.onUpdateSuccess(connection);
            } else {
                listener.onUpdateFailure(connection, new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.valueOf(error)));
            }
        });
    }
}
