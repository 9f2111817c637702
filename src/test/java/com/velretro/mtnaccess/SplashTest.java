/*
 * Drives the launcher activity Splash under Robolectric and checks where it routes. A new install
 * goes to MainActivity. An enrolment link with a workflow id is stored as state 1 and forwarded to
 * EnrollmentIntro, with its query parameters as extras. A stored state of 2 goes to
 * WorkOrderListing, and a config that requires a newer version shows an update dialog instead of
 * routing. Each test launches Splash, uses await to run the main looper until a start or dialog
 * appears, then takes the started intent from the activity's shadow.
 */
package com.velretro.mtnaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.fewlaps.quitnowcache.QNCache;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.net.Url;
import com.velretro.mtnaccess.utils.CacheService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Launch and routing: Splash by stored state and by the enrolment link. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The link carries uuid, wfid, app, t and event parameters. The routing test expects them back
     * as the extras userId, workflowId, appId, trueIdPolicyId and event, and expects the whole
     * string to be saved as the stored link.
     */
    static final String LINK = "https://access-api.example/enrol?uuid=" + TestDevice.USER + "&wfid=wf-7&app=mtn-access&t=policy-1&event=enrollment";

    @Before
    public void setUp() throws Exception {
        // Shared server data is loaded before each test so the version check on start passes; the
        // update and cache tests replace it with their own config.
        EnrollmentIntroTest.loadServerData(); // config-cdn.example requires the installed version
    }

    /** Runs the main looper, its clock moving on 100 ms a look, until done. */
    private static void await(BooleanSupplier done) {
        // runUntil fails the test after 60 s of wall clock. Each look also moves the looper's
        // clock 100 ms, so messages Splash posts with a delay become due.
        TestDevice.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** Launches Splash and returns the screen it opened. */
    private Intent launch(Intent intent) {
        Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
        // Peeking leaves the intent queued for getNextStartedActivity below; a launch that starts
        // nothing times out here.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Intent withLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The DynamicLinkData carries only the deep link and is serialised under the extra key the
        // Dynamic Links client reads, so Splash receives the link as if it had been opened from
        // one.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, link, 0, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    @Test
    public void aNewInstallOpensMainActivity() {
        Intent started = launch(new Intent());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The new-install screen is recognised by its activation text, which must mention the
        // enrolment link.
        assertTrue(((android.widget.TextView) main.findViewById(R.id.tvActivationInfo)).getText().toString().contains("enrolment link"));
    }

    @Test
    public void anEnrolmentLinkIsSavedAndResumedOnTheNextLaunch() {
        Intent started = launch(withLink(LINK));
        assertEquals(EnrollmentIntro.class.getName(), started.getComponent().getClassName());
        assertEquals(TestDevice.USER, started.getStringExtra("userId"));
        assertEquals("wf-7", started.getStringExtra("workflowId"));
        assertEquals("mtn-access", started.getStringExtra("appId"));
        assertEquals("policy-1", started.getStringExtra("trueIdPolicyId"));
        assertEquals("enrollment", started.getStringExtra("event"));
        // State 1 marks a pending enrolment. The second launch has no link, so it must rebuild the
        // same extras from the stored link.
        assertEquals(1, LocalDb.getState());
        assertEquals(LINK, LocalDb.getLink());

        Intent resumed = launch(new Intent());
        assertEquals(EnrollmentIntro.class.getName(), resumed.getComponent().getClassName());
        assertEquals("wf-7", resumed.getStringExtra("workflowId"));
    }

    @Test
    public void aLinkWithoutWorkflowIsIgnored() {
        // Without a wfid parameter the link is not taken as an enrolment: Splash routes as for a
        // new install and the state stays 0.
        Intent started = launch(withLink("https://access-api.example/enrol?uuid=" + TestDevice.USER));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, LocalDb.getState());
    }

    @Test
    public void anEnrolledDeviceOpensTheList() {
        // LocalDb needs its preferences set up before saveState. State 2 marks an enrolled device
        // and wins over the link passed in the same launch.
        LocalDb.initiateSharedPreferences(TestDevice.getInstance());
        LocalDb.saveState(2);
        Intent started = launch(withLink(LINK));
        assertEquals(WorkOrderListing.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aNewerVersionRequiredByConfigCdnShowsTheUpdateDialogOnEveryLaunchAndDoesNotRoute() throws Exception {
        TestDevice.loadServerData("{\"config\": {\"force_update_current_version\": \"1.3.2\"}}");
        AlertDialog shown = null;
        // The second pass builds a new Splash in the same process, so the dialog must come from
        // every start and not from a check made once.
        for (int launch = 0; launch < 2; launch++) { // cold, then again in the same process
            Splash splash = Robolectric.buildActivity(Splash.class, new Intent()).setup().get();
            AlertDialog before = shown;
            // before is captured per pass so the wait ends only on a dialog created by this
            // launch, not the one left from the first.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            shown = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shown.isShowing());
            assertEquals("New version available", shadowOf(shown).getTitle().toString());
            // Three seconds of looper time give any delayed routing its chance; none may start an
            // activity or finish Splash while an update is required.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(splash.isFinishing());
        }
    }

    @Test
    public void aStartCachesTheConfigurationAndLicenceThatConfigCdnServes() throws Exception {
        // The non-ASCII characters make the byte comparison below prove the licence is cached as
        // its exact UTF-8 bytes.
        String licence = "ID-scanner licence \u00e9\u00ff";
        TestDevice.loadServerData(new JSONObject().put("licence", licence)
                .put("config", new JSONObject().put("force_update_store_url", "https://store.example/mtn")).toString());
        launch(new Intent());
        QNCache<?> cache = CacheService.getQNCacheInstance(TestDevice.getInstance());
        // The cache is filled after routing, so the test waits for both the config entry and the
        // licence bytes instead of reading them once.
        await(() -> cache.get(CacheService.cache_key_config).toString().contains("https://store.example/mtn")
                && Arrays.equals(licence.getBytes(StandardCharsets.UTF_8), (byte[]) cache.get(CacheService.cache_key_regula_licence)));
        // The config URL entry must also be cached and must name the ID-scanner licence file.
        assertTrue(cache.get(Url.cache_config_url).toString().contains("idscanner_android.license"));
    }
}
