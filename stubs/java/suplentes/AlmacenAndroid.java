/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: an in-memory key
 * store and an AES key generator that takes the KeyGenParameterSpec the app gives (alias and key
 * size). The keys live as long as this JVM. Installed by the tests and the start, never by the app.
 */
package suplentes;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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

public final class AlmacenAndroid extends Provider {

    static final Map<String, SecretKey> LLAVES = new ConcurrentHashMap<>();

    public AlmacenAndroid() {
        super("AndroidKeyStore", "1.0", "Stand-in for Android Keystore");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    /** Installs the provider once; later calls do nothing. */
    public static void instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AlmacenAndroid());
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] clave) { return LLAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key k, char[] c, Certificate[] ch) {
            LLAVES.put(alias, (SecretKey) k);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] ch) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { LLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(LLAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return LLAVES.containsKey(alias); }
        @Override public int engineSize() { return LLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return LLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Store and load here ignore their streams. Android's keystore throws on store and throws
         * on load when the stream is not null.
         */
        @Override public void engineStore(OutputStream s, char[] c) {}
        @Override public void engineLoad(InputStream s, char[] c) {}
    }

    public static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom azar = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            spec = (KeyGenParameterSpec) p;
            if (r != null) azar = r;
        }
        @Override protected void engineInit(int bits, SecureRandom r) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            azar.nextBytes(b);
            // The key is a plain SecretKeySpec whose getEncoded gives its bytes, and the spec's
            // purposes, modes and paddings are not enforced. An Android keystore key gives null
            // from getEncoded and is held to those limits.
            SecretKey k = new SecretKeySpec(b, "AES");
            LLAVES.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }
}
