// Stand-in part of the CLIQ SDK (see com.assaabloy.cliq.sdk.CliqConnectSdk): a simulated CLIQ key, and
// the hooks tests use to place and configure keys (the forTests* members). A key as delivered holds
// its initial PIN and asks for a PIN change before it activates; three wrong PINs in a row block it.
// Commands need a connected key; answers reach the callers later, on the main thread.
package com.assaabloy.cliq.sdk.ble.key;

import android.os.Handler;
import android.os.Looper;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivate;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateError;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SimulatedCliqKey {

    private static final int PIN_TRIES = 3;
    private static final Map<MacAddress, SimulatedCliqKey> placed = new LinkedHashMap<>();

    final BleCliqKeyConnection connection = new BleCliqKeyConnection(this);
    final String bleName;
    final MacAddress address;
    volatile BleCliqConnectionState state = BleCliqConnectionState.DISCONNECTED;
    int rssi = -60;
    int battery = 80;
    String bleFirmwareVersion = "3.1.0";
    String bleStackVersion = "8.0.0";
    String asicFirmwareVersion = "2.4";
    private boolean inRange = true;
    private boolean bonded;
    private int[] pin;
    private boolean pinChangeNeeded = true;
    private int wrongPins;
    private boolean active;
    private BleCliqKeyUpdateError.Type updateFailure;
    private int updates;
    private String lastUpdateUrl;

    private SimulatedCliqKey(String bleName, MacAddress address, int[] pin) {
        this.bleName = bleName;
        this.address = address;
        this.pin = pin;
    }

    // ---- hooks for tests ----

    /** For tests only: puts a key, in range and on its initial PIN (digits), where the SDK finds it. */
    public static synchronized SimulatedCliqKey forTestsPlace(String bleName, String macAddress, String initialPin) {
        SimulatedCliqKey key = new SimulatedCliqKey(bleName, new MacAddress(macAddress), digits(initialPin));
        placed.put(key.address, key);
        if (BleCliqScanner.getInstance().isScanning()) {
            post(() -> BleCliqKeyConnectionManager.getInstance().getKnown().seen(key.connection));
        }
        return key;
    }

    /** For tests only: takes every key away and stops scanning, as on a phone where no key was ever paired. */
    public static synchronized void forTestsReset() {
        placed.clear();
        BleCliqScanner.getInstance().disableScanning();
        BleCliqKeyConnectionManager.getInstance().getKnown().clear();
    }

    /** For tests only: the PIN the key holds now, and whether it asks for a change before activating. */
    public synchronized SimulatedCliqKey forTestsSetPin(String digits, boolean changeNeeded) {
        pin = digits(digits);
        pinChangeNeeded = changeNeeded;
        wrongPins = 0;
        return this;
    }

    /** For tests only: every key update fails with this type, or none if null. */
    public synchronized SimulatedCliqKey forTestsFailUpdates(BleCliqKeyUpdateError.Type type) {
        updateFailure = type;
        return this;
    }

    public synchronized SimulatedCliqKey forTestsSetBattery(int percent) {
        battery = percent;
        return this;
    }

    /**
     * For tests only: moves the key out of (or back into) radio range. Leaving range drops a
     * connection and takes the key off the scan list; coming back while scanning puts it on again.
     */
    public SimulatedCliqKey forTestsSetInRange(boolean inRange) {
        this.inRange = inRange;
        BleCliqKeyConnectionList known = BleCliqKeyConnectionManager.getInstance().getKnown();
        post(() -> {
            if (!inRange) {
                known.lost(connection);
                if (state != BleCliqConnectionState.DISCONNECTED) {
                    setState(BleCliqConnectionState.DISCONNECTED);
                }
            } else if (BleCliqScanner.getInstance().isScanning()) {
                known.seen(connection);
            }
        });
        return this;
    }

    /** For tests only: the key asks the phone for activation, as when it is put into a cylinder. */
    public void forTestsRequestActivation() {
        if (inRange) {
            BleCliqKeyActivate.requestFrom(connection);
        }
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized String getPin() {
        StringBuilder digits = new StringBuilder();
        for (int digit : pin) {
            digits.append(digit);
        }
        return digits.toString();
    }

    public synchronized int getUpdateCount() {
        return updates;
    }

    /** The remote URL of the last successful update; null when it used the SDK's default. */
    public synchronized String getLastUpdateUrl() {
        return lastUpdateUrl;
    }

    // ---- used by the rest of the stand-in ----

    /** Hands an answer back the way the SDK does: later, on the main thread. */
    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    static synchronized SimulatedCliqKey placed(MacAddress address) {
        return placed.get(address);
    }

    /** Called by the scanner when it starts: every key in range is seen. */
    public static synchronized void reportKeysInRange() {
        List<SimulatedCliqKey> keys = new ArrayList<>(placed.values());
        post(() -> {
            for (SimulatedCliqKey key : keys) {
                if (key.inRange) {
                    BleCliqKeyConnectionManager.getInstance().getKnown().seen(key.connection);
                }
            }
        });
    }

    void connect() {
        post(() -> {
            if (!inRange || placed(address) != this) {
                connection.failed(new BleCliqKeyConnectionError(BleCliqKeyConnectionError.Type.BLE_TIMEOUT));
                return;
            }
            if (state == BleCliqConnectionState.CONNECTED) {
                connection.changed();
                return;
            }
            setState(BleCliqConnectionState.CONNECTING);
            if (!bonded) {
                setState(BleCliqConnectionState.PAIRING);
                bonded = true;
            }
            setState(BleCliqConnectionState.CONNECTED);
        });
    }

    void disconnect() {
        post(() -> {
            if (state != BleCliqConnectionState.DISCONNECTED) {
                setState(BleCliqConnectionState.DISCONNECTING);
                setState(BleCliqConnectionState.DISCONNECTED);
            }
        });
    }

    private void setState(BleCliqConnectionState newState) {
        state = newState;
        connection.changed();
    }

    /** Each command below returns null on success, or the name of its error type. */
    public synchronized String activate(PinCode code) {
        return state != BleCliqConnectionState.CONNECTED ? "BLE_DISCONNECTED" : activateFromKey(code);
    }

    /** An activation the key itself asked for: the key made the connection, so only the PIN counts. */
    public synchronized String activateFromKey(PinCode code) {
        String error = pinChangeNeeded ? "PIN_CHANGE_NEEDED" : checkPin(code);
        if (error == null) {
            active = true;
        }
        return error;
    }

    public synchronized String changePin(PinCode current, PinCode next) {
        String error = state != BleCliqConnectionState.CONNECTED ? "BLE_DISCONNECTED" : checkPin(current);
        if (error == null && (next == null || next.getDigits().length == 0)) {
            error = "COMMAND_FAILED";
        }
        if (error == null) {
            pin = next.getDigits();
            pinChangeNeeded = false;
        }
        return error;
    }

    public synchronized String deactivate() {
        if (state != BleCliqConnectionState.CONNECTED) {
            return "BLE_DISCONNECTED";
        }
        active = false;
        return null;
    }

    /** Loads the key's access rights from the CLIQ Remote server at remoteUrl (null: the SDK's default). */
    public synchronized String update(String remoteUrl) {
        if (state != BleCliqConnectionState.CONNECTED) {
            return "BLE_DISCONNECTED";
        }
        if (updateFailure != null) {
            return updateFailure.name();
        }
        if (remoteUrl != null && !remoteUrl.startsWith("https://") && !remoteUrl.startsWith("http://")) {
            return "SERVER";
        }
        updates++;
        lastUpdateUrl = remoteUrl;
        return null;
    }

    private String checkPin(PinCode code) {
        if (wrongPins >= PIN_TRIES) {
            return "PIN_BLOCKED";
        }
        if (code == null || !Arrays.equals(code.getDigits(), pin)) {
            wrongPins++;
            return wrongPins >= PIN_TRIES ? "PIN_BLOCKED" : "PIN_WRONG";
        }
        wrongPins = 0;
        return null;
    }

    private static int[] digits(String pin) {
        int[] digits = new int[pin.length()];
        for (int i = 0; i < pin.length(); i++) {
            digits[i] = pin.charAt(i) - '0';
        }
        return digits;
    }
}
