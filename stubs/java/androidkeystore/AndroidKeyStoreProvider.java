// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with an in-memory KeyStore of that type (one per process, as the device has one)
// and an AES KeyGenerator that takes an android.security.keystore.KeyGenParameterSpec and stores the
// key under its alias. Keys are plain AES keys, so the ciphers of the other providers use them. The
// start of a run and test setup install it (install()); the app's own code never does.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Key> keys = new ConcurrentHashMap<>();
    private static final Map<String, Date> created = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android KeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Adds the provider to the JVM's list, once. The list outlives a Robolectric sandbox, so a copy
     * of this class from another sandbox is replaced.
     */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (current != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static void store(String alias, Key key) {
        keys.put(alias, key);
        created.put(alias, new Date());
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("The Android KeyStore loads from no stream");
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
            created.remove(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            store(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Only Key objects can be stored");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Certificate entries are refused here, while the device's AndroidKeyStore accepts
            // trusted certificate entries.
            throw new KeyStoreException("This stand-in keeps no certificates");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return created.get(alias);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android KeyStore cannot be written to a stream");
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Only KeyGenParameterSpec is supported");
            }
            int size = ((KeyGenParameterSpec) params).getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
            // The spec's purposes, block modes and paddings are kept but never enforced, while the
            // device's store refuses cipher uses outside them.
            this.spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            byte[] material = new byte[(spec.getKeySize() == -1 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(material);
            // getEncoded on this SecretKeySpec returns the raw bytes, whereas secret keys from the
            // device's store return null because their material never leaves it.
            SecretKey key = new SecretKeySpec(material, "AES");
            store(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
