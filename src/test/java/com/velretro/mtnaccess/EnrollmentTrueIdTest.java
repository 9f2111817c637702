/*
 * Runs a full enrolment whose link names a TrueID policy, from consent to the server's stored
 * result. setUp prepares what the device would provide: server data, the licence gate, camera
 * permission, a position, a front camera and a media player for the shutter sound. The test then
 * grants the SDK's permission request, scans both sides of an ID card, feeds two selfie frames and
 * enters a PIN. Each step waits through next for the SDK to start the following screen on the
 * intro and returns its result with Screens.answer. At the end it checks that the server kept the
 * ID data, both selfies, the PIN and the position under the credential's extensions.
 */
package com.velretro.mtnaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.privito.icryptokit.trueid.ConfirmImageActivity;
import com.privito.icryptokit.trueid.CreatePersonalPinActivity;
import com.privito.icryptokit.trueid.IDSelectionActivity;
import com.privito.icryptokit.trueid.RegulaScanActivity;
import com.privito.icryptokit.trueid.Screens;
import com.privito.icryptokit.trueid.selfie.CameraXLivePreviewActivity;
import com.privito.icryptokit.trueid.selfie.SelfieCaptureTest;
import com.regula.documentreader.api.DocumentReader;
import com.regula.documentreader.api.results.DocumentReaderResults;
import com.velretro.mtnaccess.db.LocalDb;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;

/** An enrolment whose link names a TrueID policy: location, ID scan, selfie and PIN reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfieCaptureTest.FaceBeforeTheCamera.class)
public class EnrollmentTrueIdTest {

    /**
     * Kept as a field so next can read the intro's started screens.
     */
    private EnrollmentIntro intro;

    @Before
    public void setUp() throws Exception {
        EnrollmentIntroTest.loadServerData();
        TestDevice.passLicenceGate(TestDevice.getInstance());
        // the camera the user allowed and where the phone is; the front camera; the scanner's shutter sound
        shadowOf(TestDevice.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-26.1781);
        here.setLongitude(28.0422);
        here.setAccuracy(12f);
        // The position the enrolment sends; its latitude is checked on the server at the end.
        shadowOf(TestDevice.getInstance().getSystemService(LocationManager.class)).simulateLocation(here);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        DocumentReader.forTestsSetReady(false);
    }

    @Test
    public void aTrueIdEnrolmentScansTheIdTakesTheSelfieAndPinAndTheServerKeepsThem() throws Exception {
        // an SA ID card: images on the front, text read from the back
        DocumentReader.forTestsSetReady(true,
                DocumentReaderResults.fromJson("{\"text\":{},\"images\":{\"201\":\"" + png() + "\",\"207\":\"" + png() + "\"}}"),
                DocumentReaderResults.fromJson("{\"text\":{\"142\":\"8507125800083\",\"9\":\"THANDI\",\"8\":\"NKOSI\"},\"images\":{}}"));
        // A policy id sends the intro down the TrueID path.
        intro = EnrollmentIntroTest.open(TestDevice.USER, "policy-1");
        EnrollmentIntroTest.consent(intro, R.id.btnContinue);
        // the user allows the location the SDK asks for
        TestDevice.runUntil(() -> shadowOf(intro).getLastRequestedPermission() != null, intro);
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        // The grant is recorded on the application, and then onRequestPermissionsResult is called
        // by hand, since Robolectric does not call it.
        shadowOf(TestDevice.getInstance()).grantPermissions(asked.requestedPermissions);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        IDSelectionActivity choice = next(IDSelectionActivity.class);
        // The ID card choice leads to a front scan and then a back scan.
        choice.findViewById(R.id.id_card).performClick();
        RegulaScanActivity frontScan = Screens.next(choice, RegulaScanActivity.class);
        ConfirmImageActivity confirm = Screens.next(frontScan, ConfirmImageActivity.class);
        confirm.findViewById(R.id.looksGoodButton).performClick();
        Screens.answer(confirm, frontScan);
        Screens.answer(frontScan, choice);
        // After the front scan returns, the choice screen starts a second reader screen for the
        // back, with no image confirmation.
        RegulaScanActivity backScan = Screens.next(choice, RegulaScanActivity.class);
        Screens.answer(backScan, choice);
        // The choice screen's result goes to the intro, which moves on to the selfie.
        Screens.answer(choice, intro);

        CameraXLivePreviewActivity selfie = next(CameraXLivePreviewActivity.class);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) selfie.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        // Frames are fed through the screen's onPreviewFrame directly, using camera 0 for its
        // preview size.
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 2; i++) {
            selfie.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Screens.answer(selfie, intro);

        CreatePersonalPinActivity pin = next(CreatePersonalPinActivity.class);
        ((EditText) pin.findViewById(R.id.tvPasscode)).setText("2580");
        ((EditText) pin.findViewById(R.id.tvConfirmPasscode)).setText("2580");
        pin.findViewById(R.id.btnNext).performClick();
        Screens.answer(pin, intro);
        // The final enrolment call is asynchronous, and the intro finishes once it is done.
        TestDevice.runUntil(intro::isFinishing, intro);

        assertEquals(2, LocalDb.getState());
        JSONObject user = EnrollmentIntroTest.serverUser(TestDevice.USER);
        assertTrue(user.getJSONObject("enrolment").getBoolean("trueIdComplete"));
        // Scans, PIN and position are stored as extensions of the first credential.
        JSONObject held = user.getJSONArray("credentials").getJSONObject(0).getJSONObject("extensions");
        JSONObject id = held.getJSONObject("scans").getJSONObject("IDScan");
        assertEquals("'8507125800083'", id.getString("documentNumber"));
        // Scanned values stay quoted, and fullName joins the two name fields.
        assertEquals("'THANDI NKOSI'", id.getString("fullName"));
        assertEquals("'Identity'", id.getString("idType"));
        JSONObject selfies = held.getJSONObject("scans").getJSONObject("SelfieScan");
        // A length above 2 means more than the two wrapping quotes.
        assertTrue(selfies.getString("image1").length() > 2 && selfies.getString("image2").length() > 2);
        assertEquals("2580", held.getString("pin"));
        // The latitude is compared within 1e-6.
        assertEquals(-26.1781, held.getJSONObject("loc").getDouble("latitude"), 1e-6);
    }

    /** Runs the screen the SDK starts next on the intro, once it has started it. */
    private <T extends Activity> T next(Class<T> type) {
        // peek leaves the intent queued while polling; if the SDK starts a different screen first,
        // the condition never becomes true.
        TestDevice.runUntil(() -> {
            ShadowActivity.IntentForResult started = shadowOf(intro).peekNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(type.getName());
        }, intro);
        // Only once the wanted screen is queued is its intent taken and the screen built.
        return Robolectric.buildActivity(type, shadowOf(intro).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Encodes a blank 8×8 bitmap as a base64 PNG; NO_WRAP keeps line breaks out of the JSON
     * string.
     */
    private static String png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
