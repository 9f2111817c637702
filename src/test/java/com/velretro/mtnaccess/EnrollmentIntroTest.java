/*
 * Tests the enrolment intro screen through the consent dialog, FIDO registration and the state
 * saved in LocalDb. The server side is held by TestDevice: it is loaded from enrolment-data.json
 * before each test and read back afterwards through serverState. The static helpers
 * loadServerData, open, consent and serverUser are shared with EnrollmentTrueIdTest. Each test
 * opens the intro in state 1 and checks that success moves it to 2 while refusal or errors leave
 * it at 1.
 */
package com.velretro.mtnaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privito.icryptokit.iCryptoCore.Utils;
import com.velretro.mtnaccess.db.LocalDb;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Enrolment from the link's screen: consent, FIDO registration on the device-PIN path, then the list. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentIntroTest {

    @Before
    public void setUp() throws Exception {
        loadServerData();
    }

    /** The server knows TestDevice.USER, has no credential, and refuses a TrueID enrolment without its outputs. */
    static void loadServerData() throws Exception {
        // The name has no leading slash, so the resource is looked up next to this class's
        // package.
        try (InputStream in = EnrollmentIntroTest.class.getResourceAsStream("enrolment-data.json")) {
            TestDevice.loadServerData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The intro as Splash opens it for a saved link (state 1). */
    static EnrollmentIntro open(String user, String policy) {
        // State 1 is saved first, so failures can be checked as leaving it unchanged.
        LocalDb.saveState(1);
        Intent intent = new Intent(TestDevice.getInstance(), EnrollmentIntro.class)
                .putExtra("userId", user).putExtra("workflowId", "wf-7").putExtra("appId", "mtn-access")
                .putExtra("trueIdPolicyId", policy).putExtra("event", "enrollment");
        return Robolectric.buildActivity(EnrollmentIntro.class, intent).setup().get();
    }

    /** Taps Activate, then one of the consent dialog's buttons. */
    static void consent(EnrollmentIntro intro, int button) {
        intro.findViewById(R.id.btnActivate).performClick();
        // idle lets the click's posted work show the dialog before it is looked up by the consent
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("consent");
        dialog.requireView().findViewById(button).performClick();
    }

    /** Waits for the error dialog and returns its message. */
    private static String error(EnrollmentIntro intro) {
        // The error arrives after asynchronous work, so runUntil drives the intro until the latest
        // dialog is an AlertDialog.
        TestDevice.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, intro);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Linear search by uid; a missing user throws AssertionError, so the test fails instead of
     * getting null.
     */
    static JSONObject serverUser(String uid) throws Exception {
        JSONArray users = TestDevice.serverState().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(uid)) return users.getJSONObject(i);
        }
        throw new AssertionError("no user " + uid);
    }

    @Test
    public void aLinkForANewUserEnrolsAndOpensTheList() throws Exception {
        // The licence gate must be passed first; the last test shows what happens without it.
        TestDevice.passLicenceGate(TestDevice.getInstance());
        EnrollmentIntro intro = open(TestDevice.USER, null);
        consent(intro, R.id.btnContinue);
        // Registration is asynchronous, and the intro finishes only when it is done.
        TestDevice.runUntil(intro::isFinishing, intro);

        String credId = Utils.getAllUsers(intro).getJSONObject(0).getString("credId");
        JSONArray held = serverUser(TestDevice.USER).getJSONArray("credentials");
        assertEquals(1, held.length());
        // The server keeps rawId without '=' padding, so a local credId of "AbC=" matches "AbC".
        assertEquals(credId.replace("=", ""), held.getJSONObject(0).getString("rawId"));
        assertEquals(2, LocalDb.getState());
        // On success the intro opens WorkOrderListing.
        assertEquals(WorkOrderListing.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedConsentStaysOnTheIntroWithoutAServerCall() throws Exception {
        TestDevice.passLicenceGate(TestDevice.getInstance());
        EnrollmentIntro intro = open(TestDevice.USER, null);
        consent(intro, R.id.btnCancel);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
        // No challenge was opened, so refusal never reached the server.
        assertEquals(0, TestDevice.serverState().getInt("openChallenges"));
        assertEquals(0, serverUser(TestDevice.USER).getJSONArray("credentials").length());
        assertEquals(1, LocalDb.getState());
    }

    @Test
    public void aUserTheServerDoesNotKnowShowsItsErrorAndKeepsState1() {
        TestDevice.passLicenceGate(TestDevice.getInstance());
        EnrollmentIntro intro = open("0a0a0a0a-unknown-user", null);
        consent(intro, R.id.btnContinue);

        assertEquals("User not found", error(intro));
        assertEquals(1, LocalDb.getState());
        // Activate is enabled again so the user can retry.
        assertTrue(intro.findViewById(R.id.btnActivate).isEnabled());
        assertFalse(intro.isFinishing());
    }

    @Test
    public void asShippedActivationShowsTheLicenceError() {
        // No passLicenceGate call, so activation stops at the licence check.
        EnrollmentIntro intro = open(TestDevice.USER, null);
        consent(intro, R.id.btnContinue);

        assertEquals("Invalid SDK License", error(intro));
        assertEquals(1, LocalDb.getState());
    }
}
