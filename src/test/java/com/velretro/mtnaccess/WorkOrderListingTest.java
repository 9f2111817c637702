/*
 * Tests the work-order list screen against the test server. Each test loads work-orders-data.json,
 * possibly edited first, into the server and enrols through TestDevice.enrol. It then builds
 * WorkOrderListing from the intent that enrolment produced. The list is checked by laying out the
 * RecyclerView and flattening headers and card refs into one string, compared with values such as
 * ALL. awaitRedraw treats a pull as finished when the static network flag clears and the adapter
 * has been replaced. Other tests reach the details screen, its three-dots popup and the options
 * dialog, and check pushes, token refresh and ID-token checks against the server's recorded state.
 */
package com.velretro.mtnaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.fcm.MTNFirebaseMessagingService;
import com.velretro.mtnaccess.lockproviders.cliq.CliqKeysListActivity;
import com.velretro.mtnaccess.model.WorkOrderData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import io.jsonwebtoken.Jwts;

/** The work-order list against the replacement server: the pull, its refreshes and errors, details, menu. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderListingTest {

    /**
     * Sections in order Assigned, Accepted and History, each with its count (1, 2 and 1) followed
     * by its cards' refs.
     */
    static final String ALL = "Assigned 1: CRQ-1 Accepted 2: CRQ-3 CRQ-2 History 1: CRQ-4";

    JSONObject data;
    ActivityController<WorkOrderListing> controller;

    @Before
    public void setUp() throws Exception {
        // These statics outlive the activity between tests: a pull still flagged in progress, or a
        // context kept by the messaging service, would carry into the next test.
        WorkOrderListing.networkActivityInProgress = false;
        MTNFirebaseMessagingService.context = null;
        // The data file is read fresh for each test, so a test may change data (failLists,
        // tokenTtlSeconds) before open sends it to the server.
        try (InputStream in = getClass().getResourceAsStream("work-orders-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        // The controller is kept in a field so every test's screen is torn down. The static
        // network timer is cancelled so it cannot fire into the next test.
        if (controller != null) controller.pause().stop().destroy();
        if (WorkOrderListing.networkTimer != null) WorkOrderListing.networkTimer.cancel();
    }

    /** Loads the test's data, enrols the device and opens the list screen enrolment leads to. */
    private WorkOrderListing open() throws Exception {
        // Server data must be loaded before enrol, which already talks to the server.
        TestDevice.loadServerData(data.toString());
        controller = Robolectric.buildActivity(WorkOrderListing.class, TestDevice.enrol()).setup();
        return controller.get();
    }

    /** The list screen after its first pull has been drawn. */
    private WorkOrderListing pulled() throws Exception {
        WorkOrderListing listing = open();
        awaitRedraw(listing);
        return listing;
    }

    /** Waits until a pull has ended and the list was drawn again from the store. */
    private static void awaitRedraw(WorkOrderListing listing) {
        // Each redraw installs a new adapter, so comparing its identity with the one held before
        // the wait tells a new draw from the old one.
        RecyclerView.Adapter<?> before = listing.recyclerView.getAdapter();
        TestDevice.runUntil(() -> !WorkOrderListing.networkActivityInProgress && listing.recyclerView.getAdapter() != before, listing);
    }

    /** Each section's title and count, then the remedy refs of its cards. */
    private static String shown(WorkOrderListing listing) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sections open after 500 ms
        RecyclerView list = listing.recyclerView;
        // Measuring at 1080 px wide with unbounded height, then laying out to the measured height,
        // makes every row a child at once, so none is left out for lack of space.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.header_text_view);
            // A row with a header view adds " title count:"; any other row is a card and adds its
            // ref. For example, the Accepted header gives " Accepted 2:" and its cards add " CRQ-3
            // CRQ-2".
            s.append(header != null ? " " + header.getText() + " " + ((TextView) row.findViewById(R.id.list_size_tv)).getText() + ":"
                    : " " + ((TextView) row.findViewById(R.id.remedyRefNo_tv)).getText());
        }
        // Cards read "Remedy Ref CRQ-1"; dropping the prefix leaves the bare refs used in ALL.
        return s.toString().replace("Remedy Ref ", "").trim();
    }

    /** An order of the data file as an earlier pull stored it, with another id and end date. */
    private void stored(int index, String siteAccessId, String category, String end) throws Exception {
        // The order is copied through a JSON string so edits leave data unchanged, since later
        // loads still send data to the server.
        JSONObject order = new JSONObject(data.getJSONArray("orders").getJSONObject(index).toString()).put("siteAccessId", siteAccessId);
        order.getJSONObject("synopsisFields").put("remedyRefNo", "CRQ-9").put("endDateTime", end);
        WorkOrderData w = new Gson().fromJson(order.toString(), WorkOrderData.class);
        // The category is set on the model after parsing, and the order is stored with it.
        w.setWo_category(category);
        LocalDb.updateWorkOrderRecords(List.of(w));
    }

    private static JSONArray serverTokens() throws Exception {
        return TestDevice.serverState().getJSONArray("tokens");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The details screen that VIEW DETAILS on CRQ-4's card (last in History) opens. */
    private WorkOrderDetails details() throws Exception {
        WorkOrderListing listing = pulled();
        shown(listing);
        RecyclerView list = listing.recyclerView;
        // After shown's layout, the last child is CRQ-4's card, because History is the last
        // section.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.viewDetailButton).performClick();
        return Robolectric.buildActivity(WorkOrderDetails.class, shadowOf(listing).getNextStartedActivity()).setup().get();
    }

    /** Opens the three-dots menu of the details and taps one of its entries. */
    private static void threeDots(WorkOrderDetails details, int entry) {
        details.findViewById(R.id.threedots_iv).performClick();
        // The three-dots menu opens as a popup whose content is a ListView of MenuItems; the entry
        // is matched by id, not by position.
        ListView entries = (ListView) shadowOf(details.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItemAtPosition(i)).getItemId() == entry) entries.performItemClick(null, i, i);
        }
    }

    /** Opens the options menu of the screen and taps one of its entries. */
    private static void menu(Activity screen, int entry) {
        screen.findViewById(R.id.right_menu1).performClick();
        // The options menu opens as a dialog; the entry view is looked up in the latest dialog and
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    @Test
    public void aFirstStartPullsTheThreeCategoriesIntoTheirSections() throws Exception {
        WorkOrderListing listing = pulled();

        assertEquals(ALL, shown(listing));
        // The welcome line takes the name from the ID token received at enrolment.
        assertEquals("Welcome Thandi Nkosi", text(listing.getWindow().getDecorView(), R.id.username));
    }

    @Test
    public void aHeaderTapCollapsesItsSectionAndASecondTapExpandsIt() throws Exception {
        WorkOrderListing listing = pulled();
        assertEquals(ALL, shown(listing));

        // Child 2 is the Accepted header, after the Assigned header and its one card. Collapsing
        // hides its cards but keeps its count of 2.
        listing.recyclerView.getChildAt(2).performClick(); // the Accepted header
        assertEquals("Assigned 1: CRQ-1 Accepted 2: History 1: CRQ-4", shown(listing));
        listing.recyclerView.getChildAt(2).performClick();
        assertEquals(ALL, shown(listing));
    }

    @Test
    public void comingBackFromTheBackgroundRefreshesTheListOnce() throws Exception {
        WorkOrderListing listing = pulled();
        // An extra stored order the server does not list. The refresh on return must replace the
        // store, so it disappears and the list equals ALL again.
        stored(0, "SA-29999", "assigned", "2035-12-31T18:00:00Z"); // an order the server no longer lists

        controller.pause().stop(); // home: the app's last started screen stops
        controller.restart().resume();
        awaitRedraw(listing);
        assertEquals(ALL, shown(listing));

        // Pause and resume without a stop is not a return from the background, so no pull starts
        // and the flag stays false.
        controller.pause().resume(); // a return that did not leave the app
        assertFalse(WorkOrderListing.networkActivityInProgress);
    }

    @Test
    public void aStoredOrderPastItsEndShowsInHistoryAndGoesWhenTheServerNoLongerListsIt() throws Exception {
        TestDevice.loadServerData(data.toString());
        Intent list = TestDevice.enrol();
        // Stored before the list opens, with an end in the past. The first draw comes from the
        // store and shows it alone in History as CRQ-9, marked expired. After the pull it is gone.
        stored(1, "SA-29999", "approved", "2024-01-01T00:00:00Z");
        controller = Robolectric.buildActivity(WorkOrderListing.class, list).setup();
        WorkOrderListing listing = controller.get();

        assertEquals("Assigned 0: Accepted 0: History 1: CRQ-9", shown(listing));
        assertEquals("expired", LocalDb.getWorkOrderData("SA-29999", "history").getWorkOrderData().getSynopsisFields().getStatus());

        awaitRedraw(listing);
        assertEquals(ALL, shown(listing));
    }

    @Test
    public void aListThatKeepsFailingLeavesWhatWasPulledAndShowsTheMessage() throws Exception {
        // failLists makes the server fail the historical list each time, while the other lists
        // still arrive.
        data.put("failLists", new JSONArray().put("historical"));
        WorkOrderListing listing = open();
        TestDevice.runUntil(() -> listing.overlay_msg_tv1.getText().toString().equals("Unable to Get Work Order Data From Server.."), listing);

        assertEquals(View.VISIBLE, listing.overlay_msg_layout1.getVisibility());
        // The lists that arrived are drawn; History stays empty rather than the screen being
        // cleared.
        assertEquals("Assigned 1: CRQ-1 Accepted 2: CRQ-3 CRQ-2 History 0:", shown(listing));
        assertEquals(4, TestDevice.serverState().getJSONArray("failures").length()); // the first try and three retries
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheNextStartCompletesItsPull() throws Exception {
        pulled();
        // Expiring the tokens on the server forces the next pull to refresh them first.
        HttpURLConnection expire = (HttpURLConnection) new URL("https://access-api.example/_admin/expire-tokens").openConnection();
        expire.setRequestMethod("POST");
        assertEquals(200, expire.getResponseCode());
        controller.pause().stop().destroy();

        // A new list screen with an empty intent, as on a later start. Its pull is refused with
        // the stored tokens, it refreshes them, and it completes.
        controller = Robolectric.buildActivity(WorkOrderListing.class, new Intent()).setup();
        WorkOrderListing listing = controller.get();
        awaitRedraw(listing);

        assertEquals(ALL, shown(listing));
        JSONArray tokens = serverTokens();
        // Two token issues: the one at enrolment and the refresh. The refreshed access token must
        // be among those stored.
        assertEquals(2, tokens.length());
        assertTrue(LocalDb.getSavedAccessTokens().contains(tokens.getJSONObject(1).getString("access_token")));
    }

    @Test
    public void tokensRefusedThreeTimesOverShowTheTokenError() throws Exception {
        // A lifetime of zero makes every token expire at once, so each refresh is refused too,
        // until the app stops and shows the token error dialog.
        data.put("tokenTtlSeconds", 0);
        WorkOrderListing listing = open();
        TestDevice.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, listing);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(listing.getString(R.string.token_retry_error), message.getText().toString());
        assertEquals(4, serverTokens().length()); // the first download and three refreshes
    }

    @Test
    public void aPushShowsItsNotificationAndRefreshesTheOpenList() throws Exception {
        WorkOrderListing listing = pulled();
        stored(0, "SA-29999", "assigned", "2035-12-31T18:00:00Z");

        Bundle push = new Bundle();
        push.putString("from", "fcm");
        // The gcm.n. keys form the message's notification part. Status new marks a new order,
        // whose notification carries reject and accept actions.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New work order");
        push.putString("gcm.n.body", "SA-20001 is assigned to you");
        push.putString("status", "new");
        // The service is built and called directly; the open list must get a refresh from it that
        // removes the stored extra order.
        Robolectric.setupService(MTNFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        Notification notification = shadowOf(listing.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("New work order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification.actions.length); // reject and accept, for a new order
        awaitRedraw(listing);
        assertEquals(ALL, shown(listing));

        // Stored again so the second redraw can be told apart by the order disappearing.
        stored(0, "SA-29999", "assigned", "2035-12-31T18:00:00Z");
        Bundle dataOnly = new Bundle(); // a message with a data payload and no notification part
        dataOnly.putString("from", "fcm");
        dataOnly.putString("status", "new");
        Robolectric.setupService(MTNFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(dataOnly));

        // After the data-only message, notification 0 still carries two actions, and the open list
        // refreshes again.
        assertEquals(2, shadowOf(listing.getSystemService(NotificationManager.class)).getNotification(0).actions.length);
        awaitRedraw(listing);
        assertEquals(ALL, shown(listing));
    }

    @Test
    public void viewDetailOpensTheOrdersFields() throws Exception {
        View details = details().getWindow().getDecorView();
        assertEquals("Remedy Ref # CRQ-4", text(details, R.id.remedyRefNo_tv));
        // The expected values come from CRQ-4's record in the data file. Dates go through
        // Utility.formatDate so the comparison follows the same formatting as the screen.
        assertEquals("- completed", text(details, R.id.status_tv));
        assertEquals("Battery swap", text(details, R.id.shortDescription_tv));
        assertEquals("JHB-0388", text(details, R.id.siteId_tv));
        assertEquals("40 Main Reef Road, Johannesburg", text(details, R.id.siteAddress_tv));
        assertEquals(Utility.formatDate("2024-05-02T06:00:00Z"), text(details, R.id.start_date_time_value_tv));
        assertEquals(Utility.formatDate("2024-05-02T10:12:00Z"), text(details, R.id.work_completed_value_tv));
        assertEquals("Field Ops", text(details, R.id.ticketOriginator_value_tv));
        assertEquals("NOC Desk", text(details, R.id.ticketSubmitter_value_tv));
        assertEquals("Swap battery bank B.", text(details, R.id.siteAccessDesc_tv));
    }

    @Test
    public void theDetailsAddressOpensTheMapAndItsMenuDialsOrOpensWhatsApp() throws Exception {
        WorkOrderDetails details = details();
        details.findViewById(R.id.siteAddress_tv).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        // The address opens a map query built from the site's coordinates, sent to the maps app's
        // package.
        assertEquals("http://maps.google.com/maps?q=loc:-26.2041,28.0473", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        threeDots(details, R.id.call);
        Intent dial = shadowOf(details).getNextStartedActivity();
        // The dial URI has the plus sign of the phone number encoded as %2B.
        assertEquals(Intent.ACTION_DIAL + " tel:%2B12025550100", dial.getAction() + " " + dial.getDataString());
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.Conversation";
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/12025550100")).setPackage("com.whatsapp");
        // The chat intent resolves only once the package manager has an activity for it.
        // filterEquals compares action, data, type, package and categories, not extras.
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(chat, whatsApp);
        threeDots(details, R.id.whatsapp);
        assertTrue(chat.filterEquals(shadowOf(details).getNextStartedActivity()));
    }

    @Test
    public void anIdTokenTamperedWithOrSignedByAnotherKeyShowsNoNameAndSavesNoUser() throws Exception {
        WorkOrderListing listing = pulled();
        JSONObject tokens = new JSONObject(LocalDb.getSavedAccessTokens());
        String[] idToken = tokens.getString("id_token").split("\\.");
        // The payload is decoded, a name in it is changed, and it is re-encoded unpadded with the
        // original header and signature, so only the signature check can reject it. The second
        // token is signed with a newly generated RSA key.
        String claims = new String(Base64.getUrlDecoder().decode(idToken[1]), StandardCharsets.UTF_8).replace("Thandi", "Mallory");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String tampered = idToken[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + idToken[2];
        String foreign = Jwts.builder().setPayload(claims).signWith(generator.generateKeyPair().getPrivate()).compact();

        for (String forged : List.of(tampered, foreign)) {
            // Each forged token replaces the stored one, and push_refresh makes the list read it.
            // The name must go blank while the stored user keeps the earlier name; the pull then
            // fetches genuine tokens and the name returns.
            LocalDb.saveAccessTokens(tokens.put("id_token", forged));
            listing.sendBroadcast(new Intent("push_refresh"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Welcome ", text(listing.getWindow().getDecorView(), R.id.username));
            awaitRedraw(listing);
            assertEquals("Welcome Thandi Nkosi", text(listing.getWindow().getDecorView(), R.id.username));
            assertEquals("Thandi Nkosi", LocalDb.getUserDetailsObj().getName());
        }
    }

    @Test
    public void theProfileShowsTheIdTokensNameAndPhone() throws Exception {
        menu(pulled(), R.id.viewProfile_layout);

        View profile = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The profile dialog shows name, phone, email and company from the ID token, and the
        // enrolled user id.
        assertEquals("Thandi Nkosi", text(profile, R.id.textView21));
        assertEquals("M: +27 82 555 0147", text(profile, R.id.textView22));
        assertEquals("E: thandi.nkosi@ridge-tower.example", text(profile, R.id.textView23));
        assertEquals("Ridge Tower Services", text(profile, R.id.textView28));
        assertEquals(TestDevice.USER, text(profile, R.id.userIDValue));
    }

    @Test
    public void theMenuSwitchesToTheMapAndBackAndOpensSiteAccessAndKeys() throws Exception {
        WorkOrderListing listing = pulled();
        menu(listing, R.id.switchToMapORList_layout);
        Intent map = shadowOf(listing).getNextStartedActivity();
        assertEquals(WorkOrderMapView.class.getName(), map.getComponent().getClassName());
        WorkOrderMapView mapView = Robolectric.buildActivity(WorkOrderMapView.class, map).setup().get();
        menu(mapView, R.id.switchToMapORList_layout);
        // From the map screen the same entry finishes it instead of starting another list.
        assertTrue(mapView.isFinishing());

        menu(listing, R.id.addSiteAccess_layout);
        assertEquals(SubmitSiteAccess.class.getName(), shadowOf(listing).getNextStartedActivity().getComponent().getClassName());
        menu(listing, R.id.manageCliqKeys_layout);
        assertEquals(CliqKeysListActivity.class.getName(), shadowOf(listing).getNextStartedActivity().getComponent().getClassName());
    }
}
