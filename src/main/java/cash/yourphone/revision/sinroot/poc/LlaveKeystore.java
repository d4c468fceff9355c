/*
 * Returns the vault's AES key from Android Keystore, creating it under a fixed alias on the first
 * request and returning the stored key after that. A static lock makes callers in this process
 * take turns, so two threads cannot both find the alias missing and each generate a key. Errors
 * from lookup or generation surface as GeneralSecurityException.
 */
package cash.yourphone.revision.sinroot.poc;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Clave de la bóveda en Android Keystore: AES-256-GCM, sin autenticación de usuario y con
 * IV aleatorio obligatorio. Se genera la primera vez que se pide.
 */
final class LlaveKeystore implements Boveda.Llave {

    /**
     * A different alias makes obtener create a new key, so data sealed under the old key cannot be
     * opened through this class.
     */
    static final String ALIAS = "ypic_cuenta_v1";

    private static final Object CERROJO = new Object();

    @Override
    public SecretKey obtener() throws GeneralSecurityException {
        synchronized (CERROJO) {
            try {
                final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // The Keystore must be loaded before it is queried; this provider takes no stream
                // or password.
                ks.load(null);
                if (!ks.containsAlias(ALIAS)) {
                    final KeyGenerator kg = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true) // IV lo genera el Keystore
                            .build()); // sin autenticación de usuario
                    kg.generateKey();
                }
                final Key k = ks.getKey(ALIAS, null);
                // A missing entry becomes an exception, so callers never receive null.
                if (k == null) {
                    throw new GeneralSecurityException("llave no disponible");
                }
                return (SecretKey) k;
            } catch (final GeneralSecurityException e) {
                throw e;
            } catch (final Exception e) {
                throw new GeneralSecurityException(e);
            }
        }
    }
}
