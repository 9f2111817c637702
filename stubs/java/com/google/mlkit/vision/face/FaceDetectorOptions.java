// Stand-in for ML Kit (com.google.mlkit), which no registry here serves: the face detector's settings.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    final int landmarkMode, contourMode, classificationMode, performanceMode;
    final float minFaceSize;
    final boolean tracking;

    private FaceDetectorOptions(Builder b) {
        landmarkMode = b.landmarkMode;
        contourMode = b.contourMode;
        classificationMode = b.classificationMode;
        performanceMode = b.performanceMode;
        minFaceSize = b.minFaceSize;
        tracking = b.tracking;
    }

    public static class Builder {
        private int landmarkMode = 1, contourMode = 1, classificationMode = 1, performanceMode = 1;
        private float minFaceSize = 0.1f;
        private boolean tracking;

        public Builder setLandmarkMode(int mode) { landmarkMode = mode; return this; }
        public Builder setContourMode(int mode) { contourMode = mode; return this; }
        public Builder setClassificationMode(int mode) { classificationMode = mode; return this; }
        public Builder setPerformanceMode(int mode) { performanceMode = mode; return this; }
        public Builder setMinFaceSize(float size) { minFaceSize = size; return this; }
        public Builder enableTracking() { tracking = true; return this; }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
