/*
 * Helpers that run a screen another screen started and pass a finished screen's result back to its
 * parent, plus a callback that records the SDK's answer.
 */
package com.privito.icryptokit.trueid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Runs the screens one starts from another, and collects a callback's answer. */
public final class Screens {

    /** Runs the screen that parent started last, which must be of this type. */
    public static <T extends Activity> T next(Activity parent, Class<T> type) {
        // getNextStartedActivity removes the intent from the parent's queue, so each started
        // screen can be taken only once.
        Intent started = shadowOf(parent).getNextStartedActivity();
        // Fails at once with both class names if the parent started a different screen.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, so the views exist when the test reads them.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the result the child finished with to the parent that started it. */
    public static void answer(Activity child, Activity parent) {
        // The child's own start intent matches the request the parent made, so the parent's
        // onActivityResult gets the child's recorded code and data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Keeps only the last value given to each method; json stays null if only onFailure ran.
     */
    public static class Answer implements iCryptoCallback {
        public JSONObject json;
        public iCryptoError error;

        @Override
        public void onSuccess(JSONObject result) {
            json = result;
        }

        @Override
        public void onFailure(iCryptoError error) {
            this.error = error;
        }
    }
}
