/*
 * Robolectric tests of CLIQ key management. They cover the key list opened from the work-order
 * list's menu, the PairingInstructions steps that lead to the scan screen, unpairing with a
 * confirmation, the selection screen CliqBLELockManagement opens, connect errors and key update.
 * setUp resets the simulated key registry and the static manager, places one key at MAC and turns
 * Bluetooth and location on, so every test starts with one key in range. Helpers open screens the
 * way a user would and read views back. Every step that posts work is followed by idling the main
 * looper before any assertion.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateError;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.stg.android.util.MacAddress;
import com.velretro.mtnaccess.PairingInstructions;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.TestDevice;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** CLIQ key management: the key list, pairing through the instructions and the scan, unpairing, key update. */
@RunWith(RobolectricTestRunner.class)
public class CliqKeysListActivityTest {

    /**
     * There are two addresses so a test can tell which of two remembered keys a step acts on.
     */
    static final String MAC = "C1:1A:00:00:00:01";
    static final String MAC2 = "C1:1A:00:00:00:02";
    /**
     * This URL is only compared with the URL the simulated key records for its last update.
     */
    static final String REMOTE_URL = "https://cliq-remote.example/CLIQRemote";

    SimulatedCliqKey key;
    ActivityController<WorkOrderListing> listing;

    @Before
    public void setUp() {
        SimulatedCliqKey.forTestsReset();
        CliqBLELockManagement.cliqBleLockManagement = null;
        // Placing the key puts it in range with PIN 1234 but saves nothing in LocalDb, so the list
        // shows a key only after a test saves its MAC.
        key = SimulatedCliqKey.forTestsPlace("CLIQ-KEY-1", MAC, "1234");
        // Both radios start on, because the SCAN step refuses to start while either is off, as the
        // first test checks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(TestDevice.getInstance().getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    /** Its pull from the server stays pending; destroying it clears the static in-progress flag. */
    @After
    public void tearDown() {
        if (listing != null) {
            listing.destroy();
        }
    }

    /** The key list as the options menu of the work-order list opens it. */
    private ActivityController<CliqKeysListActivity> openFromMenu() {
        // setup() runs create, start and resume, so the menu button exists and can be clicked.
        listing = Robolectric.buildActivity(WorkOrderListing.class).setup();
        listing.get().findViewById(R.id.right_menu1).performClick();
        // The manage-keys row starts the list for real only in Robolectric's record, so the test
        // builds the activity itself from the captured intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.manageCliqKeys_layout).performClick();
        Intent started = shadowOf(listing.get()).getNextStartedActivity();
        assertEquals(CliqKeysListActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CliqKeysListActivity> controller = Robolectric.buildActivity(CliqKeysListActivity.class, started).setup();
        // Idling lets the list finish its background connect and refresh before callers assert on
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The list with the remembered key, connected by the list's own background connect. */
    private CliqKeysListActivity openWithPairedKey() {
        // Saving the MAC before the list opens is what makes the list show and connect the key,
        // and the count check stops a test that would run on an empty list.
        LocalDb.saveCliqKeyMacAddress(MAC);
        CliqKeysListActivity list = openFromMenu().get();
        assertEquals(1, keys(list).getAdapter().getCount());
        return list;
    }

    private static BleCliqKeyConnection connection(String mac) {
        // The connection is looked up by address on every call, so state() reads whatever
        // connection the manager holds for MAC at the moment of the check.
        return BleCliqKeyConnectionManager.getInstance().get(new MacAddress(mac));
    }

    private static BleCliqConnectionState state() {
        return connection(MAC).getState();
    }

    /** A manager callback that writes down what it hears: a key's name or an error. */
    private static ConnectedDeviceCallback heardBy(List<String> heard) {
        // Successes and errors go into the same list, so one assertEquals checks both the outcomes
        // and their order.
        return new ConnectedDeviceCallback() {
            @Override
            public void onSuccess(BleCliqKeyConnection connection) {
                heard.add(connection.getBleName());
            }

            @Override
            public void onError(String errorMsg) {
                heard.add(errorMsg);
            }
        };
    }

    private static ListView keys(Activity list) {
        return list.findViewById(R.id.recycler_view);
    }

    private static View row(Activity list, int position) {
        ListView keys = keys(list);
        // getView with no recycled view builds the row from the adapter's current data, not from
        // what is drawn on screen.
        return keys.getAdapter().getView(position, null, keys);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String latestMessage() {
        // Idling first lets a dialog posted by the last click appear; android.R.id.message is the
        // message view of a standard AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void pairingAKeyThroughTheStepsAndTheScanRemembersItAndListsItConnected() {
        ActivityController<CliqKeysListActivity> controller = openFromMenu();
        CliqKeysListActivity list = controller.get();
        assertEquals("No Keys Found", text(list, R.id.NoKeysFoundlbl_tv));

        list.findViewById(R.id.addnewkey_btn).performClick();
        IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(PairingInstructions.class.getName(), add.intent.getComponent().getClassName());
        // 12 is the request code the list uses for pairing; receiveResult below delivers the
        // result under that same intent.
        assertEquals(12, add.requestCode);
        // The list is paused as it would be under the pairing screen, and the later resume makes
        // it refresh its rows.
        controller.pause();

        PairingInstructions pairing = Robolectric.buildActivity(PairingInstructions.class, add.intent).setup().get();
        Button next = pairing.findViewById(R.id.nextStep_btn);
        next.performClick();
        // Two clicks move from step 1 to step 3.
        next.performClick();
        // step 3: the key gets ready behind a 30 s countdown, NEXT disabled and the animation hidden
        assertEquals("Step 3", text(pairing, R.id.stepno_tv));
        assertEquals("00:00:30", text(pairing, R.id.timerText));
        assertFalse(next.isEnabled());
        assertEquals(View.GONE, pairing.findViewById(R.id.animationImg).getVisibility());
        // The clock runs through the 30 s countdown until NEXT enables again.
        TestDevice.runUntil(next::isEnabled);
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.animationImg).getVisibility());
        assertNotNull(((ImageView) pairing.findViewById(R.id.animationImg)).getDrawable());
        assertEquals(View.GONE, pairing.findViewById(R.id.timerText).getVisibility());
        next.performClick();
        assertEquals("SCAN", next.getText().toString());
        assertEquals(pairing.getString(R.string.cliq_key_pairing_instruction4), text(pairing, R.id.step_desc_tv));

        // SCAN is refused with location or Bluetooth off
        shadowOf(pairing.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // On step 4 the NEXT button acts as SCAN.
        next.performClick();
        assertEquals(pairing.getString(R.string.error_location_off), latestMessage());
        shadowOf(pairing.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        next.performClick();
        assertEquals(pairing.getString(R.string.error_bluetooth_off), latestMessage());
        // After the refusal no BLE scan was started.
        assertFalse(BleCliqScanner.getInstance().isScanning());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        next.performClick();
        IntentForResult scan = shadowOf(pairing).getNextStartedActivityForResult();
        assertEquals(CliqkeyScanningActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Built from the intent that pairing started for result, just as openFromMenu does for the
        // list.
        CliqkeyScanningActivity scanning = Robolectric.buildActivity(CliqkeyScanningActivity.class, scan.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = scanning.findViewById(R.id.deviceList);
        assertEquals("CLIQ-KEY-1", text(found.getAdapter().getView(0, null, found), R.id.deviceName));

        // Picking the found key connects it, saves its MAC and finishes the pairing screen in one
        // tap.
        shadowOf(found).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BleCliqConnectionState.CONNECTED, state());
        assertEquals(Collections.singletonList(MAC), LocalDb.getCliqKeyMacAddress());
        assertTrue(pairing.isFinishing());

        // Pairing's result code and intent reach the list as if it came back from request 12.
        shadowOf(list).receiveResult(add.intent, shadowOf(pairing).getResultCode(), shadowOf(pairing).getResultIntent());
        assertEquals(list.getString(R.string.success_new_cliq_key_added), latestMessage());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(list, 0);
        assertEquals("CLIQ-KEY-1", text(row, R.id.deviceName));
        assertEquals("Click to UnPair", text(row, R.id.deviceStatus));
        // Battery and firmware are the values the simulated key reports, as the row formats them.
        assertEquals("80%", text(row, R.id.batteryText));
        assertEquals("FW v3.1.0 (8.0.0)/2.4", text(row, R.id.firmwareText));
    }

    @Test
    public void theBackArrowGoesBackOneStepAndClosesFromTheFirst() {
        // Built without an intent from a list, so finishing on step 1 is the only way out.
        PairingInstructions pairing = Robolectric.buildActivity(PairingInstructions.class).setup().get();
        Button next = pairing.findViewById(R.id.nextStep_btn);
        View back = pairing.findViewById(R.id.imageView9);
        next.performClick();
        next.performClick();
        assertFalse(next.isEnabled());

        back.performClick();
        // leaving step 3 ends its countdown
        assertEquals("Step 2", text(pairing, R.id.stepno_tv));
        assertEquals(pairing.getString(R.string.cliq_key_pairing_instruction2), text(pairing, R.id.step_desc_tv));
        // NEXT enabled and the timer hidden on step 2 show the step-3 countdown was stopped, not
        // left running.
        assertTrue(next.isEnabled());
        assertEquals(View.GONE, pairing.findViewById(R.id.timerText).getVisibility());
        back.performClick();
        assertEquals("Step 1", text(pairing, R.id.stepno_tv));
        assertFalse(pairing.isFinishing());
        // A third back from step 1 closes the screen instead of moving.
        back.performClick();
        assertTrue(pairing.isFinishing());
    }

    @Test
    public void unpairingAKeyForgetsAndDisconnectsIt() {
        CliqKeysListActivity list = openWithPairedKey();
        ListView keys = keys(list);
        // Tapping a row only opens the confirmation; nothing is forgotten until the positive
        // button.
        keys.performItemClick(row(list, 0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.confirm_del_cliq_key), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming both forgets the key and ends its connection, and the list falls back to its
        // empty label.
        assertTrue(LocalDb.getCliqKeyMacAddress().isEmpty());
        assertEquals(BleCliqConnectionState.DISCONNECTED, state());
        assertEquals("No Keys Found", text(list, R.id.NoKeysFoundlbl_tv));
    }

    @Test
    public void unpairingForgetsTheTappedKeyEvenIfTheListChangesWhileTheUserConfirms() {
        // The second key starts out of range, so only MAC is connected when the list opens.
        SimulatedCliqKey other = SimulatedCliqKey.forTestsPlace("CLIQ-KEY-2", MAC2, "1234").forTestsSetInRange(false);
        LocalDb.saveCliqKeyMacAddress(MAC2);
        LocalDb.saveCliqKeyMacAddress(MAC);
        // Connecting MAC first puts CLIQ-KEY-1 on row 0, the row the user taps.
        connection(MAC).connect();
        ActivityController<CliqKeysListActivity> controller = openFromMenu();
        CliqKeysListActivity list = controller.get();
        assertEquals("CLIQ-KEY-1", text(row(list, 0), R.id.deviceName));
        keys(list).performItemClick(row(list, 0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();

        // while the user confirms, that key goes out of range and the other connects in the background
        key.forTestsSetInRange(false);
        other.forTestsSetInRange(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Pause and resume make the list reload, so row 0 now shows CLIQ-KEY-2 while the dialog
        // for CLIQ-KEY-1 is still open.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CLIQ-KEY-2", text(row(list, 0), R.id.deviceName));
        // Confirming must forget the key that was tapped, MAC, and not whatever now sits on row 0;
        // MAC2 stays remembered and connected.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(MAC2), LocalDb.getCliqKeyMacAddress());
        assertEquals(BleCliqConnectionState.CONNECTED, connection(MAC2).getState());
    }

    /** The selection screen opened for result 11 on host: the user's action there, and its result back to the manager. */
    private static void onSelectionScreen(Activity host, Consumer<CliqkeyScanningActivity> action) {
        // The manager opens the selection screen for result 11; this helper plays that screen and
        // hands its result straight to the manager's onActivityResult, which reports to the
        // callback given to deviceSelectionFromUser.
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        CliqkeyScanningActivity screen = Robolectric.buildActivity(CliqkeyScanningActivity.class, started.intent).setup().get();
        action.accept(screen);
        assertTrue(screen.isFinishing());
        CliqBLELockManagement.getInstance(host).onActivityResult(11, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void theSelectionScreenReturnsTheKeyPickedAndCancelOrBackReturnsNone() {
        CliqKeysListActivity list = openWithPairedKey();
        // A second key in range lets both connections be offered.
        SimulatedCliqKey.forTestsPlace("CLIQ-KEY-2", MAC2, "1234");
        List<BleCliqKeyConnection> both = Arrays.asList(connection(MAC), connection(MAC2));
        List<String> heard = new ArrayList<>();
        CliqBLELockManagement ble = CliqBLELockManagement.getInstance(list);
        for (int row = 0; row < 2; row++) {
            // The loop index is copied into an effectively final local so the lambda can use it.
            int position = row;
            // Each round registers a fresh callback writing into the same heard list.
            ble.deviceSelectionFromUser(both, heardBy(heard));
            onSelectionScreen(list, screen -> shadowOf((ListView) screen.findViewById(R.id.deviceList)).performItemClick(position));
        }
        ble.deviceSelectionFromUser(both, heardBy(heard));
        onSelectionScreen(list, screen -> screen.findViewById(R.id.cancelButton).performClick());
        ble.deviceSelectionFromUser(both, heardBy(heard));
        onSelectionScreen(list, CliqkeyScanningActivity::onBackPressed);

        // Picking rows 0 and 1 reports each key's name; cancel and back both report the same
        // cancel text, in round order.
        assertEquals(Arrays.asList("CLIQ-KEY-1", "CLIQ-KEY-2", "User Cancelled the operation", "User Cancelled the operation"), heard);
    }

    @Test
    public void aKeyThatDropsWhileConnectingReportsTheErrorAndNoLaterConnect() {
        CliqKeysListActivity list = openWithPairedKey();
        List<String> heard = new ArrayList<>();
        // The connection is dropped before connectDevice, so the connect starts on a key that is
        // gone.
        connection(MAC).disconnect(); // the key drops as the connect starts
        CliqBLELockManagement.getInstance(list).connectDevice(connection(MAC), false, heardBy(heard));
        shadowOf(Looper.getMainLooper()).idle();
        // A single entry shows the error was reported once and no success followed it.
        assertEquals(Collections.singletonList(list.getString(R.string.error_cliq_key_disconnected)), heard);
    }

    @Test
    public void addingAKeyIsRefusedWhileOneIsConnected() {
        CliqKeysListActivity list = openWithPairedKey();
        list.findViewById(R.id.addnewkey_btn).performClick();
        assertEquals(list.getString(R.string.error_key_connected), latestMessage());
        // The refusal comes as a dialog, and no activity is started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void updatingAKeyLoadsItFromTheSavedRemoteUrlAndReportsSuccess() {
        // the URL a CLIQ request's key update saves
        LocalDb.saveCliqRemoteUrl(REMOTE_URL);
        CliqKeysListActivity list = openWithPairedKey();
        row(list, 0).findViewById(R.id.updateKeyButton).performClick();
        assertEquals(list.getString(R.string.cliq_key_update), latestMessage());
        // The simulated key counts completed updates and keeps the URL of the last one.
        assertEquals(1, key.getUpdateCount());
        assertEquals(REMOTE_URL, key.getLastUpdateUrl());
    }

    @Test
    public void aFailedKeyUpdateShowsTheKeysError() {
        // From now on the simulated key fails every update with the SERVER type.
        key.forTestsFailUpdates(BleCliqKeyUpdateError.Type.SERVER);
        CliqKeysListActivity list = openWithPairedKey();
        row(list, 0).findViewById(R.id.updateKeyButton).performClick();
        // The message joins the error type with its localized text, and the failed update is not
        // counted.
        assertEquals("Key update failed (SERVER): " + list.getString(R.string.cliq_key_server_error), latestMessage());
        assertEquals(0, key.getUpdateCount());
    }
}
