/*
 * Checks the personal PIN screen. CreatePersonalPin starts it for a result with request code 9913.
 * Entries that differ are refused with a toast and the screen stays open. Matching entries finish
 * it with RESULT_OK, and onActivityResult then passes the PIN to the callback under personal_pin.
 */
package com.privito.icryptokit.trueid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreatePersonalPinTest {

    @Test
    public void differentPinsAreRefusedAndEqualOnesComeBackAsPersonalPin() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        CreatePersonalPin pin = new CreatePersonalPin(host);
        Screens.Answer answer = new Screens.Answer();
        pin.showCreatePinScreen(host, answer);
        // peek leaves the intent queued, so Screens.next can still take it.
        assertEquals(9913, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        CreatePersonalPinActivity screen = Screens.next(host, CreatePersonalPinActivity.class);

        ((EditText) screen.findViewById(R.id.tvPasscode)).setText("1234");
        ((EditText) screen.findViewById(R.id.tvConfirmPasscode)).setText("1243");
        screen.findViewById(R.id.btnNext).performClick();
        assertEquals("Passcode and Confirm passcode does not match!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.tvConfirmPasscode)).setText("1234");
        screen.findViewById(R.id.btnNext).performClick();
        // Both this call and the assertion below read the same recorded result of the finished
        // screen, so their order does not matter.
        pin.onActivityResult(9913, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The PIN comes back as plain text, without the single quotes the ID fields carry.
        assertEquals("1234", answer.json.getString("personal_pin"));
    }
}
