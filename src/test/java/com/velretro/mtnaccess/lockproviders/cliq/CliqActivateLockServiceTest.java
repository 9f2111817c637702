/*
 * Robolectric tests of how CliqActivateLockService answers a simulated CLIQ key that asks to be
 * activated on its own. setUp clears the static state shared across tests: the simulated key
 * registry, the lock-management singleton and the service's global listener. It then sets both
 * PINs, places one key with PIN 1234 and starts the service. Each test sets one condition, such as
 * the PIN-change flag or a destroyed service, then fires the key's request and drains the main
 * looper before it checks the key and the notifications.
 */
package com.velretro.mtnaccess.lockproviders.cliq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.assaabloy.cliq.sdk.ble.key.SimulatedCliqKey;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.TestDevice;
import com.velretro.mtnaccess.db.LocalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** The background service's answers to activation requests that a CLIQ key makes itself. */
@RunWith(RobolectricTestRunner.class)
public class CliqActivateLockServiceTest {

    SimulatedCliqKey key;
    ServiceController<CliqActivateLockService> service;

    @Before
    public void setUp() {
        // These statics live as long as the JVM, so without the resets a key, manager or listener
        // from an earlier test could answer this one.
        SimulatedCliqKey.forTestsReset();
        CliqBLELockManagement.cliqBleLockManagement = null;
        CliqActivateLockService.globalListener = null;
        // the PINs a CLIQ request takes from the server's answer before it starts the service
        CliqLock.defaultInitialPin = new PinCode.Builder().withDigits(new int[]{1, 2, 3, 4}).build();
        CliqLock.newPin = new PinCode.Builder().withDigits(new int[]{5, 6, 7, 8}).build();
        // The key's PIN 1234 matches defaultInitialPin and not newPin, so the first test passes
        // only if the service answers with the default PIN.
        key = SimulatedCliqKey.forTestsPlace("CLIQ-KEY-1", "C1:1A:00:00:00:01", "1234").forTestsSetPin("1234", false);
        service = Robolectric.buildService(CliqActivateLockService.class).create().startCommand(0, 1);
    }

    private void keyAsksForActivation() {
        key.forTestsRequestActivation();
        // The service posts its reply, so the main looper has to run before any assertion can see
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beforeThePinChangeTheKeyIsAnsweredWithTheDefaultPin() {
        keyAsksForActivation();
        assertTrue(key.isActive());
    }

    @Test
    public void afterThePinChangeWithTheAppClosedTheUserIsAskedToHoldTheKey() {
        // Once the PIN change is marked done, the default PIN is no longer the answer: the key
        // stays inactive, and exactly one notification asks the user to hold the key.
        LocalDb.saveCliqKeyPinChangeDone(true);
        keyAsksForActivation();
        assertFalse(key.isActive());
        List<Notification> shown = shadowOf(TestDevice.getInstance().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(TestDevice.getInstance().getString(R.string.hold_cliq_key), shadowOf(shown.get(0)).getContentText().toString());
    }

    @Test
    public void afterTheStandDownRequestsAreIgnored() {
        // destroy runs the service's onDestroy, and a request that comes afterwards must leave the
        // key inactive.
        service.destroy();
        keyAsksForActivation();
        assertFalse(key.isActive());
    }
}
