/*
 * Each SDK operation reports its outcome through one of these two methods, either as a JSON result
 * or as an iCryptoError.
 */
package com.privito.icryptokit.iCryptoCallback;

import com.privito.icryptokit.iCryptoError.iCryptoError;

import org.json.JSONObject;

/**
 * Result of every SDK call: the JSON answer, or the error that stopped it.
 */
public interface iCryptoCallback {
    void onSuccess(JSONObject result);

    void onFailure(iCryptoError error);
}
