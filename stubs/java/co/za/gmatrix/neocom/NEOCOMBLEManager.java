// Stand-in for the G-Matrix NEOCOM SDK (co.za.gmatrix.*), a vendor SDK that no registry here serves,
// with only the members the app calls. There is no BLE: commands go to the simulated lock unit named
// by the token's DeviceID (SimulatedNeocomUnit, placed by tests), and the answer reaches the listener
// later, on the main thread. A unit that cannot be found ends the scan ("scan finished"); a secret the
// unit does not hold is refused with a text containing "invalid".
package co.za.gmatrix.neocom;

import android.os.Handler;
import android.os.Looper;

import co.za.gmatrix.entities.NEOCOMRL1;
import co.za.gmatrix.entities.TokenData;
import co.za.gmatrix.interfaces.NCSListener;

public final class NEOCOMBLEManager {

    public enum APIType { }

    private static final NEOCOMBLEManager instance = new NEOCOMBLEManager();
    private volatile NCSListener listener;

    private NEOCOMBLEManager() {
    }

    public static NEOCOMBLEManager getInstance() {
        return instance;
    }

    public void setOnNCSListener(NCSListener listener) {
        this.listener = listener;
    }

    public void openLock(String secret, TokenData token) {
        run(token, secret, null, NEOCOMRL1.DataType.OPENLOCK);
    }

    public void closeLock(String secret, TokenData token) {
        run(token, secret, null, NEOCOMRL1.DataType.CLOSELOCK);
    }

    public void updateSecretKey(String currentSecret, String newSecret, TokenData token) {
        run(token, currentSecret, newSecret, NEOCOMRL1.DataType.UPDATEKEY);
    }

    /** Each simulated command connects and disconnects by itself, so there is no link left to drop. */
    public void disconnect() {
    }

    private void run(TokenData token, String secret, String newSecret, NEOCOMRL1.DataType command) {
        SimulatedNeocomUnit unit = token == null || token.DeviceID == null ? null : SimulatedNeocomUnit.find(token.DeviceID);
        Object error = unit == null ? "scan finished" : unit.execute(command, token, secret, newSecret);
        new Handler(Looper.getMainLooper()).post(() -> {
            NCSListener answer = listener;
            if (answer == null) {
                return;
            }
            if (error == null) {
                answer.onCompletionListener(command);
            } else {
                answer.onError(error);
            }
        });
    }
}
