// Stand-in part of the NEOCOM SDK (see NEOCOMBLEManager): a simulated lock unit, and the hooks tests use
// to place units and set their secret (the forTests* members). A unit opens, closes or takes a new
// secret only for the secret it holds, and only with a token that has both its IV and data parts.
package co.za.gmatrix.neocom;

import co.za.gmatrix.entities.NEOCOMRL1;
import co.za.gmatrix.entities.TokenData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SimulatedNeocomUnit {

    private static final Map<String, SimulatedNeocomUnit> placed = new ConcurrentHashMap<>();

    private String secret;
    private boolean open;
    private Object failure;

    private SimulatedNeocomUnit(String secret) {
        this.secret = secret;
    }

    /** For tests only: puts a unit, locked and holding this secret, where the SDK finds it by device id. */
    public static SimulatedNeocomUnit forTestsPlace(String deviceId, String secret) {
        SimulatedNeocomUnit unit = new SimulatedNeocomUnit(secret);
        placed.put(deviceId, unit);
        return unit;
    }

    /** For tests only: takes every unit away. */
    public static void forTestsRemoveAll() {
        placed.clear();
    }

    /** For tests only: the secret the unit holds from now on, as after a rotation the app did not make. */
    public synchronized SimulatedNeocomUnit forTestsSetSecret(String secret) {
        this.secret = secret;
        return this;
    }

    /**
     * For tests only: every command fails with this error (a String, NEOCOMRL1.ErrorType or
     * NEOCOMRL1.TokenErrorType, as the SDK reports them), or none if null.
     */
    public synchronized SimulatedNeocomUnit forTestsFailWith(Object error) {
        this.failure = error;
        return this;
    }

    public synchronized String getSecret() {
        return secret;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    static SimulatedNeocomUnit find(String deviceId) {
        return placed.get(deviceId);
    }

    /** Returns null on success, or the error the SDK reports. */
    synchronized Object execute(NEOCOMRL1.DataType command, TokenData token, String givenSecret, String newSecret) {
        if (failure != null) {
            return failure;
        }
        if (isEmpty(token.IV) || isEmpty(token.Data)) {
            return NEOCOMRL1.TokenErrorType.ET_CMD_ERROR_SIZE;
        }
        if (givenSecret == null || !givenSecret.equals(secret)) {
            return "Invalid secret key";
        }
        if (command == NEOCOMRL1.DataType.UPDATEKEY) {
            if (isEmpty(newSecret)) {
                return NEOCOMRL1.ErrorType.CMD_ERROR_SECRET_KEY_UPDATE;
            }
            secret = newSecret;
        } else {
            open = command == NEOCOMRL1.DataType.OPENLOCK;
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
