/*
 * Holds two caller-set flags, whether rooted devices are allowed and whether a changed biometric
 * enrollment may be recovered from. iCryptoBiometricManager reads the second one when a keystore
 * key is invalidated.
 */
package com.privito.icryptokit.iCryptoCore;

public class iCryptoPolicy {
    private boolean isRootedDevAllowed;
    /**
     * When true, an invalidated key is regenerated instead of reporting onBiometricChanged.
     */
    private boolean isBiometricChangeAllowed;


    public iCryptoPolicy(boolean isRootedDevAllowed, boolean isBiometricChangeAllowed) {
        this.isRootedDevAllowed = isRootedDevAllowed;
        this.isBiometricChangeAllowed = isBiometricChangeAllowed;
    }


    public boolean isRootedDevAllowed() {
        return isRootedDevAllowed;
    }

    public void setRootedDevAllowed(boolean rootedDevAllowed) {
        isRootedDevAllowed = rootedDevAllowed;
    }

    public boolean isBiometricChangeAllowed() {
        return isBiometricChangeAllowed;
    }

    public void setBiometricChangeAllowed(boolean biometricChangeAllowed) {
        isBiometricChangeAllowed = biometricChangeAllowed;
    }
}
