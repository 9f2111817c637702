/*
 * Drives the ID scanning flow that IDScanner starts: the document choice screen, the reader
 * screen, image confirmation, and the result passed back up to IDScanner.onActivityResult and on
 * to the callback. Every test starts after setUp, where startScan has already started the choice
 * screen on host. Tests take each screen with Screens.next and pass results upward by hand with
 * Screens.answer, because Robolectric does not deliver them between built activities. The document
 * reader is made ready with a given JSON result for each test and reset afterwards, so one test's
 * result cannot reach another.
 */
package com.privito.icryptokit.trueid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.R;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.regula.documentreader.api.DocumentReader;
import com.regula.documentreader.api.results.DocumentReaderResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IDScannerTest {

    /**
     * Shared callback: json stays null unless the scan succeeds, and error stays null unless it
     * fails.
     */
    private final Screens.Answer answer = new Screens.Answer();
    private FragmentActivity host;
    private IDScanner scanner;

    @Before
    public void setUp() {
        // the shutter sound plays on the device's media player
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        host = Robolectric.setupActivity(FragmentActivity.class);
        scanner = new IDScanner(host);
        // startScan only starts the choice screen on host, so each test begins by taking that
        // intent.
        scanner.startScan(host, answer);
    }

    @After
    public void tearDown() {
        // The reader goes back to not ready, so the next test sets up its own result.
        DocumentReader.forTestsSetReady(false);
    }

    @Test
    public void scannedPassportComesBackAfterItsImageIsConfirmed() throws Exception {
        // A passport with a document number, two name fields and two small PNG images.
        scanPassport("{\"text\":{\"2\":\"P1234567\",\"9\":\"JANE\",\"8\":\"DOE\"},\"images\":{\"201\":\"" + png() + "\",\"207\":\"" + png() + "\"}}");

        // Text values come back wrapped in single quotes.
        assertEquals("'P1234567'", answer.json.getString("documentNumber"));
        // fullName is the two name fields joined by a space.
        assertEquals("'JANE DOE'", answer.json.getString("fullName"));
        assertEquals("'Passport'", answer.json.getString("idType"));
        // The face image is quoted like the text values.
        assertEquals('\'', answer.json.getString("faceImage").charAt(0));
    }

    @Test
    public void scanWithoutDocumentNumberReturnsToTheChoiceWithItsError() {
        scanPassport("{\"text\":{\"9\":\"JANE\"},\"images\":{\"201\":\"" + png() + "\",\"207\":\"" + png() + "\"}}");

        // Without a document number onSuccess is never called.
        assertNull(answer.json);
        // A fresh choice screen is started on host; scanPassport already took the first one, so
        // this is the second.
        IDSelectionActivity choice = Screens.next(host, IDSelectionActivity.class);
        TextView error = choice.findViewById(R.id.errorMsg);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Error: Looks like the card was not scanned correctly. So please re-scan the card.", error.getText().toString());
    }

    @Test
    public void choosingACountryChangesTheDocumentsOffered() {
        IDSelectionActivity choice = Screens.next(host, IDSelectionActivity.class);
        // Before any country is chosen, the asylum document is offered.
        assertEquals(View.VISIBLE, choice.findViewById(R.id.asylumDoc).getVisibility());

        choice.findViewById(R.id.countryLabel).performClick();
        CountrySelection countries = Screens.next(choice, CountrySelection.class);
        ((ListView) countries.findViewById(R.id.countryList)).performItemClick(null, 4, 4);
        Screens.answer(countries, choice);
        // idle runs the label and visibility updates posted from the choice screen's
        // onActivityResult before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("UK", ((TextView) choice.findViewById(R.id.countryLabel)).getText().toString());
        assertEquals("Driving License", ((TextView) choice.findViewById(R.id.drivingLicenseLabel)).getText().toString());
        assertEquals(View.INVISIBLE, choice.findViewById(R.id.asylumDoc).getVisibility());
        assertEquals(View.INVISIBLE, choice.findViewById(R.id.id_card).getVisibility());
        choice.findViewById(R.id.drivingLicense).performClick();
        // The recognizable type sent to the reader depends on the chosen country.
        assertEquals("Ukdl", shadowOf(choice).getNextStartedActivity().getStringExtra("recognizableType"));
    }

    @Test
    public void choiceOpenedWithoutACountryOffersUsaDocuments() {
        // Built from an intent with no extras, so the screen falls back to its default country.
        IDSelectionActivity choice = Robolectric.buildActivity(IDSelectionActivity.class, new Intent(host, IDSelectionActivity.class)).setup().get();

        assertEquals("USA", ((TextView) choice.findViewById(R.id.countryLabel)).getText().toString());
        choice.findViewById(R.id.drivingLicense).performClick();
        assertEquals("Usdl", shadowOf(choice).getNextStartedActivity().getStringExtra("recognizableType"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void asylumPhotoTheCameraDidNotSaveFailsTheScan() {
        IDSelectionActivity choice = Screens.next(host, IDSelectionActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for the capture intent so it can be started and its result
        // received.
        shadowOf(choice.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        choice.findViewById(R.id.asylumDoc).performClick();
        // the camera answers OK but wrote nothing to the file it was given
        shadowOf(choice).receiveResult(shadowOf(choice).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The choice screen passes the failure up as its own result, and IDScanner reports it as
        // unknownError.
        scanner.onActivityResult(IDScanner.REQUEST_CODE_SCAN_ID, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());

        assertNull(answer.json);
        assertEquals(iCryptoError.unknownError, answer.error);
    }

    /** Chooses the passport, has the reader read this document, confirms its image and hands the result to the scanner. */
    private void scanPassport(String document) {
        IDSelectionActivity choice = Screens.next(host, IDSelectionActivity.class);
        // The reader is made ready with this result before the passport is tapped, so the reader
        // screen has it as soon as it runs.
        DocumentReader.forTestsSetReady(true, DocumentReaderResults.fromJson(document));
        choice.findViewById(R.id.passport).performClick();
        RegulaScanActivity reader = Screens.next(choice, RegulaScanActivity.class);
        // The reader starts the image confirmation screen by itself.
        ConfirmImageActivity image = Screens.next(reader, ConfirmImageActivity.class);
        image.findViewById(R.id.looksGoodButton).performClick();
        // Results go upward in order, image to reader and then reader to choice, because the
        // reader's result is read only after it has received the confirmation.
        Screens.answer(image, reader);
        Screens.answer(reader, choice);
        scanner.onActivityResult(IDScanner.REQUEST_CODE_SCAN_ID, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
    }

    /**
     * Encodes a blank 8×8 bitmap as a base64 PNG; NO_WRAP keeps line breaks out of the JSON string
     * it is put into.
     */
    private static String png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
