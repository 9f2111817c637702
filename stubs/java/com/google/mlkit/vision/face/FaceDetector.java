// Stand-in for ML Kit (com.google.mlkit), which no registry here serves: a face detector that hands the
// work to the platform's own detector (android.media.FaceDetector) and answers at once.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    private static final int MAX_FACES = 5;
    final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * Options are ignored and the task is already complete on return, unlike ML Kit, which applies
     * them and detects in the background.
     */
    public Task<List<Face>> process(InputImage image) {
        Bitmap source = image.getBitmapInternal();
        // the platform detector reads RGB_565 bitmaps of an even width
        Bitmap bitmap = Bitmap.createScaledBitmap(source, source.getWidth() & ~1, source.getHeight(), false)
                .copy(Bitmap.Config.RGB_565, false);
        int count = new android.media.FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES)
                .findFaces(bitmap, new android.media.FaceDetector.Face[MAX_FACES]);
        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            faces.add(new Face());
        }
        return Tasks.forResult(faces);
    }

    public void close() {
    }
}
