/*
 * Checks that PhotoCapture turns a camera photo into a non-empty fullImageString. PhotoCapture
 * first shows a description screen. On that screen's result it starts the camera with an
 * EXTRA_OUTPUT URI, and on the camera's result it reads the file at that URI. The test acts as the
 * camera by writing a JPEG to that file before reporting RESULT_OK.
 */
package com.privito.icryptokit.trueid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureTest {

    @Test
    public void documentPhotoComesBackAsFullImageString() throws Exception {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        PhotoCapture photo = new PhotoCapture(host);
        Screens.Answer answer = new Screens.Answer();
        photo.startCapture(host, answer);
        PhotoCaptureDescActivity description = Screens.next(host, PhotoCaptureDescActivity.class);
        description.findViewById(R.id.capturePicButton).performClick();
        // The description screen's result carries no data, only its code.
        photo.onActivityResult(PhotoCapture.REQUEST_CODE_PHOTO_DESC, shadowOf(description).getResultCode(), null);

        // the camera app writes its photo where it is told
        Intent camera = shadowOf(host).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is found by the URI's last path segment inside the app's external Pictures
        // directory, where PhotoCapture must have created it.
        try (OutputStream out = new FileOutputStream(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera reports RESULT_OK with no intent, as it does when given EXTRA_OUTPUT, so
        // PhotoCapture has to read the file itself.
        photo.onActivityResult(PhotoCapture.REQUEST_CODE_PHOTO, Activity.RESULT_OK, null);

        assertTrue(answer.json.getString("fullImageString").length() > 0);
    }
}
