/*
 * Runs one side of a document scan with the Regula document reader and reports back through the
 * activity result. onCreate reads the intent extras. Each onResume with the reader ready styles
 * the scanner, picks a scenario and opens it with the completion callback. A finished scan plays a
 * shutter sound and vibrates, then saves the results as JSON in ExtendedDataHolder. A front side
 * then waits for ConfirmImageActivity to approve the encoded image before finishing with
 * RESULT_OK, while cancellation or an error finishes with RESULT_CANCELED and an "error_message"
 * extra.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.R;
import com.regula.documentreader.api.DocumentReader;
import com.regula.documentreader.api.completions.IDocumentReaderCompletion;
import com.regula.documentreader.api.errors.DocumentReaderException;
import com.regula.documentreader.api.results.DocumentReaderResults;

import java.io.ByteArrayOutputStream;

/*
 *  Simple document reader activity. It launches document scanner and returns the results.
 */

public class RegulaScanActivity extends AppCompatActivity {

    /**
     * Request code shared by the permission request and onRequestPermissionsResult; it differs
     * from REQUEST_BROWSE_PICTURE so the two callbacks are told apart.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 22;
    /**
     * Document type and country come from the intent and are compared with equalsIgnoreCase before
     * any null check, so the caller must supply both extras.
     */
    private String recognizableType;
    private String country;

    /**
     * Defaults to false when the extra is absent, which selects the back-side prompts, images and
     * scenario.
     */
    private boolean frontSide;
    private double aspectRatio;

    private ImageConfirmed imageConfirmed;


    private static final String MY_SHARED_PREFS = "MySharedPrefs";

    private int selectedPosition;

    private static final int REQUEST_BROWSE_PICTURE = 11;

    /**
     * Created in onResume or soundNotification and released and nulled in onPause; a null field is
     * also the signal the completion listener uses to release a player that was still playing at
     * pause.
     */
    private MediaPlayer mMediaPlayer = null;

    /**
     * Dismissed and cleared in onPause, and dismissed again on a completed scan if it is still
     * showing.
     */
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recognizableType = getIntent().getStringExtra("recognizableType");
        country = getIntent().getStringExtra("country");
        frontSide = getIntent().getBooleanExtra("frontSide", false);
        aspectRatio = getIntent().getDoubleExtra("aspectRatio", 1.6);

        setContentView(R.layout.activity_rgula_scan);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created lazily so that a player released in onPause is replaced when the activity comes
        // back.
        if(mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.shutter);
        }
        // If the reader is not ready nothing is shown. Styling and scenario are set before
        // showScanner so the scanner opens with them, and this repeats on every resume, including
        // the return from ConfirmImageActivity.
        if (DocumentReader.Instance().isReady()) {
            updateCameraView();
            createProcessParams();
            DocumentReader.Instance().showScanner(this, completion);
        }
    }

    //configure camera view
    private void updateCameraView() {
        // Each setting goes through its own edit().apply() on the reader's customization, while
        // the date format is written directly on processParams.
        DocumentReader.Instance().customization().edit()
                .setCameraFrameLineLength(50).apply();
        DocumentReader.Instance().customization().edit()
                .setCameraFrameCornerRadius(10).apply();
        DocumentReader.Instance().customization().edit()
                .setTorchImageOn(getResources().getDrawable(R.drawable.flash_on)).apply();
        DocumentReader.Instance().customization().edit()
                .setTorchImageOff(getResources().getDrawable(R.drawable.flash_off)).apply();
        DocumentReader.Instance().customization().edit()
                .setCloseButtonImage(getResources().getDrawable(R.drawable.ic_close_white)).apply();
        DocumentReader.Instance().customization().edit()
                .setShowStatusMessages(true).apply();
        DocumentReader.Instance().customization().edit()
                .setBackgroundMaskAlpha(0.5f).apply();
        DocumentReader.Instance().functionality().edit()
                .setOrientation(Configuration.ORIENTATION_PORTRAIT).apply();
        DocumentReader.Instance().processParams().dateFormat = "dd-MM-yyyy";

        // Both sides enable the help animation; only the status text and image differ, with USA
        // getting its own images. Example: frontSide false and country "usa" match
        // case-insensitively and pick id_back_c2g.
        if (frontSide) {
            DocumentReader.Instance().customization().edit()
                    .setStatus("PLACE FRONT SIDE").apply();
            DocumentReader.Instance().customization().edit()
                    .setShowHelpAnimation(true).apply();
            if (country.equalsIgnoreCase("USA")) {
                DocumentReader.Instance().customization().edit().setHelpAnimationImage(
                        getResources().getDrawable(R.drawable.id_icon_c2g)).apply();
            } else {
                DocumentReader.Instance().customization().edit().setHelpAnimationImage(
                        getResources().getDrawable(R.drawable.id_icon)).apply();
            }
        } else {
            DocumentReader.Instance().customization().edit()
                    .setShowHelpAnimation(true).apply();
            DocumentReader.Instance().customization().edit()
                    .setStatus("PLACE BACK SIDE").apply();

            if (country.equalsIgnoreCase("USA")) {
                DocumentReader.Instance().customization().edit().setHelpAnimationImage(
                        getResources().getDrawable(R.drawable.id_back_c2g)).apply();
            } else {
                DocumentReader.Instance().customization().edit().setHelpAnimationImage(
                        getResources().getDrawable(R.drawable.id_back)).apply();
            }

        }

        DocumentReader.Instance().customization().edit()
                .setStatusTextSize(18).apply();
        DocumentReader.Instance().customization().edit()
                .setStatusTextColor("#FFFFFF").apply();

        // Only USA sets frame colours, status colours and the background mask; no colour calls are
        // made here for other countries.
        if (country.equalsIgnoreCase("USA")) {
            DocumentReader.Instance().customization().edit().setCameraFrameActiveColor("#55AA5B").apply();
            DocumentReader.Instance().customization().edit().setCameraFrameDefaultColor("#3f4aa8").apply();
            DocumentReader.Instance().customization().edit().setStatusBackgroundColor("#3f4aa8").apply();
            DocumentReader.Instance().customization().edit().setResultStatusBackgroundColor("#3f4aa8").apply();
            DocumentReader.Instance().customization().edit().setShowBackgroundMask(true).apply();
        }
    }

    private void createProcessParams() {

        // Matching ignores case. For these five types the back side uses MrzOrBarcodeOrOcr, while
        // every front side and every other type uses FullProcess. Example: "usdl" with frontSide
        // false gives MrzOrBarcodeOrOcr.
        if (recognizableType.equalsIgnoreCase("Said") ||
                recognizableType.equalsIgnoreCase("Uaeid") ||
                recognizableType.equalsIgnoreCase("Uaedl") ||
                recognizableType.equalsIgnoreCase("Usdl") ||
                recognizableType.equalsIgnoreCase("UsaId")) {
            if (frontSide) {
                DocumentReader.Instance().processParams().scenario = "FullProcess";
            } else {
                DocumentReader.Instance().processParams().scenario = "MrzOrBarcodeOrOcr";
            }
        } else {
            DocumentReader.Instance().processParams().scenario = "FullProcess";
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closed on pause and the field cleared, so the completion check later finds no dialog to
        // dismiss.
        if(loadingDialog!=null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if(mMediaPlayer!=null) {
            // An idle player is released here; onResume creates a new one. Dropping the reference
            // lets the completion listener in soundNotification release a player that is still
            // playing.
            if(!mMediaPlayer.isPlaying()) {
                mMediaPlayer.release();
            }
            mMediaPlayer = null;
        }
    }

    /**
     * Handles the document reader completion status
     */
    private IDocumentReaderCompletion completion = new IDocumentReaderCompletion() {
        // Action 1 passes results to displayResults, which keeps the activity open until
        // confirmation. Actions 2 and 3 finish at once, and action 3 reads the message from e, so
        // it expects a non-null exception. Any other action code does nothing.
        @Override
        public void onCompleted(int action, DocumentReaderResults results, DocumentReaderException e) {
            // 1 = completed, 2 = cancelled by user, 3 = error
            if (action == 1) {
                // process is completed
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                displayResults(results);
            } else if (action == 2) {
                Intent intent = new Intent();
                intent.putExtra("error_message", "User cancelled the scanning");
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            } else if (action == 3) {
                Intent intent = new Intent();
                intent.putExtra("error_message", e.getMessage());
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }
    };

    /**
     * Keeps the callback for onActivityResult. Only the front side opens ConfirmImageActivity
     * under request code 0; the back side confirms straight away, so a back scan finishes without
     * user review.
     */
    public void showImageConfirmation(ImageConfirmed imageConfirmed, String imagePath) {
        this.imageConfirmed = imageConfirmed;
        if (frontSide) {
            Intent intent = new Intent(RegulaScanActivity.this, ConfirmImageActivity.class);
            intent.putExtra("image", imagePath);
            startActivityForResult(intent, 0);
        } else {
            imageConfirmed.imageConfirmed(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is handled. A non-OK result leaves the stored callback uncalled and
        // the activity open, and a missing "allgood" extra counts as approved.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Boolean allGood = data.getBooleanExtra("allgood", true);
                if (imageConfirmed != null) {
                    imageConfirmed.imageConfirmed(allGood);
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled: a grant opens the picture chooser, and a refusal or
        // an empty result shows a toast.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createImageBrowsingRequest();
                } else {
                    Toast.makeText(this, "Permission required, to browse images", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }


    /**
     * Builds a dialog that cannot be cancelled, titled with the message; builder.show() returns
     * the dialog already shown, and the caller must dismiss it.
     */
    private AlertDialog showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.simple_dialog, null);
        builder.setTitle(message);
        builder.setView(view);
        builder.setCancelable(false);
        return builder.show();
    }

    /**
     * Plays the shutter sound and vibrates for 500 ms; a null player, as left by onPause, is
     * recreated first.
     */
    private void soundNotification() {
        if(mMediaPlayer != null){
            Log.d("RegulaScanActivity", "Playing beep sound");
            mMediaPlayer.start();

            // Releases the player only when onPause has cleared the field during playback;
            // otherwise the player is kept for the next sound.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(mMediaPlayer == null){
                        mp.release();
                    }
                }
            });
        }else{
            mMediaPlayer = MediaPlayer.create(this, R.raw.shutter);
            Log.d("RegulaScanActivity", "Playing beep sound");
            mMediaPlayer.start();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(mMediaPlayer == null){
                        mp.release();
                    }
                }
            });
        }
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate for 500 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and later take a one-shot VibrationEffect at default amplitude; older levels
            // use the duration-only call.
            v.vibrate(VibrationEffect.createOneShot(500,VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }

    /**
     * Compresses to JPEG at quality 30 and Base64-encodes without line breaks, giving one string
     * for an intent extra; a null bitmap yields an empty string.
     */
    public String getBytesFromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            byte[] byteArray = stream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.NO_WRAP);
        } else {
            return "";
        }
    }

    /**
     * Stores the DocumentReaderResults and asks for confirmation of the portrait image
     *
     * @param results DocumentReaderResults object
     */
    private void displayResults(DocumentReaderResults results) {
        // Sound and vibration come before the null check, so a null result still gives feedback
        // but stores nothing and leaves the activity open.
        soundNotification();
        if(results != null) {
            // Same five types as createProcessParams: their back scans go under
            // documentReaderBack, and every other result goes under documentReaderFront.
            if (recognizableType.equalsIgnoreCase("Said") ||
            recognizableType.equalsIgnoreCase("Uaeid")    ||
            recognizableType.equalsIgnoreCase("Uaedl")    ||
            recognizableType.equalsIgnoreCase("Usdl")     ||
            recognizableType.equalsIgnoreCase("UsaId")) {
                if (frontSide) {
                    ExtendedDataHolder.getInstance().putExtra("documentReaderFront", results.toJson());
                } else {
                    ExtendedDataHolder.getInstance().putExtra("documentReaderBack", results.toJson());
                }
            } else {
                ExtendedDataHolder.getInstance().putExtra("documentReaderFront", results.toJson());
            }

            Bitmap portrait = results.getGraphicFieldImageByType(207);    // Bitmap portrait
            // The encoded string, not a file path, is what showImageConfirmation puts in the
            // "image" extra.
            String bitmapImage = getBytesFromBitmap(portrait);
            showImageConfirmation(new ImageConfirmed() {
                @Override
                public void imageConfirmed(Boolean confirmed) {
                    // The caller reads the scan from ExtendedDataHolder; the returned intent
                    // carries only a fixed marker. A false confirmation does nothing and the
                    // activity stays open.
                    if(confirmed) {
                        Intent intent = new Intent();
                        intent.putExtra("result", "dummyData");
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }, bitmapImage);
        }
    }

    /**
     * Opens a chooser for images from any content source, allowing several selections, under
     * REQUEST_BROWSE_PICTURE.
     */
    private void createImageBrowsingRequest() {
        Intent chooserIntent = null;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        chooserIntent = Intent.createChooser(intent, "Select Picture");
        startActivityForResult(chooserIntent, REQUEST_BROWSE_PICTURE);
    }
}
