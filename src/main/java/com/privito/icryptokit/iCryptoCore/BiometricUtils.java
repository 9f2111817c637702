package com.privito.icryptokit.iCryptoCore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Stateless checks against the running platform and the fingerprint service; each can be called on
 * its own and none of them prompts the user.
 */
public class BiometricUtils {

    /**
     * True from API 24 (N) inclusive, not only above it.
     */
    public static boolean isDeviceGreaterThanN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * True from API 29 (Q) inclusive; below that it reports false even when every fingerprint
     * check passes.
     */
    public static boolean isBiometricPromptEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /*
     * Condition I: Check if the android version in device is greater than
     * Marshmallow, since fingerprint authentication is only supported
     * from Android 6.0.
     * Note: If your project's minSdkversion is 23 or higher,
     * then you won't need to perform this check.
     *
     * */
    public static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /*
     * Condition II: Check if the device has fingerprint sensors.
     * Note: If you marked your app with uses-feature android:name="android.hardware.fingerprint"
     * then you won't need to perform this check.
     *
     * */
    public static boolean isHardwareSupported(Context context) {
        // A compat manager is obtained from the given context on each call; nothing is cached.
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    /*
     * Condition III: Fingerprint authentication can be matched with a
     * finger only if the user has setup at least one fingerprint.
     * Check if at least one fingerprint is registered.
     * */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.hasEnrolledFingerprints();
    }

    /*
     * Condition IV: Check if the permission to use the fingerprint sensor is available
     * */
    public static boolean isPermissionGranted(Context context) {
        // Only reports the current grant state; it never requests the permission.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED;
    }

}
