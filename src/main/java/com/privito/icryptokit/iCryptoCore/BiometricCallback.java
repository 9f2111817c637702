/*
 * Package-private listener that gets each outcome of a biometric or device-PIN check as its own
 * method instead of a status value. Only the internal-error, help and error calls carry details,
 * and the last two pass a code and a message.
 */
package com.privito.icryptokit.iCryptoCore;

/**
 * Outcome of a biometric prompt or of the device-PIN screen, as iCryptoBiometricManager reports it.
 */
interface BiometricCallback {
    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    void onBiometricAuthenticationInternalError(String error);

    void onAuthenticationFailed();

    void onAuthenticationCancelled();

    void onBiometricChanged();

    void onAuthenticationSuccessful();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationError(int errMsgId, CharSequence errString);

    void onStoreException();
}
