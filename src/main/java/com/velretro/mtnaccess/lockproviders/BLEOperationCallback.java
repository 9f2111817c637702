/*
 * Reports the end of a BLE operation: onSuccess carries no data, onError carries a message.
 */
package com.velretro.mtnaccess.lockproviders;

/**
 * Outcome of one BLE operation on a lock or key.
 */
public interface BLEOperationCallback {
    void onSuccess();

    void onError(String message);
}
