/*
 * Tests the BlueLock provider on the details screen, where each request or stand-down starts the
 * companion app for a result and the test answers in its place through Orders.blueLockAppAnswers.
 * One test walks enable, request and two zone stand-downs to a completed order and verifies the
 * signed JWT handed to the companion app. Another checks that location off, Bluetooth off or a
 * repeated tap are stopped on the phone. A third maps each result code the companion app can
 * return to its overlay message. The enabled helper is the shared first step for tests that need
 * access already enabled.
 */
package com.velretro.mtnaccess.lockproviders;

import static com.velretro.mtnaccess.lockproviders.Orders.blueLockAppAnswers;
import static com.velretro.mtnaccess.lockproviders.Orders.lockStatusOnServer;
import static com.velretro.mtnaccess.lockproviders.Orders.message;
import static com.velretro.mtnaccess.lockproviders.Orders.onServer;
import static com.velretro.mtnaccess.lockproviders.Orders.tap;
import static com.velretro.mtnaccess.lockproviders.Orders.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.WorkOrderDetails;
import com.velretro.mtnaccess.WorkOrderListing;

import com.velretro.mtnaccess.lockproviders.bluelock.BlueLock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

/**
 * BlueLock: the server's zone tokens go, in a JWT, to the companion BlueLock app, another app on
 * the device, which answers with a result code and the name of the lock (the tests answer for it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class BlueLockTest {

    /**
     * OPEN and STAND_DOWN are the request codes the details screen starts the companion app with,
     * and SUCCESS is the result code for success; blueLockAppAnswers waits for a call whose
     * request code matches.
     */
    static final int OPEN = 100, STAND_DOWN = 101, SUCCESS = 1;

    private static Intent lock(String name) {
        // The answer names the lock in the "lockname" extra, and the expected overlay text appends
        // that name: lock("zone-A") gives access_granted + " zone-A".
        return new Intent().putExtra("lockname", name);
    }

    /**
     * Opens SA-20004's details and enables access, asserting both the overlay message and the
     * server's lock status, so later steps start from an enabled lock.
     */
    private WorkOrderDetails enabled(WorkOrderListing list) throws Exception {
        WorkOrderDetails details = Orders.details(list, "SA-20004");
        View screen = details.getWindow().getDecorView();
        tap(screen, R.id.enableAccessBlueLockButton);
        assertEquals(text(R.string.access_enabled), message(screen, details));
        assertEquals("enabled", lockStatusOnServer("SA-20004"));
        return details;
    }

    @Test
    public void enableRequestAndStandDownOfEachZoneCompleteTheOrderWhichThenRefusesEveryAction() throws Exception {
        // the key the build gives the app for the companion app's JWTs (the first commit ships a placeholder)
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        // BlueLock signs the companion app's JWT with its static privKey; the test puts in its own
        // RSA key, base64 of the private key's encoding, so it can verify the signature with the
        // matching public key.
        Field privKey = BlueLock.class.getDeclaredField("privKey");
        privKey.setAccessible(true);
        // The current value is kept and restored once the signed call is captured, because the
        // static field would otherwise keep the test key for later tests in the same process.
        Object shipped = privKey.get(null);
        privKey.set(null, java.util.Base64.getEncoder().encodeToString(key.getPrivate().getEncoded()));
        WorkOrderListing list = Orders.open("SA-20004");
        WorkOrderDetails details = enabled(list);
        View screen = details.getWindow().getDecorView();

        tap(screen, R.id.requestAccessBlueLockButton);
        Intent call = blueLockAppAnswers(details, OPEN, SUCCESS, lock("zone-A"));
        privKey.set(null, shipped);
        // parseClaimsJws throws if the JWT extra is malformed or not signed by the test key, which
        // fails the test.
        Claims signed = Jwts.parserBuilder().setSigningKey(key.getPublic()).build().parseClaimsJws(call.getStringExtra("JWT")).getBody();
        assertEquals(OPEN, ((Number) signed.get("event")).intValue());
        // Only checks that the tokens claim mentions a zone; its exact layout is not asserted.
        assertTrue(signed.get("ble_sec_tokens").toString().contains("zone"));
        assertEquals(text(R.string.access_granted) + " zone-A", message(screen, details));

        tap(screen, R.id.standDownBlueLockButton);
        blueLockAppAnswers(details, STAND_DOWN, SUCCESS, lock("zone-A"));
        assertEquals(text(R.string.stand_down_completed) + " zone-A", message(screen, details));
        // With one of the two zones stood down, the lock stays enabled on the server.
        assertEquals("enabled", lockStatusOnServer("SA-20004"));

        // the last zone stood down ends access to the whole site
        tap(screen, R.id.standDownBlueLockButton);
        blueLockAppAnswers(details, STAND_DOWN, SUCCESS, lock("zone-B"));
        // The server call that completes the order runs behind the overlay dialog, so the test
        // waits for the dialog to close before reading the server.
        Orders.await(() -> !details.isShowingOverlayDialog(), details);
        assertEquals("completed", lockStatusOnServer("SA-20004"));
        assertEquals("completed", onServer("SA-20004").getString("status"));

        // Once completed, each of the three BlueLock buttons must only show the completed error
        // and send no event.
        Orders.refusesEveryAction(details, R.id.enableAccessBlueLockButton, R.id.requestAccessBlueLockButton, R.id.standDownBlueLockButton);
    }

    @Test
    public void locationOffBluetoothOffOrAnActionUnderwayStopAnActionBeforeTheServer() throws Exception {
        WorkOrderDetails details = Orders.details(Orders.open("SA-20004"), "SA-20004");
        View screen = details.getWindow().getDecorView();
        LocationManager location = details.getSystemService(LocationManager.class);

        // Each guard is checked on its own: location off blocks enable, then, with location back
        // on, Bluetooth off blocks stand-down.
        shadowOf(location).setLocationEnabled(false);
        tap(screen, R.id.enableAccessBlueLockButton);
        assertEquals(text(R.string.error_location_off), message(screen, details));
        shadowOf(location).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tap(screen, R.id.standDownBlueLockButton);
        assertEquals(text(R.string.error_bluetooth_off), message(screen, details));

        tap(screen, R.id.enableAccessBlueLockButton);
        // Two taps in a row: the second comes while the first is underway and must stop before the
        // server, so the activity map ends with one enable entry and nothing else.
        tap(screen, R.id.enableAccessBlueLockButton);
        assertEquals(text(R.string.access_enabled), message(screen, details));
        JSONObject activity = onServer("SA-20004").getJSONObject("activity");
        assertEquals(1, activity.getInt("mtn-enable-access:bluelock"));
        assertEquals(1, activity.length());
    }

    @Test
    public void eachResultCodeOfTheBlueLockAppShowsItsMessage() throws Exception {
        WorkOrderDetails details = enabled(Orders.open("SA-20004"));
        View screen = details.getWindow().getDecorView();
        // Each row holds a result code, the answer intent and the expected message. The rows cover
        // success with a named lock, extras without a name, no extras and no intent; the three
        // negative codes; 0 (Activity.RESULT_CANCELED); and the unlisted code 7.
        Object[][] answers = {
                {SUCCESS, lock("zone-B"), text(R.string.access_granted) + " zone-B"},
                {SUCCESS, new Intent().putExtras(new Bundle()), text(R.string.no_lock_opened)}, // extras without a name
                {SUCCESS, new Intent(), text(R.string.no_lock_opened)}, // no extras
                {SUCCESS, null, text(R.string.no_lock_opened)}, // no result intent
                {-1, new Intent(), text(R.string.error_invalid_tokens)},
                {-2, new Intent(), text(R.string.error_jwt_invalid)},
                {-3, new Intent(), text(R.string.error_bt)},
                {0, null, text(R.string.error_back_button_pressed)},
                {7, new Intent(), text(R.string.error_bl_app_not_installed)}};
        for (Object[] answer : answers) {
            tap(screen, R.id.requestAccessBlueLockButton);
            blueLockAppAnswers(details, OPEN, (Integer) answer[0], (Intent) answer[1]);
            // The result code goes into the failure text, so a failing row names itself.
            assertEquals("result " + answer[0], answer[2], message(screen, details));
        }
        tap(screen, R.id.standDownBlueLockButton);
        // A successful stand-down with no intent names no lock, so it gives no_lock_stood_down.
        blueLockAppAnswers(details, STAND_DOWN, SUCCESS, null);
        assertEquals(text(R.string.no_lock_stood_down), message(screen, details));
    }
}
