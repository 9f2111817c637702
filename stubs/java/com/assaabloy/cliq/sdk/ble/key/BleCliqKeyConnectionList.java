// Stand-in for the CLIQ SDK's list of known keys (see com.assaabloy.cliq.sdk.CliqConnectSdk). A key is
// reported as added each time a scan sees it.
package com.assaabloy.cliq.sdk.ble.key;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleCliqKeyConnectionList {

    public interface Listener {
        void onAdded(BleCliqKeyConnection connection);

        void onRemoved(BleCliqKeyConnection connection);
    }

    private final CopyOnWriteArrayList<BleCliqKeyConnection> connections = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    BleCliqKeyConnectionList() {
    }

    public int size() {
        return connections.size();
    }

    public void registerUiListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterUiListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The simulation keeps one set of listeners, so this unregisters like unregisterUiListener. */
    public void unregisterBackgroundListener(Listener listener) {
        listeners.remove(listener);
    }

    void seen(BleCliqKeyConnection connection) {
        connections.addIfAbsent(connection);
        for (Listener listener : listeners) {
            listener.onAdded(connection);
        }
    }

    void lost(BleCliqKeyConnection connection) {
        if (connections.remove(connection)) {
            for (Listener listener : listeners) {
                listener.onRemoved(connection);
            }
        }
    }

    void clear() {
        connections.clear();
        listeners.clear();
    }
}
