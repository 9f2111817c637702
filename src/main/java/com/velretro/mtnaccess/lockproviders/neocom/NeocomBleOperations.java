/*
 * Connects app lock actions to the NEOCOM BLE manager and turns its asynchronous replies into
 * success or error calls on a BLEOperationCallback. A caller gets the single instance and then
 * starts an open, close or secret update. Each of these stores the caller's callback before
 * passing the secret and token to the manager. The manager later answers through the listener
 * methods here, which all read that one shared callback field. Errors arrive as plain strings or
 * library enum values and are turned into readable messages.
 */
package com.velretro.mtnaccess.lockproviders.neocom;

import android.util.Log;

import co.za.gmatrix.entities.NEOCOMRL1;
import co.za.gmatrix.entities.TokenData;
import co.za.gmatrix.interfaces.NCSAPIListener;
import co.za.gmatrix.interfaces.NCSListener;
import co.za.gmatrix.neocom.NEOCOMBLEManager;

import com.velretro.mtnaccess.lockproviders.BLEOperationCallback;

public class NeocomBleOperations implements NCSListener, NCSAPIListener{
    static final String TAG = "NeocomBleOperations";
    /**
     * Created on the first getInstance call and then reused; the private constructor makes
     * getInstance the only way to get one.
     */
    static NeocomBleOperations neocomBleOperations = null;
    /**
     * Each operation sets this before it starts, and every success and error path reads it. A new
     * operation replaces the earlier callback, so overlapping operations both report to the latest
     * one.
     */
    BLEOperationCallback callback;

    private NeocomBleOperations() {
    }

    public static NeocomBleOperations getInstance() {
        Log.d(TAG, "get Instance without context " + neocomBleOperations);
        if (neocomBleOperations != null) {
            return neocomBleOperations;
        }
        neocomBleOperations = new NeocomBleOperations();
        // The manager's listener is registered only when the instance is first built; later
        // getInstance calls return the stored instance without registering again.
        NEOCOMBLEManager.getInstance().setOnNCSListener(neocomBleOperations);
        return neocomBleOperations;
    }

    void openLock(String secret, TokenData token, BLEOperationCallback callback) {
        this.callback = callback;
        // The callback is stored before this call because the manager reports back through
        // onCompletionListener or onError, which read the field.
        NEOCOMBLEManager.getInstance().openLock(secret, token);
    }

    void closeLock(String secret, TokenData token, BLEOperationCallback callback) {
        this.callback = callback;
        NEOCOMBLEManager.getInstance().closeLock(secret, token);
    }

    void updateSecret(String currentSecret, String newSecret, TokenData token, BLEOperationCallback callback) {
        this.callback = callback;
        NEOCOMBLEManager.getInstance().updateSecretKey(currentSecret, newSecret, token);
    }

    @Override
    public void onCompletionListener(Object completed) {
        // OPENLOCK, CLOSELOCK and UPDATEKEY each lead to onSuccess; any other data type produces
        // no callback.
        NEOCOMRL1.DataType type = (NEOCOMRL1.DataType) completed;
        if (type == NEOCOMRL1.DataType.OPENLOCK)
            callback.onSuccess();
        else if (type == NEOCOMRL1.DataType.CLOSELOCK)
            callback.onSuccess();
        else if (type == NEOCOMRL1.DataType.UPDATEKEY)
            callback.onSuccess();
    }

    @Override
    public void onAPICompletionListener(Object data, NEOCOMBLEManager.APIType info) {
    }

    @Override
    public void onCompletionListener(Object data, Object auth) {
        // This two-argument form reports success only for UPDATEKEY; the auth argument is not
        // read.
        if ((NEOCOMRL1.DataType) data == NEOCOMRL1.DataType.UPDATEKEY)
            callback.onSuccess();
    }

    @Override
    public void onAPIError(Object error) {
    }

    @Override
    public void onError(Object error) {
        if (error instanceof String) {
            // A string equal to "scan finished", ignoring case, means the scan ended without
            // finding the lock. Any other string gets a disconnect note, so "Timeout" becomes
            // "Timeout", a new line, then "device has been disconnected".
            if (((String) error).equalsIgnoreCase("scan finished"))
                returnError("Device not found, please try again later");
            else
                returnError(error + "\n" +
                        "device has been disconnected");
        } else if (error instanceof NEOCOMRL1.ErrorType) {
            // Lock command errors map to fixed messages. The secret key update and door input
            // state messages leave out the disconnect line, and unmatched values produce no
            // callback.
            if (error == NEOCOMRL1.ErrorType.CMD_ERROR_NON_COMMAND)
                returnError("Command does not exist.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.ErrorType.CMD_ERROR_FLASH_WRITE_TIMEOUT)
                returnError("Flash Write Guard Timeout with retry.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.ErrorType.CMD_ERROR_USERID)
                returnError("User ID not written.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.ErrorType.CMD_ERROR_DATA_LENGTH)
                returnError("Length of Data not correct.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.ErrorType.CMD_ERROR_ZERO_ACCELEROMETER)
                returnError("Accelerometer Zero-ing Error.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.ErrorType.CMD_ERROR_SECRET_KEY_UPDATE)
                returnError("Secret Key Failed to Update.");
            else if (error == NEOCOMRL1.ErrorType.CMD_ERROR_INPUT_STATE)
                returnError("Close door before locking.");
        } else if (error instanceof NEOCOMRL1.TokenErrorType) {
            if (error == NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_SIZE)
                returnError("Data length error.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.TokenErrorType.ET_CMD_FLASH_WRITE_TIMEOUT)
                returnError("Flash Write Guard timeout and retry timeout.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_ETOKEN_DECRYPT)
                returnError("eToken Decryption Failed.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_ETOKEN_CRC)
                returnError("CRC Failed.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_ETOKEN_SPENT)
                returnError("Token was already used.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_ETOKEN_DEVICE_ID)
                returnError("Wrong Device ID, token not for this device.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_ETOKEN_CREATION_DATE)
                returnError("Token Creation Date is in the future or wrong.\nDevice has been disconnected");
            else if (error == NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_ETOKEN_WORK_ORDER_EXPIRED)
                returnError("eToken early or expired - According to NBF/NBA Date and Time.\nDevice has been disconnected");
        }
    }

    /**
     * Every error path ends here and reports to the callback stored by the most recent operation.
     */
    private void returnError(String message) {
        callback.onError(message);
    }
}
