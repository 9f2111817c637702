// Stand-in for the CLIQ SDK's cylinder-open result (see com.assaabloy.cliq.sdk.CliqConnectSdk). The
// simulated keys open no cylinder, so none is ever delivered.
package com.assaabloy.cliq.sdk.ble.key;

public final class BleCliqCylinderOpenResult {

    private BleCliqCylinderOpenResult() {
    }
}
