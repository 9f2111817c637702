// Stand-in for the CLIQ SDK's connection states (see com.assaabloy.cliq.sdk.CliqConnectSdk).
package com.assaabloy.cliq.sdk.ble.model;

public enum BleCliqConnectionState {
    CONNECTING, PAIRING, CONNECTED, DISCONNECTING, DISCONNECTED
}
