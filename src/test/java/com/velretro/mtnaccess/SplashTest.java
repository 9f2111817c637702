package com.velretro.mtnaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.velretro.mtnaccess.db.LocalDb;
import com.velretro.mtnaccess.utils.CacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Launch and routing: Splash by stored state and by the enrolment link. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    static final String LINK = "https://access-api.example/enrol?uuid=" + TestDevice.USER + "&wfid=wf-7&app=mtn-access&t=policy-1&event=enrollment";

    /** Launches Splash and returns the screen it opened. */
    private Intent launch(Intent intent) {
        Splash splash = Robolectric.buildActivity(Splash.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestDevice.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Intent withLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, link, 0, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    @Test
    public void aNewInstallOpensMainActivity() {
        Intent started = launch(new Intent());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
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
        assertEquals(1, LocalDb.getState());
        assertEquals(LINK, LocalDb.getLink());

        Intent resumed = launch(new Intent());
        assertEquals(EnrollmentIntro.class.getName(), resumed.getComponent().getClassName());
        assertEquals("wf-7", resumed.getStringExtra("workflowId"));
    }

    @Test
    public void aLinkWithoutWorkflowIsIgnored() {
        Intent started = launch(withLink("https://access-api.example/enrol?uuid=" + TestDevice.USER));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, LocalDb.getState());
    }

    @Test
    public void anEnrolledDeviceOpensTheList() {
        LocalDb.initiateSharedPreferences(TestDevice.getInstance());
        LocalDb.saveState(2);
        Intent started = launch(withLink(LINK));
        assertEquals(WorkOrderListing.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aRequiredNewerVersionShowsTheUpdateDialogAndDoesNotRoute() {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class, new Intent()).create();
        CacheService.getQNCacheInstance(controller.get()).set(CacheService.cache_key_config,
                "{\"force_update_current_version\":\"1.3.0\",\"force_update_store_url\":\"https://store.example/app\"}");
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("New version available", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());
    }
}
