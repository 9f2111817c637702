/*
 * Starts the confirmation screen for a result and turns its outcome into a callback, with the data
 * passed through the static userDetails rather than the intent. showConfirmation must run first to
 * set the callback, and the host activity must forward the result to onActivityResult.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import org.json.JSONObject;

/**
 * Lets the user review and correct the scanned identity data (ConfirmTrueIDActivity and
 * EditTrueIdDataActivity) and returns the confirmed data.
 */
public class ConfirmTrueIDDetails {
    public static final int REQUEST_CODE_CONFIRM = 9911;

    /**
     * The data on review. The two screens read and write it directly.
     */
    public static JSONObject userDetails = new JSONObject();

    public iCryptoCallback callback;
    FragmentActivity context;

    public ConfirmTrueIDDetails(FragmentActivity context) {
        this.context = context;
    }

    public void showConfirmation(FragmentActivity context, JSONObject details, iCryptoCallback callback) {
        this.context = context;
        this.callback = callback;
        // The caller's object itself is shared, not a copy, so edits on the screens change it.
        userDetails = details;
        context.startActivityForResult(new Intent(context, ConfirmTrueIDActivity.class), REQUEST_CODE_CONFIRM);
    }

    /**
     * requestCode is not checked, so the host must route only REQUEST_CODE_CONFIRM results here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen confirms with RESULT_OK and no data: the confirmed values are in userDetails.
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(userDetails);
        } else {
            callback.onFailure(iCryptoError.userCancelledOperation);
        }
    }
}
