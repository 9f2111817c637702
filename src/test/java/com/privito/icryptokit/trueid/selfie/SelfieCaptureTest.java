/*
 * Checks that a selfie capture started through SelfieCapture returns two base64 images. A front
 * camera with orientation 270 and the camera permission are set up before the host exists, and
 * every frame is made to show one face. The test creates the preview surface by hand and feeds two
 * preview frames. The screen then finishes by itself, and its result goes through onActivityResult
 * into the callback.
 */
package com.privito.icryptokit.trueid.selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import com.privito.icryptokit.R;
import com.privito.icryptokit.trueid.Screens;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelfieCaptureTest.FaceBeforeTheCamera.class)
public class SelfieCaptureTest {

    /** The device's face detector, with a face before the camera. */
    @Implements(FaceDetector.class)
    public static class FaceBeforeTheCamera {
        /**
         * Returns one face for any bitmap, so every frame counts as showing a face.
         */
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            return 1;
        }
    }

    @Test
    public void selfieScreenDeliversTwoImages() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // The front camera gets id 0.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        SelfieCapture selfie = new SelfieCapture(host);
        Screens.Answer answer = new Screens.Answer();
        selfie.startScan("mtn", answer);

        CameraXLivePreviewActivity screen = Screens.next(host, CameraXLivePreviewActivity.class);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) screen.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            // Robolectric never creates the surface itself, so the callbacks are called by hand;
            // creating the surface is what lets the screen start its preview.
            callback.surfaceCreated(surface);
        }
        // screen.camera is the camera the screen opened, and its preview size sets the frame
        // length.
        Camera.Size size = screen.camera.getParameters().getPreviewSize();
        for (int i = 0; i < 2; i++) {
            // width × height × 3 / 2 bytes is one NV21 frame; a 640×480 preview would need 460,800
            // bytes.
            shadowOf(screen.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            // idle runs the main-thread work each frame posts before the next frame arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Two frames are enough for the screen to finish on its own.
        assertTrue(screen.isFinishing());
        selfie.onActivityResult(SelfieCapture.REQUEST_CODE_SELFIE, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JSONArray images = answer.json.getJSONArray("images");
        assertEquals(2, images.length());
        for (int i = 0; i < 2; i++) {
            String image = images.getString(i);
            // substring strips the one wrapping character at each end before the rest is decoded.
            assertTrue(Base64.decode(image.substring(1, image.length() - 1), Base64.DEFAULT).length > 0);
        }
    }
}
