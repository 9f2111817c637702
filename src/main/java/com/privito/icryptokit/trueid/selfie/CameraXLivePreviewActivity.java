/*
 * Uses the android.hardware.Camera API through a SurfaceView. surfaceCreated opens the camera,
 * after a permission request if needed. Each preview frame goes to onPreviewFrame, which hands it
 * to SelfieProcessor for NV21 decoding, rotation and face detection, and onFaces saves the frames
 * that show a face. The processing flag and selfiesTaken are shared between the frame callback and
 * the detector listeners, and they keep at most one frame in detection at a time. The camera is
 * released when the surface goes, and a recreated surface reopens it.
 */
package com.privito.icryptokit.trueid.selfie;

import static android.Manifest.permission.CAMERA;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageProxy;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.privito.icryptokit.R;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Live preview of the front camera. Face detection runs on the preview frames, and the first two
 * frames that show a face become the two selfies (SelfieCapture.selfieImage1 and selfieImage2,
 * Base64 JPEG). Then the screen finishes with RESULT_OK and an empty intent; a back press finishes
 * without data, which SelfieCapture reports as a cancellation.
 */
public class CameraXLivePreviewActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    static final String TAG = "CameraXLivePreview";
    private static final int PERMISSION_REQUEST_CODE = 1245;

    Camera camera;
    private SurfaceHolder surfaceHolder;
    private GraphicOverlay graphicOverlay;
    private VisionImageProcessor processor;
    /** the clockwise turn that makes a preview frame upright */
    private int rotation;
    /** true while a frame is in the detector; the frames that come meanwhile are dropped */
    private boolean processing;
    /**
     * The count of saved face frames, from 0 to 2; at 2, frames are ignored and the screen
     * finishes.
     */
    private int selfiesTaken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vision_camerax_live_preview);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        SurfaceView previewView = findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.addCallback(this);
        processor = new SelfieProcessor();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (ContextCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{CAMERA}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // Denied or dismissed (empty grantResults): the screen finishes without a result,
                // which SelfieCapture reports as a cancellation.
                finish();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Released so the camera is free while the screen is hidden; surfaceCreated opens it
        // again, and selfiesTaken keeps its count.
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCamera();
        // stopCamera does nothing if the surface already released the camera; closing the detector
        // ends face detection.
        processor.stop();
    }

    private void startCamera() {
        // the front camera, or the first camera when there is none
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        // Scans from the highest index down and stops at the first front camera. With cameras 0
        // (back) and 1 (front), cameraId is 1; with no front camera it stays 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        try {
            // Read again so that info describes cameraId however the loop ended. With no camera at
            // all, this call or open throws, and the catch finishes the screen.
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
            // A stored size pair is looked up only for ids 0 and 1. Otherwise, or when none is
            // stored, the camera's default preview size stays.
            CameraSource.SizePair sizes = cameraId < 2 ? PreferenceUtils.getCameraPreviewSizePair(this, cameraId) : null;
            if (sizes != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(sizes.preview.getWidth(), sizes.preview.getHeight());
                camera.setParameters(parameters);
            }
            // the screen stays in portrait; the front camera's preview is shown mirrored
            rotation = info.orientation;
            // Example: a front sensor at 270 gives display orientation 90, and a back sensor at 90
            // stays 90. rotation keeps the raw sensor value for turning the frames upright.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation);
            camera.setPreviewDisplay(surfaceHolder);
            // Frames arrive in onPreviewFrame on the thread that opened the camera, here the main
            // thread through surfaceCreated.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Could not start the camera: " + e);
            finish();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped while one is in detection, and for good after the second selfie,
        // before finish takes effect.
        if (processing || selfiesTaken == 2) {
            return;
        }
        processing = true;
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            processor.processByteBuffer(ByteBuffer.wrap(data), new FrameMetadata(size.width, size.height, rotation), graphicOverlay);
        } catch (Exception e) {
            Log.e(TAG, "Frame not processed: " + e);
            // The flag is cleared here only when handing off fails; otherwise the detector's
            // completion listener clears it.
            processing = false;
        }
    }

    private void onFaces(Bitmap frame, List<Face> faces) {
        // A frame without a face leaves the count unchanged, so detection simply goes on with
        // later frames.
        if (faces.isEmpty() || selfiesTaken == 2) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        String image = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        // Pre-increment: the first face frame (0 to 1) becomes selfie 1, and the second (1 to 2)
        // becomes selfie 2 and ends the screen. The two can come from consecutive detections.
        if (++selfiesTaken == 1) {
            SelfieCapture.selfieImage1 = image;
        } else {
            SelfieCapture.selfieImage2 = image;
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Runs the face detector on upright frames.
     */
    private class SelfieProcessor implements VisionImageProcessor {
        private final FaceDetector detector = FaceDetection.getClient(
                PreferenceUtils.getFaceDetectorOptionsForLivePreview(CameraXLivePreviewActivity.this));

        @Override
        public void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay) {
            // Rotation 0 is passed because the bitmap is already upright. The complete listener
            // runs on success and on failure alike, so a failed detection also lets the next frame
            // through.
            detector.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(faces -> onFaces(bitmap, faces))
                    .addOnCompleteListener(task -> processing = false);
        }

        /** frame: an NV21 preview frame */
        @Override
        public void processByteBuffer(ByteBuffer frame, FrameMetadata metadata, GraphicOverlay graphicOverlay) {
            processBitmap(upright(nv21ToBitmap(frame.array(), metadata.width, metadata.height), metadata.rotation), graphicOverlay);
        }

        @Override
        public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
            // The proxy is closed once converted, before detection, so the camera pipeline can
            // hand over its next image.
            Bitmap bitmap = upright(image.toBitmap(), image.getImageInfo().getRotationDegrees());
            image.close();
            processBitmap(bitmap, graphicOverlay);
        }

        @Override
        public void stop() {
            detector.close();
        }
    }

    private static Bitmap upright(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // A rotation of 90 or 270 swaps width and height, so a 640x480 frame at 270 becomes
        // 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // NV21 holds width*height luma bytes, then V,U pairs at half resolution, each
                // shared by a 2x2 block; row y/2 and the even column x&~1 locate the pair.
                // Example: with width 4 and height 2, pixel (3,1) reads luma at 7, V at 10 and U
                // at 11. The array must hold width*height*3/2 bytes.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = Math.max(0, Math.min(255, (int) (luma + 1.402f * v)));
                int g = Math.max(0, Math.min(255, (int) (luma - 0.344f * u - 0.714f * v)));
                // BT.601 full-range coefficients, clamped to 0..255. A luma of 128 with both
                // chroma bytes at 128 (0 after centering) gives gray 128.
                int b = Math.max(0, Math.min(255, (int) (luma + 1.772f * u)));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
