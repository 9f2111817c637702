// Stand-in for ML Kit (com.google.mlkit), which no registry here serves: makes face detectors.
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
