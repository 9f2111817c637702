package com.velretro.mtnaccess.lockproviders;

import static com.velretro.mtnaccess.lockproviders.Orders.lockStatusOnServer;
import static com.velretro.mtnaccess.lockproviders.Orders.message;
import static com.velretro.mtnaccess.lockproviders.Orders.onServer;
import static com.velretro.mtnaccess.lockproviders.Orders.section;
import static com.velretro.mtnaccess.lockproviders.Orders.tap;
import static com.velretro.mtnaccess.lockproviders.Orders.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import co.za.gmatrix.neocom.SimulatedNeocomUnit;

import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.WorkOrderListing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Neocom: the server's unit tokens are kept on the phone; units open and close over (simulated) BLE. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class NeocomLockTest {

    @Test
    public void aUnitWhoseSecretRotatedOpensWithTheOlderOneEndsOnTheNewerAndItsStandDownCompletesTheOrder() throws Exception {
        SimulatedNeocomUnit.forTestsRemoveAll();
        // the server has moved the gate on to its 2030 secret; the unit still holds the 2029 one
        SimulatedNeocomUnit gate = SimulatedNeocomUnit.forTestsPlace("NC-0001", "gate-secret-2029");
        WorkOrderListing list = Orders.open("SA-20005");
        View card = Orders.card(list, "SA-20005");

        tap(card, R.id.enableAccessNeocomButton);
        assertEquals(text(R.string.access_enabled), message(card, list));
        assertEquals("enabled", lockStatusOnServer("SA-20005"));

        tap(card, R.id.requestAccessNeocomButton);
        assertEquals(text(R.string.access_granted) + " NC-0001: Gate", message(card, list));
        assertTrue(gate.isOpen());
        assertEquals("gate-secret-2030", gate.getSecret());

        tap(card, R.id.standDownNeocomButton);
        assertEquals(text(R.string.stand_down_completed) + " NC-0001: Gate", message(card, list));
        assertFalse(gate.isOpen());
        Orders.await(() -> section(list, "SA-20005") == Orders.HISTORY, list);
        assertEquals("completed", lockStatusOnServer("SA-20005"));
        assertEquals("completed", onServer("SA-20005").getString("status"));
    }
}
