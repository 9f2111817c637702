/*
 * Authenticates the user through AndroidX BiometricPrompt or the system lock-screen credential
 * screen, and can tie a biometric check to an AES/CBC key kept in the Android Keystore. A caller
 * builds an instance with BiometricBuilder, then calls authenticateUserLocally or authenticate
 * with a callback. The path depends on getAuthentitcationTypeAvailable: NONE reports
 * unavailability, SYSTEM_PIN starts the confirm-credential activity, and BIOMETRICS shows the
 * prompt. The stored callback is shared by the prompt callbacks and onActivityResult, so the host
 * activity must forward its results there. Encrypt mode creates a fresh key and saves the cipher's
 * IV in SharedPreferences, which decrypt mode reads back.
 */
package com.privito.icryptokit.iCryptoCore;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class iCryptoBiometricManager {

    FragmentActivity context;
    String title, subtitle, description, negativeButtonText, altButtonText;
    /**
     * Replaced on every authenticate call and read by the prompt callbacks and onActivityResult,
     * so only the most recent caller is notified; it is null until the first call.
     */
    BiometricCallback biometricCallback;
    String KEY_NAME_STATIC = "iCryptoAuth";
    /**
     * Set by authenticate to KEY_NAME_STATIC plus the key identifier, for example identifier "u1"
     * gives "iCryptoAuthu1". setup, deleteKey and getSecretKey all read it, so it must be set
     * before they run.
     */
    String KEY_NAME = "";
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    final static String TAG = "iCryptoBiometricManager";
    /**
     * Both codes go to startActivityForResult; onActivityResult in this class does not examine the
     * request code, so both lead to the same callbacks.
     */
    final static int REQUEST_CODE_PIN_VERIFICATION_RESPONSE_WITH_FIDO = 3321;
    final static int REQUEST_CODE_PIN_VERIFICATION_RESPONSE_LOCAL = 3322;

    /**
     * Builder class for creating {@link iCryptoBiometricManager}
     */
    public static class BiometricBuilder {
        /**
         * Any field the caller leaves unset stays null and is copied to the manager as it is.
         */
        private String description;
        private String subtitle;
        private String title;
        private String negativeButtonText;
        private String altButtonText;
        private FragmentActivity context;

        /**
         * @param context User must pass a valid activity context
         */
        public BiometricBuilder(FragmentActivity context) {
            this.context = context;
        }

        /**
         * @param title sets dialog title
         * @return {@code BiometricBuilder}
         */
        public BiometricBuilder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        /**
         * @param subtitle sets subtitle
         * @return {@code BiometricBuilder}
         */
        public BiometricBuilder setSubtitle(@NonNull String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        /**
         * @param description sets description
         * @return {@code BiometricBuilder}
         */
        public BiometricBuilder setDescription(@NonNull String description) {
            this.description = description;
            return this;
        }

        /**
         * @param negativeButtonText sets Text for Negative button e.g. Cancel etc
         * @return {@code BiometricBuilder}
         */
        public BiometricBuilder setNegativeButtonText(@NonNull String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        /**
         * @param altButtonText sets Text for Alternative button
         * @return {@code BiometricBuilder}
         */
        public BiometricBuilder setAltButtonText(@NonNull String altButtonText) {
            this.altButtonText = altButtonText;
            return this;
        }

        /**
         *
         * @return {@code iCryptoBiometricManager} with given specifications
         */
        public iCryptoBiometricManager build() {
            // The constructor copies the builder's values, so later setter calls on the same
            // builder do not change a manager already built.
            return new iCryptoBiometricManager(this);
        }
    }

    protected iCryptoBiometricManager(@NonNull BiometricBuilder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.description = builder.description;
        this.negativeButtonText = builder.negativeButtonText;
        this.altButtonText = builder.altButtonText;
        Utils.log("Recreating the biometric prompt", TAG);
        // The main executor makes every prompt callback run on the UI thread.
        executor = ContextCompat.getMainExecutor(context.getApplicationContext());

        // The prompt and promptInfo are created only when biometrics is available at construction
        // time; otherwise both stay null, and the biometric branches below rely on the same check
        // returning BIOMETRICS.
        if(getAuthentitcationTypeAvailable(context) == AUTH_TYPE.BIOMETRICS) {
            biometricPrompt = new BiometricPrompt(context,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Utils.log("iCryptoBioManager: onAuthenticationError " + errorCode + "," + errString, TAG);
                    // User cancellation and the negative button both map to
                    // onAuthenticationCancelled, and a missing device credential maps to
                    // onBiometricAuthenticationNotAvailable. Every other code, such as a lockout,
                    // is passed through with its message.
                    switch (errorCode) {
                        case BiometricPrompt.ERROR_USER_CANCELED:
                            biometricCallback.onAuthenticationCancelled();
                            break;
                        case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                            biometricCallback.onAuthenticationCancelled();
                            break;
                        case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                            biometricCallback.onBiometricAuthenticationNotAvailable();
                            break;
                        default:
                            biometricCallback.onAuthenticationError(errorCode,errString);
                            break;
                    }
                }

                @Override
                public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    biometricCallback.onAuthenticationSuccessful();
                }

                // This fires for a single unrecognised attempt while the prompt stays open for a
                // retry, so it is only logged and not forwarded.
                @Override
                public void onAuthenticationFailed() {
                    Utils.log("iCryptoBioManager: onAuthenticationFailed ", TAG);
                    super.onAuthenticationFailed();
                }
            });
            // Used by authenticate for the crypto path. Because device credentials are not allowed
            // here, the library requires a non-empty negative button text, and build throws if
            // negativeButtonText is null or empty.
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setConfirmationRequired(false)
                    .setNegativeButtonText(negativeButtonText)
                    .build();
        }
    }

    /**
     * Acts only in ENCRYPT_MODE: it deletes any key under KEY_NAME and generates a new one.
     * Decrypt mode keeps the existing key, so the IV saved with it still matches.
     */
    private void setup(int mode) {
        Utils.log("Setup with key name as " + KEY_NAME, TAG);
        if (mode == Cipher.ENCRYPT_MODE) {
            deleteKey();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // With user authentication required and no validity duration, every cipher
                // operation with this key must be unlocked by a successful BiometricPrompt that
                // carries the CryptoObject.
                generateSecretKey(new KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
            } else {
                generateSecretKey(new KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
            }
        }
    }

    enum AUTH_TYPE {
        BIOMETRICS, SYSTEM_PIN, NONE
    }


    /**
     * Gives the same result as getAuthentitcationTypeAvailable reduced to a boolean: true for
     * BIOMETRICS or SYSTEM_PIN. Status codes not listed in the switch leave NONE and fall through
     * to the keyguard check.
     */
    static boolean canAuthenticate(@NonNull FragmentActivity context) {

        Log.d(TAG,"In can Authenticate");
        AUTH_TYPE authType = AUTH_TYPE.NONE;
        BiometricManager biometricManager = BiometricManager.from(context);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d(TAG, "App can authenticate using biometrics.");
                authType = AUTH_TYPE.BIOMETRICS;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.d(TAG, "No biometric features available on this device.");
                authType = AUTH_TYPE.NONE;
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.d(TAG, "Biometric features are currently unavailable.");
                authType = AUTH_TYPE.NONE;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.d(TAG,"The user hasn't associated " +
                        "any biometric credentials with their account.");
                authType = AUTH_TYPE.NONE;
                break;

        }
        Log.d(TAG, "Checking if the key guard is enabled");
        if(authType != AUTH_TYPE.BIOMETRICS) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A lock-screen credential counts only when both keyguard checks report a secure
            // device.
            if (keyguardManager.isKeyguardSecure() && keyguardManager.isDeviceSecure()) {
                authType = AUTH_TYPE.SYSTEM_PIN;
            } else {
                authType = AUTH_TYPE.NONE;
            }
        }
        if ((authType == AUTH_TYPE.BIOMETRICS) || (authType == AUTH_TYPE.SYSTEM_PIN)) {
            return true;
        }
        return false;
    }

    /**
     * Prefers biometrics and otherwise falls back to the lock screen. For example, fingerprint
     * hardware with no enrolled finger on a device with a PIN returns SYSTEM_PIN, and the same
     * device with no PIN returns NONE.
     */
    static AUTH_TYPE getAuthentitcationTypeAvailable(@NonNull FragmentActivity context) {
        AUTH_TYPE authType = AUTH_TYPE.NONE;
        BiometricManager biometricManager = BiometricManager.from(context);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                authType = AUTH_TYPE.BIOMETRICS;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                authType = AUTH_TYPE.NONE;
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                authType = AUTH_TYPE.NONE;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("MY_APP_TAG","The user hasn't associated " +
                        "any biometric credentials with their account.");
                authType = AUTH_TYPE.NONE;
                break;

        }
        if(authType != AUTH_TYPE.BIOMETRICS) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if(keyguardManager.isKeyguardSecure() && keyguardManager.isDeviceSecure()) {
                authType = AUTH_TYPE.SYSTEM_PIN;
            }
            else {
                authType = AUTH_TYPE.NONE;
            }
        }
        return authType;
    }


    /**
     * apply writes to disk in the background, but the in-memory value is visible at once to
     * getStringPreference. authenticate passes the key identifier as prefsName, so each identifier
     * gets its own preferences file.
     */
    public static void setStringPreference(Context context, String prefsName, String key,String value) {
        SharedPreferences settings;
        settings = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringPreference(Context context, String prefsName, String key) {
        SharedPreferences settings;
        settings = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        // Returns null when the key was never stored.
        return settings.getString(key, null);
    }

    /**
     * Checks the user without touching any key. The result reaches the callback through the prompt
     * callback built in the constructor, or through onActivityResult for the PIN path.
     */
    void authenticateUserLocally(@NonNull BiometricCallback callback) {
        this.biometricCallback = callback;
        AUTH_TYPE type = getAuthentitcationTypeAvailable(context);
        Log.d("MY_APP_TAG", "Authenticate Locally - Checking the auth type first");
        if (type == AUTH_TYPE.NONE) {
            Log.d("MY_APP_TAG", "No protection enabled so returning an error");
            callback.onAuthenticationNotAvailable();
            return;
        }
        else if (type == AUTH_TYPE.SYSTEM_PIN) {
            Log.d("MY_APP_TAG", "Only system pin is set so authenticating using the lock pin");
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Null title and description make the system show its default text. The outcome
            // reaches the host activity's onActivityResult, which must forward it to this class.
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            context.startActivityForResult(intent, REQUEST_CODE_PIN_VERIFICATION_RESPONSE_LOCAL);
        }
        else if (type == AUTH_TYPE.BIOMETRICS) {
            // A local PromptInfo that allows the device credential as a fallback, so it has no
            // negative button, unlike the promptInfo field.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setConfirmationRequired(false)
                    .setDeviceCredentialAllowed(true)
                    .build();
            Log.d("MY_APP_TAG", "Biometrics is available and enabled ");
            biometricPrompt.authenticate(promptInfo);

        }
    }

    /**
     * Any mode other than Cipher.ENCRYPT_MODE is treated as decrypt. keyIdentifier names both the
     * keystore key and the preferences file holding its IV. The SYSTEM_PIN path confirms the
     * credential only and creates no key.
     */
    void authenticate(int mode, @NonNull BiometricCallback callback, String keyIdentifier) {
        this.biometricCallback = callback;
        AUTH_TYPE type = getAuthentitcationTypeAvailable(context);
        Log.d("MY_APP_TAG", "Authenticate - Checking the auth type first");
        if (type == AUTH_TYPE.NONE) {
            Log.d("MY_APP_TAG", "No protection enabled so returning an error");
            callback.onAuthenticationNotAvailable();
            return;
        }
        else if (type == AUTH_TYPE.SYSTEM_PIN) {
            Log.d("MY_APP_TAG", "Only system pin is set so authenticating using the lock pin");
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            context.startActivityForResult(intent, REQUEST_CODE_PIN_VERIFICATION_RESPONSE_WITH_FIDO);
        }
        else if (type == AUTH_TYPE.BIOMETRICS) {
            Log.d("MY_APP_TAG", "Biometrics is available and enabled ");
            Utils.log("In authenticate with mode as " + mode  + "," + keyIdentifier, TAG);

            // Must come before setup, which deletes and generates the key under this name.
            KEY_NAME = KEY_NAME_STATIC + keyIdentifier;

            setup(mode);
            try {
                Log.d(TAG, "Getting cipher");
                this.biometricCallback = callback;
                Cipher mcipher = getCipher();
                Log.d(TAG, "Cipher got is " + mcipher);
                SecretKey secretKey = getSecretKey();
                Log.d(TAG, "Got the secret key as " + secretKey);

                // Either value is null when the keystore or cipher lookup failed, including when
                // key generation failed and the alias was never created; this is reported as
                // onStoreException.
                if (mcipher != null && secretKey != null) {
                    if (mode == Cipher.ENCRYPT_MODE) {
                        Log.d(TAG, "In mode encrypt");
                        // No IV is passed, so the keystore provider picks a random one, which
                        // getIV then returns for saving under "aes_iv".
                        mcipher.init(mode, secretKey);
                        Log.d(TAG, "In mode encrypt - cipher init done. Context is " + context);
                        byte[] iv = mcipher.getIV();
                        Log.d(TAG, "In mode encrypt mcipher is " + iv);
                        setStringPreference(context, keyIdentifier,
                                "aes_iv",  new String(Base64.encode(iv, Base64.NO_WRAP)));
                        Log.d(TAG, "In mode encrypt set string pref done ");

                    }
                    else {
                        Log.d(TAG, "In mode decrypt " + context);
                        // Reads back the IV saved by an earlier encrypt call with the same
                        // identifier. If none was saved, decoding fails and the general catch
                        // reports onStoreException.
                        byte [] fixedIv = Base64.decode(getStringPreference(context,
                                keyIdentifier,
                                "aes_iv"), Base64.NO_WRAP);
                        Log.d(TAG, "In mode decrypt mcipher is " + fixedIv);

                        IvParameterSpec ivSpec = new IvParameterSpec(fixedIv);
                        Log.d(TAG, "In mode decrypt ivspec is " + ivSpec);
                        // Initialising with a key that requires authentication throws
                        // KeyPermanentlyInvalidatedException when biometric enrollment has changed
                        // since the key was made, which the first catch handles.
                        mcipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
                        Log.d(TAG, "In mode decrypt - cipher init done. Context is " + context);
                    }


                    // The cipher is wrapped in a CryptoObject so that a successful prompt unlocks
                    // the key for this cipher.
                    biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(mcipher));
                } else {
                    callback.onStoreException();
                }
            }
            catch (KeyPermanentlyInvalidatedException ex) {
                // When the policy exists and allows biometric changes, it records the change in
                // preferences and retries in ENCRYPT_MODE even if the original call was a decrypt.
                // That replaces the key and the saved IV, so data encrypted under the old key
                // cannot be decrypted with the new one.
                if((iCryptoCore.iCryptoPolicy != null) && (iCryptoCore.iCryptoPolicy.isBiometricChangeAllowed())) {
                    try {
                        iCryptoCore.setBooleanPreference(context, "customFidoAuthenticator",
                                "biometricChangeDetected", true);
                        authenticate(Cipher.ENCRYPT_MODE, callback, keyIdentifier);
                    }
                    catch (Exception e) {
                        Utils.log("Exception thrown is " + e, TAG);
                        callback.onStoreException();

                    }
                }
                else
                {
                    // With no policy or a policy that forbids it, the caller is told through
                    // onBiometricChanged and no key is replaced.
                    Utils.log("Exception thrown is " + ex, TAG);
                    callback.onBiometricChanged();
                }
            }
            catch (Exception e) {
                Utils.log("Exception thrown is " + e, TAG);
                callback.onStoreException();

            }


        }
    }

    /**
     * Creates an AES key inside the AndroidKeyStore provider from the given spec. The listed
     * exceptions are caught without a callback, so a failure shows up later as a null key from
     * getSecretKey.
     */
    private void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) {
        try {
            Log.d(TAG, "In generate secret key");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            Log.d(TAG, "In generate secret key 111");
            keyGenerator.init(keyGenParameterSpec);
            Log.d(TAG, "In generate secret key 222");
            keyGenerator.generateKey();
            Log.d(TAG, "In generate secret key 333");
        } catch (
                NoSuchProviderException
                        | NoSuchAlgorithmException
                        | InvalidAlgorithmParameterException e) {
        }
    }

    private  void deleteKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            // The AndroidKeyStore must be loaded with a null parameter before entries can be read
            // or deleted.
            keyStore.load(null);
            keyStore.deleteEntry(KEY_NAME);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException
                | IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the alias does not exist or one of the listed exceptions occurs. The
     * password is null because keystore entries have none.
     */
    private SecretKey getSecretKey() {

        Log.d(TAG, "Getting secret key for key name " + KEY_NAME);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            Log.d(TAG, "Got the keystore as " + keyStore);
            keyStore.load(null);

            Log.d(TAG, "Loaded the keystore ");
            return ((SecretKey)keyStore.getKey(KEY_NAME, null));
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException
                | UnrecoverableKeyException | IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Exception in getting the secret key");
        return null;
    }

    /**
     * The transformation must match the block mode and padding in the key spec built by setup, or
     * init rejects the key. Returns null when the provider lacks it.
     */
    private Cipher getCipher() {
        try {
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Exception in getcipher " + e);

            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            Log.d(TAG, "Exception in getcipher1 " + e);

            e.printStackTrace();
        }
        return null;
    }

    /**
     * The host activity must call this from its own onActivityResult for the SYSTEM_PIN paths to
     * finish. RESULT_OK maps to success, RESULT_CANCELED to cancelled, and any other code to
     * failed; with no stored callback the result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "On activity result");
        if(biometricCallback == null)
            return;
        if (resultCode == Activity.RESULT_OK) {
            //Password confirmed - Call success
            biometricCallback.onAuthenticationSuccessful();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            //User dismiss the password prompt - Call cancelled
            biometricCallback.onAuthenticationCancelled();
        } else {
            biometricCallback.onAuthenticationFailed();
        }
    }
}
