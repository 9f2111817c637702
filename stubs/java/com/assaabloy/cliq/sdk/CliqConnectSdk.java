// Stand-in for the ASSA ABLOY CLIQ Connect SDK (com.assaabloy.*), a vendor SDK that no registry here
// serves, with only the members the app calls. There is no BLE: the SDK talks to simulated CLIQ keys
// (ble.key.SimulatedCliqKey) that tests place, and hands every answer back later on the main thread,
// as the SDK does with BLE answers.
package com.assaabloy.cliq.sdk;

import android.content.Context;

public final class CliqConnectSdk {

    private CliqConnectSdk() {
    }

    /** The simulation has no radio or key store to start. */
    public static void init(Context context) {
    }

    /** The simulated keys that tests place are known to the SDK from the start. */
    public static void initBleKeys(Context context) {
    }
}
