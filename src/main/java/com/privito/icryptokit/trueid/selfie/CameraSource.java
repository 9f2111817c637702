/*
 * Only a holder type for paired camera sizes; CameraXLivePreviewActivity applies just the preview
 * half.
 */
package com.privito.icryptokit.trueid.selfie;

import com.google.android.gms.common.images.Size;

/**
 * Camera settings kept in preferences (see PreferenceUtils).
 */
public class CameraSource {

    /**
     * A preview size and the picture size that goes with it.
     */
    public static class SizePair {
        public final Size preview;
        /**
         * Neither size is checked for null here.
         */
        public final Size picture;

        public SizePair(Size preview, Size picture) {
            this.preview = preview;
            this.picture = picture;
        }
    }
}
