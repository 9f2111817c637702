/*
 * Drives an assigned order's first decision through the real list and details screens, using the
 * Orders helpers to open a freshly enrolled device, tap buttons, read the overlay result and check
 * what the fake server recorded. Accepting from the card must move the order into the ACCEPTED
 * section. Rejecting from the details screen must first refuse a submit with no reason, then store
 * the chosen reason and move the order into HISTORY.
 */
package com.velretro.mtnaccess.lockproviders;

import static com.velretro.mtnaccess.lockproviders.Orders.message;
import static com.velretro.mtnaccess.lockproviders.Orders.onServer;
import static com.velretro.mtnaccess.lockproviders.Orders.section;
import static com.velretro.mtnaccess.lockproviders.Orders.tap;
import static com.velretro.mtnaccess.lockproviders.Orders.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.WorkOrderDetails;
import com.velretro.mtnaccess.WorkOrderListing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Accepting and rejecting an assigned work order (a FIDO-signed event through its first lock). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class AcceptRejectTest {

    @Test
    public void acceptOnTheCardMovesTheOrderToAccepted() throws Exception {
        WorkOrderListing list = Orders.open("SA-20001");
        View card = Orders.card(list, "SA-20001");
        // Checked before the tap, so the later ACCEPTED section is shown to come from the accept
        // rather than from the loaded data.
        assertEquals(Orders.ASSIGNED, section(list, "SA-20001"));

        tap(card, R.id.acceptButton);
        assertEquals(text(R.string.work_order_accepted), message(card, list));
        assertEquals("accepted", onServer("SA-20001").getString("status"));
        // The list redraws only after the server call returns, so the section is polled rather
        // than asserted at once.
        Orders.await(() -> section(list, "SA-20001") == Orders.ACCEPTED, list);
    }

    @Test
    public void rejectOnTheDetailsNeedsAReasonAndMovesTheOrderToHistory() throws Exception {
        WorkOrderListing list = Orders.open("SA-20002");
        WorkOrderDetails details = Orders.details(list, "SA-20002");
        View screen = details.getWindow().getDecorView();

        tap(screen, R.id.rejectButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        // Submitting with no reason chosen must show the inline error and leave the reject dialog
        // open.
        tap(form, R.id.submitBtn);
        assertTrue(form.findViewById(R.id.error_msg_layout1).isShown());
        assertTrue(dialog.isShowing());

        tap(form, R.id.rej_radio_btn2);
        // The expected reason is read from the radio button's own label, so the check follows
        // whatever text the layout gives it.
        String reason = ((TextView) form.findViewById(R.id.rej_radio_btn2)).getText().toString();
        tap(form, R.id.submitBtn);
        assertEquals(text(R.string.work_order_rejected), message(screen, details));
        JSONObject order = onServer("SA-20002");
        assertEquals("rejected", order.getString("status"));
        assertEquals(reason, order.getString("rejectReason"));
        // Both activities are passed as hosts, so the device-PIN screen of either one is answered
        // while waiting.
        Orders.await(() -> section(list, "SA-20002") == Orders.HISTORY, list, details);
    }
}
