/*
 * Shared static steps for the lock tests, all run on Robolectric's main looper. open prepares the
 * device and the fake server and returns the list screen. card, section and details find the
 * order's views; tap and message act and read as a user would; onServer and lockStatusOnServer
 * read the fake server's state. await is the only wait: it moves the looper clock on in 20 ms
 * steps, so anything that depends on queued work must pass through it or through message. open
 * must come first, because the other helpers read the list and the Realm data it loads.
 */
package com.velretro.mtnaccess.lockproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.velretro.mtnaccess.EnrollmentIntro;
import com.velretro.mtnaccess.R;
import com.velretro.mtnaccess.TestDevice;
import com.velretro.mtnaccess.Utility;
import com.velretro.mtnaccess.WorkOrderDetails;
import com.velretro.mtnaccess.WorkOrderListing;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.model.WorkOrderData;
import com.velretro.mtnaccess.viewHolder.WorkOrderViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The technician's phone in the lock tests: location and Bluetooth on, the server holding only the
 * named order of locks-data.json, the device enrolled (FIDO credential) and the list pulled; then
 * taps on the card or the details screen and reads their overlay messages.
 */
final class Orders {

    /**
     * Section indices as returned by WorkOrderViewHolder.getSectionIndex, which section() is
     * compared against.
     */
    static final int ASSIGNED = 0, ACCEPTED = 1, HISTORY = 2;

    private Orders() {
    }

    /** The list screen once it has pulled the order of a freshly enrolled device. */
    static WorkOrderListing open(String siteAccessId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestDevice.passLicenceGate(app);
        TestDevice.loadServerData(data(siteAccessId));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Static flags live on between tests in the same process, so this one is reset here;
        // later, its being false again is how open tells that the list's pull has finished.
        WorkOrderListing.networkActivityInProgress = false;
        // a card message an earlier test left up would hold back every redraw of the list
        Field messageShown = WorkOrderViewHolder.class.getDeclaredField("isMessageDialogShown");
        messageShown.setAccessible(true);
        messageShown.setBoolean(null, false);

        // enrolment: the link Splash saved, the registration EnrollmentIntro makes
        LocalDb.saveDynamicLink("https://access-api.example/enrol?uuid=" + TestDevice.USER + "&wfid=wf-7&event=enrollment");
        EnrollmentIntro intro = Robolectric.buildActivity(EnrollmentIntro.class).setup().get();
        Step registered = new Step();
        // register can only run after initICrypto succeeds, so it is chained in the success
        // callback, and a failure of either step lands in the same Step.
        Utility.initICrypto(intro, new Step() {
            @Override
            public void onSuccess(JSONObject result) {
                iCryptoCore.register(TestDevice.USER, new HashMap<>(Map.of("eventName", "enrollment")), false, registered);
            }

            @Override
            public void onFailure(iCryptoError e) {
                registered.onFailure(e);
            }
        });
        await(() -> registered.done, intro);
        // The error's text is the failure message, so a failed enrolment shows its cause.
        assertNull(String.valueOf(registered.error), registered.error);
        LocalDb.saveState(2);

        WorkOrderListing list = Robolectric.buildActivity(WorkOrderListing.class).setup().get();
        // Waits for the pull to finish and for the order's card to be drawn, so card() does not
        // return null for callers.
        await(() -> !WorkOrderListing.networkActivityInProgress && card(list, siteAccessId) != null, list);
        return list;
    }

    private static String data(String siteAccessId) throws Exception {
        JSONObject data;
        try (InputStream in = Orders.class.getResourceAsStream("/locks-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the matching order is kept: open("SA-20004") gives a server holding just that
        // order, and an unknown id gives an empty list whose card open waits for in vain.
        JSONArray all = data.getJSONArray("orders"), kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (siteAccessId.equals(all.getJSONObject(i).getString("siteAccessId"))) kept.put(all.getJSONObject(i));
        }
        return data.put("orders", kept).toString();
    }

    /**
     * Runs the main looper until done, its clock moving on 20 ms a look (layout frames and short
     * delays run; overlay messages stay 4 s), answering the device-PIN screen of the hosts.
     */
    static void await(BooleanSupplier done, Activity... hosts) {
        TestDevice.runUntil(() -> {
            // Each look moves the clock on 20 ms before checking, so shorter timers run between
            // checks; a 4 s overlay would take 200 looks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        }, hosts);
    }

    /** The order's card in the list as drawn now, or null. */
    static View card(WorkOrderListing list, String siteAccessId) {
        RecyclerView cards = list.recyclerView;
        // The null check covers a list not yet laid out; only attached children are searched, so a
        // card scrolled out of view is not found.
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = cards.getChildViewHolder(cards.getChildAt(i));
            // Cards are matched on the shown text "Remedy Ref " plus the order's remedy ref looked
            // up in Realm.
            if (holder instanceof WorkOrderViewHolder && ((TextView) holder.itemView.findViewById(R.id.remedyRefNo_tv)).getText()
                    .toString().equals("Remedy Ref " + remedyRef(siteAccessId))) {
                return holder.itemView;
            }
        }
        return null;
    }

    private static String remedyRef(String siteAccessId) {
        WorkOrderData order = LocalDb.getRealm().where(WorkOrderData.class).equalTo("siteAccessId", siteAccessId).findFirst();
        // A missing order gives null, which builds "Remedy Ref null", so card returns null unless
        // a card shows exactly that text.
        return order == null ? null : order.getSynopsisFields().getRemedyRefNo();
    }

    /** The list section (ASSIGNED, ACCEPTED, HISTORY) the order's card is drawn in, or -1. */
    static int section(WorkOrderListing list, String siteAccessId) {
        View card = card(list, siteAccessId);
        // -1 never equals ASSIGNED, ACCEPTED or HISTORY, so an await on the section keeps polling
        // until the card is drawn.
        return card == null ? -1 : ((WorkOrderViewHolder) list.recyclerView.getChildViewHolder(card)).getSectionIndex();
    }

    /** A user's tap: the view must be shown and enabled. */
    static void tap(View root, int id) {
        View view = root.findViewById(id);
        // A hidden or disabled view fails the test here, since performClick alone does not check
        // either.
        assertTrue("not shown or not enabled", view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** The details screen the card's VIEW DETAILS button opens. */
    static WorkOrderDetails details(WorkOrderListing list, String siteAccessId) {
        tap(card(list, siteAccessId), R.id.viewDetailButton);
        Intent next;
        do {
            // Started activities are drained until the details one is found; any earlier starts
            // are discarded.
            next = shadowOf(list).getNextStartedActivity();
        } while (!WorkOrderDetails.class.getName().equals(next.getComponent().getClassName()));
        // The details activity is built from the captured intent, so it gets the extras the card
        // put in it.
        return Robolectric.buildActivity(WorkOrderDetails.class, next).setup().get();
    }

    /** The result the overlay under root shows next (it then times out), as the user reads it. */
    static String message(View root, Activity... hosts) {
        View overlay = root.findViewById(R.id.overlay_msg_layout1), spinner = root.findViewById(R.id.overlay_pbar1);
        // While work runs, the overlay shows with its spinner; the text is read only once the
        // overlay is visible and the spinner gone, so an interim text is never taken for the
        // result.
        await(() -> overlay.getVisibility() == View.VISIBLE && spinner.getVisibility() != View.VISIBLE, hosts);
        String text = ((TextView) root.findViewById(R.id.overlay_msg_tv1)).getText().toString();
        // The clock runs 4 s past the message so the overlay times out before the next tap;
        // otherwise the next message() could read this one again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return text;
    }

    /** A finished order: each of these buttons of the screen shows its message, and the server hears of none. */
    static void refusesEveryAction(WorkOrderDetails details, int... buttons) throws Exception {
        View screen = details.getWindow().getDecorView();
        // The events count is taken before the taps and compared after, so an event sent by any
        // refused button fails the test.
        int events = TestDevice.serverState().getJSONArray("events").length();
        for (int button : buttons) {
            tap(screen, button);
            assertEquals(text(R.string.error_wo_completed), message(screen, details));
        }
        assertEquals(events, TestDevice.serverState().getJSONArray("events").length());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The companion BlueLock app, called by host with requestCode, answers resultCode and its extras. */
    static Intent blueLockAppAnswers(Activity host, int requestCode, int resultCode, Intent answer) {
        // Waits until host has started an activity for result with this request code; peeking
        // leaves it queued.
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null
                && shadowOf(host).peekNextStartedActivityForResult().requestCode == requestCode, host);
        // Taking the start off the queue means the next call waits for a new one.
        Intent call = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("za.co.onguard.bluelockmtn.MainActivity", call.getComponent().getClassName());
        // Delivers the result to host as if the companion app had finished; the returned intent
        // lets the test read what was sent, such as the JWT extra.
        shadowOf(host).receiveResult(call, resultCode, answer);
        return call;
    }

    /** What the server holds for the order: status, locks (with status), activity. */
    static JSONObject onServer(String siteAccessId) throws Exception {
        JSONArray orders = TestDevice.serverState().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("siteAccessId").equals(siteAccessId)) return orders.getJSONObject(i);
        }
        // A missing order fails as an assertion, not as a JSON error.
        throw new AssertionError("no order " + siteAccessId);
    }

    static String lockStatusOnServer(String siteAccessId) throws Exception {
        // Only the order's first lock is read.
        return onServer(siteAccessId).getJSONArray("locks").getJSONObject(0).getString("status");
    }

    /** One SDK callback's answer. */
    static class Step implements iCryptoCallback {
        /**
         * Both fields are volatile, so writes made by a callback on another thread are seen by
         * await's polling.
         */
        volatile boolean done;
        volatile iCryptoError error;

        @Override
        public void onSuccess(JSONObject result) {
            done = true;
        }

        @Override
        public void onFailure(iCryptoError e) {
            // error is set before done, so a poller that sees done also sees the error.
            error = e;
            done = true;
        }
    }
}
