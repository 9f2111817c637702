/*
 * Tests the Neocom provider from the list card, using SimulatedNeocomUnit instances in a static
 * registry that forTestsRemoveAll empties first. One test has a unit one secret behind the server:
 * it must still open, end holding the newer secret, and its stand-down must complete the order.
 * The other places two units, picks one from a bottom-sheet picker, and checks that the stood-down
 * unit is then disabled there. picker waits for that sheet and returns its view.
 */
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
import android.widget.TextView;

import co.za.gmatrix.neocom.SimulatedNeocomUnit;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.WorkOrderListing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        // The overlay appends the unit as id and label, as in "NC-0001: Gate".
        assertEquals(text(R.string.access_granted) + " NC-0001: Gate", message(card, list));
        assertTrue(gate.isOpen());
        // Having opened with the older secret, the unit ends holding gate-secret-2030.
        assertEquals("gate-secret-2030", gate.getSecret());

        tap(card, R.id.standDownNeocomButton);
        assertEquals(text(R.string.stand_down_completed) + " NC-0001: Gate", message(card, list));
        assertFalse(gate.isOpen());
        // The card moves to HISTORY only after the server completes the order, so the section is
        // polled.
        Orders.await(() -> section(list, "SA-20005") == Orders.HISTORY, list);
        assertEquals("completed", lockStatusOnServer("SA-20005"));
        assertEquals("completed", onServer("SA-20005").getString("status"));
    }

    /** The unit picker the last tap opened. */
    private static View picker(WorkOrderListing list) {
        // The sheet appears only after the looper runs, so the latest dialog is polled until it is
        // a BottomSheetDialog that is showing.
        Orders.await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing(), list);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void severalUnitsAreOfferedInAPickerAndAStoodDownUnitIsNotOfferedAgain() throws Exception {
        SimulatedNeocomUnit.forTestsRemoveAll();
        SimulatedNeocomUnit door = SimulatedNeocomUnit.forTestsPlace("NC-0002", "door-secret");
        SimulatedNeocomUnit cabinet = SimulatedNeocomUnit.forTestsPlace("NC-0003", "cabinet-secret");
        WorkOrderListing list = Orders.open("SA-20007");
        View card = Orders.card(list, "SA-20007");
        tap(card, R.id.enableAccessNeocomButton);
        assertEquals(text(R.string.access_enabled), message(card, list));

        tap(card, R.id.requestAccessNeocomButton);
        View picker = picker(list);
        // The first row is NC-0002, the door, so tapping unit2Layout picks the cabinet.
        assertEquals("NC-0002: Door", ((TextView) picker.findViewById(R.id.unit1Text)).getText().toString());
        tap(picker, R.id.unit2Layout);
        assertEquals(text(R.string.access_granted) + " NC-0003: Cabinet", message(card, list));
        assertTrue(cabinet.isOpen());
        assertFalse(door.isOpen());

        tap(card, R.id.standDownNeocomButton);
        tap(picker(list), R.id.unit2Layout);
        assertEquals(text(R.string.stand_down_completed) + " NC-0003: Cabinet", message(card, list));
        assertFalse(cabinet.isOpen());
        tap(card, R.id.standDownNeocomButton);
        // The stood-down cabinet's row stays in the picker but disabled, and with the door still
        // open the lock stays enabled on the server.
        assertFalse(picker(list).findViewById(R.id.unit2Layout).isEnabled());
        assertEquals("enabled", lockStatusOnServer("SA-20007")); // the door is still open
    }
}
