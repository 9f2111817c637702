/*
 * Chains two activities for a result: the description screen, then the camera app writing a
 * full-size JPEG into a file this object creates. Each result is forwarded to onActivityResult,
 * which uses the request code to either launch the camera or read the file. The file is kept in
 * photoFile, so the same instance must receive both results. A failure reports unknownError, and a
 * non-OK result at either step reports userCancelledOperation.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.iCryptoCallback.iCryptoCallback;
import com.privito.icryptokit.iCryptoCore.Utils;
import com.privito.icryptokit.iCryptoError.iCryptoError;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

/**
 * Takes a photo of the identity document: the description screen (PhotoCaptureDescActivity), then
 * the device camera. Returns {"fullImageString": "<Base64 JPEG>"}.
 */
public class PhotoCapture {
    static final String TAG = "PhotoCapture";
    public static final int REQUEST_CODE_PHOTO_DESC = 9910;
    public static final int REQUEST_CODE_PHOTO = 9999;

    public iCryptoCallback callback;
    FragmentActivity context;
    private File photoFile;

    public PhotoCapture(FragmentActivity context) {
        this.context = context;
    }

    public void startCapture(FragmentActivity context, iCryptoCallback callback) {
        this.context = context;
        this.callback = callback;
        context.startActivityForResult(new Intent(context, PhotoCaptureDescActivity.class), REQUEST_CODE_PHOTO_DESC);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the description screen and the camera answer RESULT_OK without data, so only the
        // result code is read.
        if (resultCode != Activity.RESULT_OK) {
            callback.onFailure(iCryptoError.userCancelledOperation);
        } else if (requestCode == REQUEST_CODE_PHOTO_DESC) {
            // The description screen was accepted, so the camera is launched as the second step.
            launchCamera();
        } else {
            try {
                // half the camera's width and height keeps the text readable and the string small
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                // decodeFile returns null for a missing or undecodable file, and photoFile is null
                // if this instance did not launch the camera; either resulting exception lands in
                // the catch. With inSampleSize 2, a 4000x3000 shot decodes as 2000x1500.
                Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG quality 40 of 100 gives up detail for a smaller Base64 string.
                photo.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                JSONObject result = new JSONObject();
                result.put("fullImageString", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
                callback.onSuccess(result);
            } catch (Exception e) {
                Utils.log("Could not read the document photo: " + e, TAG);
                callback.onFailure(iCryptoError.unknownError);
            }
        }
    }

    private void launchCamera() {
        try {
            // The app's own external pictures folder needs no storage permission.
            photoFile = File.createTempFile("DOC_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes into the file through this content URI. getUriForFile throws
            // if the file lies outside the provider's configured paths, which also lands in the
            // catch.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.privito.mobilestage", photoFile));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivityForResult(intent, REQUEST_CODE_PHOTO);
        } catch (Exception e) {
            // no file, no camera app, or no camera permission
            Utils.log("Could not start the camera: " + e, TAG);
            callback.onFailure(iCryptoError.unknownError);
        }
    }
}
