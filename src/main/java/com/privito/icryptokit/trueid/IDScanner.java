/*
 * Drives an identity-document scan from an Android activity and turns the outcome into a JSON
 * result for an iCryptoCallback. startScan stores the caller's activity and callback, then
 * launches IDSelectionActivity for a result. The result the host activity receives is expected to
 * be passed to onActivityResult, the only place the callback is answered. For most card types,
 * front and back reads are taken as JSON strings from ExtendedDataHolder, parsed into
 * DocumentReaderResults and flattened into named fields, while the Asylum type sends back a
 * shrunk, portrait, Base64 JPEG of a camera photo. The static scannedDocumentCorrectly flag links
 * onActivityResult and populateDataFromString and decides whether the result is delivered or the
 * selection screen reopens with an error.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.Utils;
import com.privito.icryptokit.iCryptoCore.iCryptoCore;
import com.privito.icryptokit.iCryptoError.iCryptoError;
import com.regula.documentreader.api.results.DocumentReaderResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IDScanner {

    static final String TAG = "IDScanner";
    /**
     * Request code for launching the selection screen; onActivityResult treats any other code as a
     * foreign result and only reports a cancel or an unknown error for it.
     */
    public static final int REQUEST_CODE_SCAN_ID = 1337;

    private static final String RESULT_LIST = "resultList";
    private static final String CANCELLED = "cancelled";

    public enum ResultType {
        RECOGNIZER_BUNDLE, FIELD_BY_FIELD_BUNDLE
    }

    /**
     * Set by startScan; every outcome in onActivityResult is reported through it, so it must be
     * set before a result arrives.
     */
    public iCryptoCallback callback;
    /**
     * Activity used to launch the selection screen and to open the camera photo through its
     * content resolver.
     */
    FragmentActivity context;

    /**
     * Static, so it is shared by every IDScanner instance; onActivityResult sets it to true just
     * before populateDataFromString, which clears it when a required value is missing or building
     * the JSON fails, and the caller checks it right after.
     */
    public static boolean scannedDocumentCorrectly = false;

    public IDScanner(FragmentActivity context) {
        this.context = context;
    }

    public void startScan(FragmentActivity context, iCryptoCallback callback) {
        // Replaces the context given to the constructor, so the selection screen is launched from,
        // and its result returned to, this activity.
        this.context = context;
        this.callback = callback;

        startIDSelectionScreen("");
    }

    /**
     * Opens IDSelectionActivity with a default country and, when errorMsg is non-null, a message
     * to show; onActivityResult calls it again with an error text so the user can rescan.
     */
    public void startIDSelectionScreen(String errorMsg) {

        // default
        String country = "SA";

        // The default country is "SA" unless the core system name equals "c2g", ignoring case, in
        // which case it is "USA".
        if (iCryptoCore.getSystem().equalsIgnoreCase("c2g")) {
            country = "USA";
        }
        Intent intent = new Intent(context, IDSelectionActivity.class);
        intent.putExtra("defaultCountry", country);
        if (errorMsg != null) {
            intent.putExtra("errorMsg", errorMsg);
        }
        context.startActivityForResult(intent, REQUEST_CODE_SCAN_ID);
    }

    /**
     * Returns text rather than bytes: the bitmap is compressed to JPEG at quality 40 and
     * Base64-encoded with NO_WRAP, so the result has no line breaks and fits inside one JSON
     * string value.
     */
    public String getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Loads the photo at a file path through the content resolver, shrinks it to a third of each
     * side, turns landscape shots to portrait and returns it as Base64 JPEG text.
     */
    private String getCameraPic(String path) {
        String FinalBase64String;
        try {

            Uri pictureUri = Uri.fromFile(new File(path));

            InputStream in = context.getContentResolver().openInputStream(pictureUri);


            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // Integer division, so a 3000 by 2000 photo becomes 1000 by 666, and the rotation
            // below then gives 666 by 1000.
            int newWidth = bitmap.getWidth() / 3;
            int newHeight = bitmap.getHeight() / 3;

            // getResizedBitmap recycles the decoded bitmap, so from here on only the returned copy
            // may be used.
            bitmap = getResizedBitmap(bitmap, newWidth, newHeight);

            // landscape pictures are turned to portrait
            if (bitmap.getWidth() > bitmap.getHeight()) {
                bitmap = rotateBitmap(bitmap, 90);
            }
            FinalBase64String = getBytesFromBitmap(bitmap);

        } catch (Exception ex) {
            // Any failure, including a file that does not decode to a bitmap, goes to the caller,
            // which reports it instead of an empty image.
            System.out.println("Error reading file " + ex);
            throw new RuntimeException(ex);
        }
        return FinalBase64String;
    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering on; Bitmap.createBitmap sizes
     * the output to the rotated bounds, so 90 degrees swaps width and height, and the source is
     * not recycled.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scales to exactly width by height with separate x and y factors, so the aspect ratio changes
     * when the requested size does not match it; 3000 by 2000 to 1000 by 666 uses factors of about
     * 0.333 on both axes.
     */
    public Bitmap getResizedBitmap(Bitmap image, int width, int height) {

        int new_width = width;
        int new_height = height;

        int width_in = image.getWidth();
        int height_in = image.getHeight();

        Matrix m = new Matrix();
        m.postScale((float) new_width / width_in, (float) new_height / height_in);
        Bitmap sized = Bitmap.createBitmap(image, 0, 0, width_in, height_in, m, false);
        // The input is recycled after copying, so callers must drop their reference to it and keep
        // only the returned bitmap.
        image.recycle();
        return sized;
    }

    /**
     * Builds the flat result from two document reads. Each value is wrapped in single quotes, so a
     * first name Ann and surname Lee give firstName 'Ann', lastName 'Lee' and fullName 'Ann Lee'.
     * A missing text field just leaves its key out, but a missing document number, face image or
     * full image clears scannedDocumentCorrectly.
     */
    private JSONObject populateDataFromString(DocumentReaderResults front, DocumentReaderResults back, String id_type) {

        JSONObject finalResult = new JSONObject();

        // for these card types the text fields are read from the back side, the images from the front
        if (id_type.equalsIgnoreCase("Said") || id_type.equalsIgnoreCase("Uaeid") || id_type.equalsIgnoreCase("Uaedl") || id_type.equalsIgnoreCase("Usdl") || id_type.equalsIgnoreCase("UsaId")) {
            // Any exception here, such as a JSONException from put, stops filling early; fields
            // added before it stay in the returned object and the flag is cleared.
            try {
                String firstName = back.getTextFieldValueByType(9);
                if (firstName != null) {
                    finalResult.put("firstName", "'" + firstName + "'");
                }

                String surName = back.getTextFieldValueByType(8);
                if (surName != null) {
                    finalResult.put("lastName", "'" + surName + "'");
                }

                // fullName is only added when both name parts were read.
                if (firstName != null && surName != null)
                    finalResult.put("fullName", "'" + firstName + " " + surName + "'");

                String nationality = back.getTextFieldValueByType(11);
                if (nationality != null) {
                    finalResult.put("nationality", "'" + nationality + "'");
                }

                // Said reads its document number from a different field type than the other cards;
                // in both cases a missing number marks the scan as failed.
                if (id_type.equalsIgnoreCase("Said")) {
                    String documentNumber = back.getTextFieldValueByType(142);
                    if (documentNumber != null) {
                        finalResult.put("documentNumber", "'" + documentNumber + "'");
                    } else {
                        scannedDocumentCorrectly = false;
                    }

                } else {
                    String documentNumber = back.getTextFieldValueByType(2);
                    if (documentNumber != null) {
                        finalResult.put("documentNumber", "'" + documentNumber + "'");
                    } else {
                        scannedDocumentCorrectly = false;
                    }
                }

                String dateOfBirth = back.getTextFieldValueByType(5);
                if (dateOfBirth != null) {
                    finalResult.put("dateOfBirth", "'" + dateOfBirth + "'");
                }

                // age is read only in this back-side branch; the front-only branch never adds this
                // key.
                String age = back.getTextFieldValueByType(185);
                if (age != null) {
                    finalResult.put("age", "'" + age + "'");
                }

                String birthCountry = back.getTextFieldValueByType(263);
                if (birthCountry != null) {
                    finalResult.put("birthCountry", "'" + birthCountry + "'");
                }

                String issueDate = back.getTextFieldValueByType(4);
                if (issueDate != null) {
                    finalResult.put("issueDate", "'" + issueDate + "'");
                }

                String cardNumber = back.getTextFieldValueByType(142);
                if (cardNumber != null) {
                    finalResult.put("cardNumer", "'" + cardNumber + "'");
                }

                String docStatus = back.getTextFieldValueByType(433);
                if (docStatus != null) {
                    finalResult.put("status", "'" + docStatus + "'");
                }

                // Images come from the front read in both branches, even where text is taken from
                // the back.
                Bitmap faceImage = front.getGraphicFieldImageByType(201);

                if (faceImage != null) {
                    finalResult.put("faceImage", "'" + getBytesFromBitmap(faceImage) + "'");
                } else {
                    scannedDocumentCorrectly = false;
                }

                Bitmap fullImage = front.getGraphicFieldImageByType(207);

                if (fullImage != null) {
                    finalResult.put("fullImage", "'" + getBytesFromBitmap(fullImage) + "'");
                } else {
                    scannedDocumentCorrectly = false;
                }

                String sex = back.getTextFieldValueByType(12);
                if (sex != null) {
                    finalResult.put("sex", "'" + sex + "'");
                }

                String dateOfExpiry = back.getTextFieldValueByType(3);
                if (dateOfExpiry != null) {
                    finalResult.put("dateOfExpiry", "'" + dateOfExpiry + "'");
                }

                // Maps the card type to a label, ignoring case; a type matching none of these
                // lists leaves idType out of the result.
                if (id_type.equalsIgnoreCase("Said") || id_type.equalsIgnoreCase("Uaeid") || id_type.equalsIgnoreCase("UsaId") || id_type.equalsIgnoreCase("Saidold")) {
                    finalResult.put("idType", "'Identity'");
                } else if (id_type.equalsIgnoreCase("Usdl") || id_type.equalsIgnoreCase("Uaedl") || id_type.equalsIgnoreCase("Ukdl") || id_type.equalsIgnoreCase("Sadl")) {
                    finalResult.put("idType", "'Driving Licence'");
                } else if (id_type.equalsIgnoreCase("Mrtd")) {
                    finalResult.put("idType", "'Passport'");
                }

            } catch (Exception e) {
                Utils.log("JSON Exception in creating the final result", TAG);
                scannedDocumentCorrectly = false;
            }
        } else {
            // For every other type, text and images are all read from the front result and the
            // back result is not used.
            try {
                String firstName = front.getTextFieldValueByType(9);
                if (firstName != null) {
                    finalResult.put("firstName", "'" + firstName + "'");
                }

                String surName = front.getTextFieldValueByType(8);
                if (surName != null) {
                    finalResult.put("lastName", "'" + surName + "'");
                }

                if (firstName != null && surName != null)
                    finalResult.put("fullName", "'" + firstName + " " + surName + "'");

                String nationality = front.getTextFieldValueByType(11);
                if (nationality != null) {
                    finalResult.put("nationality", "'" + nationality + "'");
                }

                if (id_type.equalsIgnoreCase("Said")) {
                    String documentNumber = front.getTextFieldValueByType(142);
                    if (documentNumber != null) {
                        finalResult.put("documentNumber", "'" + documentNumber + "'");
                    } else {
                        scannedDocumentCorrectly = false;
                    }

                } else {
                    String documentNumber = front.getTextFieldValueByType(2);
                    if (documentNumber != null) {
                        finalResult.put("documentNumber", "'" + documentNumber + "'");
                    } else {
                        scannedDocumentCorrectly = false;
                    }
                }

                String dateOfBirth = front.getTextFieldValueByType(5);
                if (dateOfBirth != null) {
                    finalResult.put("dateOfBirth", "'" + dateOfBirth + "'");
                }

                String birthCountry = front.getTextFieldValueByType(263);
                if (birthCountry != null) {
                    finalResult.put("birthCountry", "'" + birthCountry + "'");
                }

                String issueDate = front.getTextFieldValueByType(4);
                if (issueDate != null) {
                    finalResult.put("issueDate", "'" + issueDate + "'");
                }

                String cardNumber = front.getTextFieldValueByType(142);
                if (cardNumber != null) {
                    finalResult.put("cardNumer", "'" + cardNumber + "'");
                }

                String docStatus = front.getTextFieldValueByType(433);
                if (docStatus != null) {
                    finalResult.put("status", "'" + docStatus + "'");
                }

                Bitmap faceImage = front.getGraphicFieldImageByType(201);

                if (faceImage != null) {
                    finalResult.put("faceImage", "'" + getBytesFromBitmap(faceImage) + "'");
                } else {
                    scannedDocumentCorrectly = false;
                }

                Bitmap fullImage = front.getGraphicFieldImageByType(207);

                if (fullImage != null) {
                    finalResult.put("fullImage", "'" + getBytesFromBitmap(fullImage) + "'");
                } else {
                    scannedDocumentCorrectly = false;
                }


                String sex = front.getTextFieldValueByType(12);
                if (sex != null) {
                    finalResult.put("sex", "'" + sex + "'");
                }

                String dateOfExpiry = front.getTextFieldValueByType(3);
                if (dateOfExpiry != null) {
                    finalResult.put("dateOfExpiry", "'" + dateOfExpiry + "'");
                }

                if (id_type.equalsIgnoreCase("Said") || id_type.equalsIgnoreCase("Uaeid") || id_type.equalsIgnoreCase("UsaId") || id_type.equalsIgnoreCase("Saidold")) {
                    finalResult.put("idType", "'Identity'");
                } else if (id_type.equalsIgnoreCase("Usdl") || id_type.equalsIgnoreCase("Uaedl") || id_type.equalsIgnoreCase("Ukdl") || id_type.equalsIgnoreCase("Sadl")) {
                    finalResult.put("idType", "'Driving Licence'");
                } else if (id_type.equalsIgnoreCase("Mrtd")) {
                    finalResult.put("idType", "'Passport'");
                }

            } catch (Exception e) {
                Utils.log("JSON Exception in creating the final result", TAG);
                scannedDocumentCorrectly = false;
            }


        }
        // Logs only the number of keys, not their values.
        Log.d(TAG, "Final ID scanner json has " + finalResult.length() + " fields");
        return finalResult;

    }

    /**
     * Handles the result of the selection screen. A null data intent counts as a user cancel for
     * any request code, before the request code is even checked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ExtendedDataHolder holder = ExtendedDataHolder.getInstance();
        if (data == null) {
            JSONObject response = new JSONObject();
            try {
                response.put(CANCELLED, true);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            callback.onFailure(iCryptoError.userCancelledOperation);
            return;
        }

        // recognizableType chooses the path: Asylum uses the camera photo, any other value goes
        // through the document reader results.
        String id_type = data.getStringExtra("recognizableType");

        if (requestCode == REQUEST_CODE_SCAN_ID) {
            if (resultCode == Activity.RESULT_OK) {
                if (id_type.equalsIgnoreCase("Asylum")) {
                    try {
                        // Any failure reading or encoding the photo ends in unknownError instead
                        // of reopening the selection screen.
                        String encodedImage = getCameraPic(data.getStringExtra("camera_pic_path"));

                        JSONObject cameraResult = new JSONObject();
                        // If the photo could not be read, getCameraPic throws and this path fails.
                        cameraResult.put("fullImage", "'" + encodedImage + "'");
                        cameraResult.put("idType", "Asylum");
                        callback.onSuccess(cameraResult);
                    } catch (Exception ex) {
                        System.out.println("Error in camera result " + ex);
                        callback.onFailure(iCryptoError.unknownError);
                    }

                    return;
                }

                // The front and back reads arrive through the ExtendedDataHolder singleton under
                // these two keys rather than in the intent, and are cast to String before parsing,
                // so a value of another type stored there throws.
                Serializable front = (Serializable) holder.getExtra("documentReaderFront");
                Serializable back = (Serializable) holder.getExtra("documentReaderBack");

                DocumentReaderResults resultFront = DocumentReaderResults.fromJson((String) front);
                DocumentReaderResults resultBack = DocumentReaderResults.fromJson((String) back);

                // Must be reset before populating, because the flag is static and would otherwise
                // carry a failure over from an earlier scan.
                scannedDocumentCorrectly = true;
                JSONObject result = populateDataFromString(resultFront, resultBack, id_type);
                if (scannedDocumentCorrectly == false) {
                    // After a failed read the user is sent back to the selection screen and the
                    // callback is not called yet; it is answered when a later result comes in.
                    startIDSelectionScreen("Error: Looks like the card was not scanned correctly. So please re-scan the card.");
                } else {
                    callback.onSuccess(result);
                }


            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel carrying error_message reopens the selection screen showing that
                // message.
                if (data.hasExtra("error_message")) {
                    startIDSelectionScreen(data.getStringExtra("error_message"));
                }
            }
        } else {
            // For a foreign request code, a cancel maps to userCancelledOperation and any other
            // result code to unknownError.
            if (resultCode == Activity.RESULT_CANCELED) {

                JSONObject response = new JSONObject();
                try {
                    response.put(CANCELLED, true);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callback.onFailure(iCryptoError.userCancelledOperation);

            } else {
                callback.onFailure(iCryptoError.unknownError);
            }
        }
    }
}
