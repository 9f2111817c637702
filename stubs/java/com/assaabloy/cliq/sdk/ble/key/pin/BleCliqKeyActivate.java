// Stand-in for the CLIQ SDK's key-initiated activation (see com.assaabloy.cliq.sdk.CliqConnectSdk): a
// simulated key asks the registered listener for activation, and the listener answers with a PIN or
// ignores the request.
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;
import com.assaabloy.cliq.sdk.core.model.PinCode;

public final class BleCliqKeyActivate {

    public interface GlobalListener {
        void onActivationRequestReceived(BleCliqKeyConnection connection, Request request);

        void onActivationWrongPin(BleCliqKeyConnection connection, Request request, BleCliqKeyActivateError error);

        void onActivationSuccess(BleCliqKeyConnection connection);

        void onActivationFailure(BleCliqKeyConnection connection, BleCliqKeyActivateError error);
    }

    public interface Request {
        void ignore();

        void proceed(PinCode pin);
    }

    private static volatile GlobalListener listener;

    private BleCliqKeyActivate() {
    }

    public static void init(Context context, GlobalListener globalListener) {
        listener = globalListener;
    }

    /** Called by a simulated key: without a listener the request goes unanswered, as the key times out. */
    public static void requestFrom(BleCliqKeyConnection connection) {
        GlobalListener answerer = listener;
        if (answerer == null) {
            return;
        }
        Request request = new Request() {
            @Override
            public void ignore() {
            }

            @Override
            public void proceed(PinCode pin) {
                String error = connection.simulatedKey().activateFromKey(pin);
                Request self = this;
                SimulatedCliqKey.post(() -> {
                    if (error == null) {
                        answerer.onActivationSuccess(connection);
                    } else {
                        BleCliqKeyActivateError failure = new BleCliqKeyActivateError(BleCliqKeyActivateError.Type.valueOf(error));
                        if (failure.getType() == BleCliqKeyActivateError.Type.PIN_WRONG) {
                            answerer.onActivationWrongPin(connection, self, failure);
                        } else {
                            answerer.onActivationFailure(connection, failure);
                        }
                    }
                });
            }
        };
        SimulatedCliqKey.post(() -> answerer.onActivationRequestReceived(connection, request));
    }
}
