/*
 * Receives the outcome of a key connection attempt: the connection on success, or an error
 * message.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;

public interface ConnectedDeviceCallback {
    public void onSuccess(BleCliqKeyConnection connection);
    public void onError(String errorString);
}
