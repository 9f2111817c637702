// Stand-in for ML Kit (com.google.mlkit), which no registry here serves: an image to run a detector on.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class InputImage {
    final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** rotationDegrees: the clockwise turn that makes the bitmap upright */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Any angle is accepted and the bitmap is turned here at once, unlike ML Kit, which takes
        // only 0, 90, 180 or 270.
        if (rotationDegrees == 0) {
            return new InputImage(bitmap);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
