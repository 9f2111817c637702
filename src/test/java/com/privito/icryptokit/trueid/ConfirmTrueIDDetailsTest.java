/*
 * Checks that confirming scanned ID details forces the user to add an address when the scan had
 * none. The test drives ConfirmTrueIDDetails through its review screen and edit screen, then hands
 * the review screen's result back to onActivityResult. Scanned values are wrapped in single
 * quotes, and the returned JSON keeps that quoting, including on the newly typed address.
 */
package com.privito.icryptokit.trueid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfirmTrueIDDetailsTest {

    @Test
    public void missingAddressMustBeFilledInBeforeTheDetailsAreConfirmed() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ConfirmTrueIDDetails details = new ConfirmTrueIDDetails(host);
        Screens.Answer answer = new Screens.Answer();
        // a scan gives no address
        details.showConfirmation(host, new JSONObject("{\"documentNumber\":\"'P1234567'\",\"firstName\":\"'JANE'\","
                + "\"lastName\":\"'DOE'\",\"dateOfBirth\":\"'1990/01/02'\",\"issueDate\":\"'2020/03/04'\","
                + "\"sex\":\"'F'\",\"nationality\":\"'ZAF'\"}"), answer);
        // showConfirmation only starts the review screen on host, so the test builds that started
        // intent into a live activity to reach its views.
        ActivityController<ConfirmTrueIDActivity> review = Robolectric.buildActivity(ConfirmTrueIDActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // The shown name is first and last name joined by a space, without the quotes the JSON
        // values carry.
        assertEquals("JANE DOE", ((TextView) review.get().findViewById(R.id.userFullname)).getText().toString());

        review.get().findViewById(R.id.nextButton).performClick();
        EditTrueIdDataActivity edit = Screens.next(review.get(), EditTrueIdDataActivity.class);
        // The passport field is prefilled from documentNumber with its quotes removed.
        assertEquals("P1234567", ((EditText) edit.findViewById(R.id.etPassport)).getText().toString());
        edit.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Address is mandatory", ShadowToast.getTextOfLatestToast());
        // A refused submit leaves the edit screen open, so the user can still fill in the address.
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.etPhysicalAddress)).setText("1 Main Road");
        edit.findViewById(R.id.btnSubmit).performClick();
        // The review screen goes through pause and resume, as it would when the edit screen closes
        // over it, before its next button is pressed.
        review.pause().resume();
        review.get().findViewById(R.id.nextButton).performClick();
        // 9911 is the request code the callback is matched on; the answer is filled only when
        // onActivityResult gets that code with the review screen's recorded result.
        details.onActivityResult(9911, shadowOf(review.get()).getResultCode(), shadowOf(review.get()).getResultIntent());
        assertNull(answer.error);
        // The typed address comes back quoted like the scanned fields, and the document number
        // passes through unchanged.
        assertEquals("'1 Main Road'", answer.json.getString("address"));
        assertEquals("'P1234567'", answer.json.getString("documentNumber"));
    }
}
