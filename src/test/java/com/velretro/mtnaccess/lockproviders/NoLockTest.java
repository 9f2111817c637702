/*
 * Tests an order whose site has no lock, where enable, request and stand-down run from the details
 * screen and only reach the server. It checks each step's overlay message, that stand-down
 * completes both lock and order on the server and moves the card to HISTORY, and that afterwards
 * every button only shows the completed error.
 */
package com.velretro.mtnaccess.lockproviders;

import static com.velretro.mtnaccess.lockproviders.Orders.lockStatusOnServer;
import static com.velretro.mtnaccess.lockproviders.Orders.message;
import static com.velretro.mtnaccess.lockproviders.Orders.onServer;
import static com.velretro.mtnaccess.lockproviders.Orders.section;
import static com.velretro.mtnaccess.lockproviders.Orders.tap;
import static com.velretro.mtnaccess.lockproviders.Orders.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.WorkOrderDetails;
import com.velretro.mtnaccess.WorkOrderListing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A site with no lock ("other"): each action is only a signed event to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class NoLockTest {

    @Test
    public void enableRequestAndStandDownCompleteTheOrderWhichThenRefusesEveryAction() throws Exception {
        WorkOrderListing list = Orders.open("SA-20003");
        WorkOrderDetails details = Orders.details(list, "SA-20003");
        View screen = details.getWindow().getDecorView();

        tap(screen, R.id.enableAccessNolockButton);
        assertEquals(text(R.string.access_enabled), message(screen, details));
        assertEquals("enabled", lockStatusOnServer("SA-20003"));

        tap(screen, R.id.requestAccessNolockButton);
        // The request shows the same access-granted text the CLIQ provider uses,
        // cliq_access_granted.
        assertEquals(text(R.string.cliq_access_granted), message(screen, details));

        tap(screen, R.id.standDownNolockButton);
        // Here stand-down ends the whole site's access, so the message is
        // global_stand_down_completed rather than a per-lock one.
        assertEquals(text(R.string.global_stand_down_completed), message(screen, details));
        assertEquals("completed", lockStatusOnServer("SA-20003"));
        assertEquals("completed", onServer("SA-20003").getString("status"));
        Orders.await(() -> section(list, "SA-20003") == Orders.HISTORY, list, details);

        Orders.refusesEveryAction(details, R.id.enableAccessNolockButton, R.id.requestAccessNolockButton, R.id.standDownNolockButton);
    }
}
