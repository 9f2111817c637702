/*
 * Starts the PIN screen for a result and converts the returned intent into a callback.
 * showCreatePinScreen must be called first, since it sets the callback that onActivityResult uses,
 * and the host activity must forward the result here.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the user for a personal PIN (CreatePersonalPinActivity) and returns it as
 * {"personal_pin": "<pin>"}.
 */
public class CreatePersonalPin {
    public static final int REQUEST_CODE_PIN = 9913;

    public iCryptoCallback callback;
    FragmentActivity context;

    public CreatePersonalPin(FragmentActivity context) {
        this.context = context;
    }

    public void showCreatePinScreen(FragmentActivity context, iCryptoCallback callback) {
        this.context = context;
        this.callback = callback;
        context.startActivityForResult(new Intent(context, CreatePersonalPinActivity.class), REQUEST_CODE_PIN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, or RESULT_OK without an intent, counts as a
        // cancellation.
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onFailure(iCryptoError.userCancelledOperation);
            return;
        }
        JSONObject result = new JSONObject();
        try {
            // A missing extra reads as null, and put with null removes the key, so the result is
            // then {}.
            result.put("personal_pin", data.getStringExtra("personal_pin"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        callback.onSuccess(result);
    }
}
