/*
 * Tests the CLIQ provider against a SimulatedCliqKey, whose static registry forTestsReset clears
 * first and whose MAC address is saved in LocalDb as the key paired on the phone. The main test
 * walks enable, a push-driven refresh, request, a wrong-PIN request and stand-down to a completed
 * order. The others cover a failed key update followed by a retry, offline requests queued by the
 * SDK and sent when the probe reports the network back, and a key asking for activation through
 * CliqActivateLockService. online and backOnline switch the fake server's connectivity probe and
 * wait for the queue to drain.
 */
package com.velretro.mtnaccess.lockproviders;

import static com.velretro.mtnaccess.lockproviders.Orders.lockStatusOnServer;
import static com.velretro.mtnaccess.lockproviders.Orders.message;
import static com.velretro.mtnaccess.lockproviders.Orders.onServer;
import static com.velretro.mtnaccess.lockproviders.Orders.tap;
import static com.velretro.mtnaccess.lockproviders.Orders.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateError;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.WorkOrderDetails;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.lockproviders.cliq.CliqActivateLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/** CLIQ: the technician's paired key is updated online, gets its PIN changed and is activated for the site. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class CliqLockTest {

    @Test
    public void enableRequestAndStandDownCompleteTheOrderWhichThenRefusesEveryAction_aWrongPinShowsThePinError() throws Exception {
        SimulatedCliqKey.forTestsReset();
        // The MAC address given here is the one saved to LocalDb below, which ties this key to the
        // phone.
        SimulatedCliqKey key = SimulatedCliqKey.forTestsPlace("CLIQ-0001", "00:1B:55:0C:11:01", "1234");
        WorkOrderListing list = Orders.open("SA-20006");
        LocalDb.saveCliqKeyMacAddress("00:1B:55:0C:11:01"); // the key paired on this phone
        WorkOrderDetails details = Orders.details(list, "SA-20006");
        View screen = details.getWindow().getDecorView();

        tap(screen, R.id.enableAccessCliqButton);
        assertEquals(text(R.string.access_enabled), message(screen, details));
        // Right after enable the card reads pending-enabled, and request stays disabled until the
        // app learns that the server has enabled the lock.
        assertEquals("pending-enabled", ((TextView) screen.findViewById(R.id.cliqStatus)).getText().toString());
        assertFalse(screen.findViewById(R.id.requestAccessCliqButton).isEnabled());

        // the server reports the lock enabled: a push message refreshes the list
        assertEquals("enabled", lockStatusOnServer("SA-20006"));
        // The app receives this broadcast for a push message; the list reloads, and the card's
        // cliqStatus is polled until it reads enabled.
        list.sendBroadcast(new Intent("push_refresh"));
        Orders.await(() -> "enabled".contentEquals(((TextView) Orders.card(list, "SA-20006").findViewById(R.id.cliqStatus)).getText()), list);
        // The open details screen keeps its old state, so it is closed and reopened from the
        // refreshed card.
        details.finish();
        details = Orders.details(list, "SA-20006");
        screen = details.getWindow().getDecorView();

        tap(screen, R.id.requestAccessCliqButton);
        assertEquals(text(R.string.cliq_access_granted), message(screen, details));
        // The first request updates the key once at the expected URL, changes its PIN from 1234 to
        // 5678 and activates it.
        assertEquals(1, key.getUpdateCount());
        assertEquals("https://lockserver.example:443/CLIQRemote", key.getLastUpdateUrl());
        assertEquals("5678", key.getPin());
        assertTrue(key.isActive());

        key.forTestsSetPin("2580", false); // the key's PIN was reset elsewhere
        tap(screen, R.id.requestAccessCliqButton);
        String pinError = message(screen, details);
        // The PIN error may carry extra text, so only containment is checked, with the actual
        // message as the failure text.
        assertTrue(pinError, pinError.contains(text(R.string.cliq_key_pin_wrong)));

        tap(screen, R.id.standDownCliqButton);
        assertEquals(text(R.string.cliq_stand_down_completed), message(screen, details));
        // Stand-down deactivates the key and completes both the first lock and the order on the
        // server.
        assertFalse(key.isActive());
        assertEquals("completed", lockStatusOnServer("SA-20006"));
        assertEquals("completed", onServer("SA-20006").getString("status"));

        Orders.refusesEveryAction(details, R.id.enableAccessCliqButton, R.id.requestAccessCliqButton, R.id.standDownCliqButton);
    }

    @Test
    public void aPinChangeTheServerAsksForIsMadeOnTheNextRequestWhenTheKeyUpdateFailedFirst() throws Exception {
        SimulatedCliqKey.forTestsReset();
        // the key holds the PIN an earlier request changed it to; the server now gives another
        SimulatedCliqKey key = SimulatedCliqKey.forTestsPlace("CLIQ-0004", "00:1B:55:0C:11:04", "1234").forTestsSetPin("9999", false);
        WorkOrderListing list = Orders.open("SA-20008");
        LocalDb.saveCliqKeyMacAddress("00:1B:55:0C:11:04");
        LocalDb.saveCliqKeyPinChangeDone(true);
        LocalDb.saveCliqNewPIN("9999");
        WorkOrderDetails details = Orders.details(list, "SA-20008");
        View screen = details.getWindow().getDecorView();

        // The first request's key update fails with BLE_DISCONNECTED and its message starts "Key
        // update failed"; with the failure cleared, the retry updates the key and applies the
        // server's PIN 5678.
        key.forTestsFailUpdates(BleCliqKeyUpdateError.Type.BLE_DISCONNECTED);
        tap(screen, R.id.requestAccessCliqButton);
        assertTrue(message(screen, details).startsWith("Key update failed"));
        key.forTestsFailUpdates(null);
        tap(screen, R.id.requestAccessCliqButton);
        assertEquals(text(R.string.cliq_access_granted), message(screen, details));
        assertEquals("5678", key.getPin());
        assertTrue(key.isActive());
    }

    /** The phone goes offline (the connectivity probe fails) or back online. */
    private static void online(boolean on) throws Exception {
        // POSTs to the fake server's admin probe path, up or down, and expects 200; after that the
        // app's connectivity probe succeeds or fails.
        HttpURLConnection probe = (HttpURLConnection) new URL("https://access-api.example/_admin/probe-" + (on ? "up" : "down")).openConnection();
        probe.setRequestMethod("POST");
        assertEquals(200, probe.getResponseCode());
    }

    /** Back online, the SDK sends the requests it signed offline. */
    private static void backOnline(WorkOrderDetails details) throws Exception {
        online(true);
        // An empty SDK offline queue means every request signed offline has been sent.
        Orders.await(() -> iCryptoCore.getAllOfflineQueueEvents(details).isEmpty(), details);
    }

    @Test
    public void offlineTheKeyIsActivatedOnlyAfterAnOnlineRequestHasUpdatedIt() throws Exception {
        SimulatedCliqKey.forTestsReset();
        SimulatedCliqKey key = SimulatedCliqKey.forTestsPlace("CLIQ-0002", "00:1B:55:0C:11:02", "1234");
        WorkOrderListing list = Orders.open("SA-20008"); // access already enabled
        LocalDb.saveCliqKeyMacAddress("00:1B:55:0C:11:02");
        WorkOrderDetails details = Orders.details(list, "SA-20008");
        View screen = details.getWindow().getDecorView();

        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // offline sign-ins record where
        online(false);
        tap(screen, R.id.requestAccessCliqButton);
        // Offline, a key that no online request has updated is not activated; the app asks for a
        // key update instead.
        assertEquals(text(R.string.error_key_updation_required), message(screen, details));
        assertFalse(key.isActive());
        backOnline(details);

        tap(screen, R.id.requestAccessCliqButton);
        assertEquals(text(R.string.cliq_access_granted), message(screen, details));
        assertEquals(1, key.getUpdateCount());

        online(false);
        tap(screen, R.id.requestAccessCliqButton);
        assertEquals(text(R.string.cliq_access_granted), message(screen, details));
        // Once the key is updated, an offline request activates it without another update and
        // leaves exactly one signed event in the queue.
        assertEquals(1, key.getUpdateCount());
        assertEquals(1, iCryptoCore.getAllOfflineQueueEvents(details).size());
        backOnline(details);
        // Three requests reach the server: the first offline one, which was refused, was also
        // queued and sent at the first backOnline, then the online one, then the second offline
        // one.
        assertEquals(3, onServer("SA-20008").getJSONObject("activity").getInt("mtn-request-access:cliq"));
    }

    @Test
    public void afterThePinChangeAKeyAskingForActivationWithTheAppOpenIsActivatedAfterASignInThatHoldsForAMinute() throws Exception {
        SimulatedCliqKey.forTestsReset();
        SimulatedCliqKey key = SimulatedCliqKey.forTestsPlace("CLIQ-0003", "00:1B:55:0C:11:03", "1234");
        WorkOrderListing list = Orders.open("SA-20008");
        LocalDb.saveCliqKeyMacAddress("00:1B:55:0C:11:03");
        WorkOrderDetails details = Orders.details(list, "SA-20008");
        View screen = details.getWindow().getDecorView();
        tap(screen, R.id.requestAccessCliqButton);
        assertEquals(text(R.string.cliq_access_granted), message(screen, details));
        assertEquals("5678", key.getPin());

        // the service the request started, in a new process (no listener registered yet)
        Field listener = CliqActivateLockService.class.getDeclaredField("globalListener");
        listener.setAccessible(true);
        listener.set(null, null);
        Intent started;
        // Started services are drained until CliqActivateLockService's own start intent is found;
        // other starts are skipped.
        do {
            started = shadowOf(details.getApplication()).getNextStartedService();
        } while (!CliqActivateLockService.class.getName().equals(started.getComponent().getClassName()));
        // Creates the service from the captured intent and runs onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(CliqActivateLockService.class, started).create().startCommand(0, 1);

        for (int request = 1; request <= 2; request++) { // the second within the minute
            key.deactivate(); // the key's activation has run out
            key.forTestsRequestActivation();
            Orders.await(key::isActive, details);
            // The count is 2 both times: one from the request above and one sign-in for the first
            // activation; the second activation, within the minute, reuses that sign-in.
            assertEquals(2, onServer("SA-20008").getJSONObject("activity").getInt("mtn-request-access:cliq"));
        }
    }
}
