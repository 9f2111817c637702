/*
 * Receives the server's answer to an authenticated event; Lock.doAuthN calls it only after hiding
 * its loading overlay.
 */
package com.velretro.mtnaccess.lockproviders;

import org.json.JSONObject;

/**
 * Called on the UI thread with the server's answer once a lock event was authenticated.
 * Failures are shown by Lock itself.
 */
public interface SuccessCallback {
    void success(JSONObject result);
}
