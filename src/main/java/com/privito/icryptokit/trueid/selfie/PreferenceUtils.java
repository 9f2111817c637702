/*
 * Reads and writes camera and face-detection settings stored as text in the app's default
 * SharedPreferences, resolving every key from a string resource id. Size values are parsed into
 * Size objects, and null is returned instead of an exception. Detector modes and the minimum face
 * size are parsed into numbers and passed to an ML Kit FaceDetectorOptions builder. Each call
 * reads the preferences again, so nothing is cached here.
 */
package com.privito.icryptokit.trueid.selfie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.images.Size;
import com.google.common.base.Preconditions;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.privito.icryptokit.R;

/** Utility class to retrieve shared preferences. */
public class PreferenceUtils {
    private PreferenceUtils() {
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so the
     * getters here see the value immediately.
     */
    static void saveString(Context context, int prefKeyId, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(prefKeyId), value).apply();
    }

    public static CameraSource.SizePair getCameraPreviewSizePair(Context context, int cameraId) {
        String previewSizePrefKey;
        String pictureSizePrefKey;
        // Guava throws IllegalArgumentException for any id other than 0 or 1; 0 selects the rear
        // keys and 1 the front keys.
        Preconditions.checkArgument(cameraId == 0 || cameraId == 1);
        if (cameraId == 0) {
            previewSizePrefKey = context.getString(R.string.pref_key_rear_camera_preview_size);
            pictureSizePrefKey = context.getString(R.string.pref_key_rear_camera_picture_size);
        } else {
            previewSizePrefKey = context.getString(R.string.pref_key_front_camera_preview_size);
            pictureSizePrefKey = context.getString(R.string.pref_key_front_camera_picture_size);
        }
        // Both sizes must parse, or the whole pair is null rather than half-filled, so callers
        // must handle null.
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return new CameraSource.SizePair(Size.parseSize(defaultSharedPreferences.getString(previewSizePrefKey, null)), Size.parseSize(defaultSharedPreferences.getString(pictureSizePrefKey, null)));
        } catch (Exception unused) {
            return null;
        }
    }

    public static android.util.Size getCameraXTargetAnalysisSize(Context context) {
        String string = context.getString(R.string.pref_key_camerax_target_analysis_size);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or malformed value yields null instead of an exception.
        try {
            return android.util.Size.parseSize(defaultSharedPreferences.getString(string, null));
        } catch (Exception unused) {
            return null;
        }
    }

    public static FaceDetectorOptions getFaceDetectorOptionsForLivePreview(Context context) {
        // An unset key falls back to the default's decimal text, which parses back to that
        // default; for example, the contour mode becomes 2.
        int landmarkMode = getModeTypePreferenceValue(context, R.string.pref_key_live_preview_face_detection_landmark_mode, 1);
        int contourMode = getModeTypePreferenceValue(context, R.string.pref_key_live_preview_face_detection_contour_mode, 2);
        int classificationMode = getModeTypePreferenceValue(context, R.string.pref_key_live_preview_face_detection_classification_mode, 1);
        int performanceMode = getModeTypePreferenceValue(context, R.string.pref_key_live_preview_face_detection_performance_mode, 1);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enableFaceTracking = defaultSharedPreferences.getBoolean(context.getString(R.string.pref_key_live_preview_face_detection_face_tracking), false);
        // The default "0.1" parses to 0.1f; a non-numeric stored value is not caught here.
        float parseFloat = Float.parseFloat(defaultSharedPreferences.getString(context.getString(R.string.pref_key_live_preview_face_detection_min_face_size), "0.1"));
        FaceDetectorOptions.Builder builder = new FaceDetectorOptions.Builder().setLandmarkMode(landmarkMode).setContourMode(contourMode).setClassificationMode(classificationMode).setPerformanceMode(performanceMode).setMinFaceSize(parseFloat);
        if (enableFaceTracking) {
            builder.enableTracking();
        }
        return builder.build();
    }

    /**
     * Reads the string under prefKeyId, or the default's text when unset, and returns it as an
     * int.
     */
    private static int getModeTypePreferenceValue(Context context, int prefKeyId, int defaultValue) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(prefKeyId), String.valueOf(defaultValue)));
    }

    public static boolean isCameraLiveViewportEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_camera_live_viewport), false);
    }
}
