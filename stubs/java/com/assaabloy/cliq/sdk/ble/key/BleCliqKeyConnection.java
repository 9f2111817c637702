// Stand-in for the CLIQ SDK's key connection (see com.assaabloy.cliq.sdk.CliqConnectSdk): the app's
// handle on one simulated key (SimulatedCliqKey), whose state changes reach the registered listeners
// on the main thread.
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.stg.android.util.MacAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleCliqKeyConnection {

    public interface Listener {
        void onChanged(BleCliqKeyConnection connection);

        void onCylinderOpenResultReceived(BleCliqKeyConnection connection, BleCliqCylinderOpenResult result);

        void onConnectionError(BleCliqKeyConnection connection, BleCliqKeyConnectionError error);
    }

    /** What the key reports about itself once connected. */
    public static final class Device {
        private final BatteryLevel batteryLevel;
        private final String bleFirmwareVersion;
        private final String bleStackVersion;
        private final String asicFirmwareVersion;

        Device(int battery, String bleFirmwareVersion, String bleStackVersion, String asicFirmwareVersion) {
            this.batteryLevel = new BatteryLevel(battery);
            this.bleFirmwareVersion = bleFirmwareVersion;
            this.bleStackVersion = bleStackVersion;
            this.asicFirmwareVersion = asicFirmwareVersion;
        }

        public BatteryLevel getBatteryLevel() {
            return batteryLevel;
        }

        public String getBleFirmwareVersion() {
            return bleFirmwareVersion;
        }

        public String getBleStackVersion() {
            return bleStackVersion;
        }

        public String getAsicFirmwareVersion() {
            return asicFirmwareVersion;
        }
    }

    public static final class BatteryLevel {
        private final int value;

        BatteryLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final SimulatedCliqKey key;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    BleCliqKeyConnection(SimulatedCliqKey key) {
        this.key = key;
    }

    /** The simulated key behind this connection: the operations act on it, tests read it. */
    public SimulatedCliqKey simulatedKey() {
        return key;
    }

    public String getBleName() {
        return key.bleName;
    }

    public int getRssi() {
        return key.rssi;
    }

    public BleCliqConnectionState getState() {
        return key.state;
    }

    public MacAddress getMacAddress() {
        return key.address;
    }

    /** Null until the key is connected: its details are read over the connection. */
    public Device getDevice() {
        return key.state == BleCliqConnectionState.CONNECTED
                ? new Device(key.battery, key.bleFirmwareVersion, key.bleStackVersion, key.asicFirmwareVersion) : null;
    }

    public void connect() {
        key.connect();
    }

    public void disconnect() {
        key.disconnect();
    }

    public void registerUiListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterUiListener(Listener listener) {
        listeners.remove(listener);
    }

    void changed() {
        for (Listener listener : listeners) {
            listener.onChanged(this);
        }
    }

    void failed(BleCliqKeyConnectionError error) {
        for (Listener listener : listeners) {
            listener.onConnectionError(this, error);
        }
    }

    @Override
    public String toString() {
        return "BleCliqKeyConnection{" + key.bleName + ", " + key.address + ", " + key.state + "}";
    }
}
