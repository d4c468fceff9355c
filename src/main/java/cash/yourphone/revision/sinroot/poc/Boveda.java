package cash.yourphone.revision.sinroot.poc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secretos sellados con AES/GCM. La copia sellada del nombre N se guarda como N_c; el texto
 * sellado es Base64 de IV (12 bytes, lo genera el cifrador) seguido del cifrado con su etiqueta.
 * El nombre va como dato asociado, así una copia solo se abre con el nombre con que se selló.
 */
final class Boveda {

    /** Origen de la llave (Android Keystore en la app). */
    interface Llave {
        SecretKey obtener() throws GeneralSecurityException;
    }

    /** Almacén de textos: lectura suelta y escritura con borrado en un solo paso. */
    interface Almacen {
        String leer(String k);
        void aplicar(Map<String, Object> escribir, Collection<String> borrar);
    }

    private static final String CIFRADO = "AES/GCM/NoPadding";
    private static final int IV = 12;
    private static final int ETIQUETA_BITS = 128;

    private Boveda() {}

    private static String sellado(String nombre) { return nombre + "_c"; }

    /** Sella cada valor; devuelve un mapa modificable de N_c a su texto sellado. */
    static Map<String, Object> sellar(Llave llave, Map<String, String> claros)
            throws GeneralSecurityException {
        final SecretKey k = llave.obtener();
        final Map<String, Object> r = new HashMap<>();
        for (Map.Entry<String, String> e : claros.entrySet())
            r.put(sellado(e.getKey()), cifrar(k, e.getKey(), e.getValue()));
        return r;
    }

    /**
     * Valor en claro de N, o null si no hay copia sellada o no se puede abrir (dañada u hecha con
     * otra llave). Si la llave misma falla, lanza.
     */
    static String leer(Almacen a, Llave llave, String nombre) throws GeneralSecurityException {
        final String s = a.leer(sellado(nombre));
        if (s == null) return null;
        return descifrar(llave.obtener(), nombre, s);
    }

    /** ¿Hay copia sellada de N? No la abre. */
    static boolean hay(Almacen a, String nombre) {
        return a.leer(sellado(nombre)) != null;
    }

    /**
     * Pasa a su copia sellada los valores que aún estén en claro y borra el claro, todo en un
     * solo aplicar. Si ya hay copia sellada, esa manda y el claro solo se borra. Si la llave
     * falla, no cambia nada y se intenta en la próxima.
     */
    static void migrar(Almacen a, Llave llave, String... nombres) {
        final Map<String, Object> escribir = new HashMap<>();
        final List<String> borrar = new ArrayList<>();
        SecretKey k = null;
        try {
            for (String n : nombres) {
                final String claro = a.leer(n);
                if (claro == null) continue;
                if (!hay(a, n)) {
                    if (k == null) k = llave.obtener();
                    escribir.put(sellado(n), cifrar(k, n, claro));
                }
                borrar.add(n);
            }
        } catch (GeneralSecurityException e) {
            return; // llave no disponible: el claro se queda hasta la próxima
        }
        if (!borrar.isEmpty()) a.aplicar(escribir, borrar);
    }

    /** Sella un texto con la llave; el IV lo elige el cifrador y va al frente. */
    static String cifrar(SecretKey llave, String nombre, String claro)
            throws GeneralSecurityException {
        final Cipher c = Cipher.getInstance(CIFRADO);
        c.init(Cipher.ENCRYPT_MODE, llave);
        c.updateAAD(nombre.getBytes(StandardCharsets.UTF_8));
        final byte[] cifrado = c.doFinal(claro.getBytes(StandardCharsets.UTF_8));
        final byte[] iv = c.getIV();
        if (iv == null || iv.length != IV) throw new GeneralSecurityException("IV inesperado");
        final byte[] todo = new byte[IV + cifrado.length];
        System.arraycopy(iv, 0, todo, 0, IV);
        System.arraycopy(cifrado, 0, todo, IV, cifrado.length);
        return Base64.encodeToString(todo, Base64.NO_WRAP);
    }

    /** Abre un texto sellado; null si falta, está dañado o no corresponde a la llave y nombre. */
    static String descifrar(SecretKey llave, String nombre, String sellado)
            throws GeneralSecurityException {
        if (sellado == null) return null;
        final byte[] todo;
        try { todo = Base64.decode(sellado, Base64.NO_WRAP); }
        catch (IllegalArgumentException e) { return null; }
        if (todo.length < IV + ETIQUETA_BITS / 8) return null;
        final Cipher c = Cipher.getInstance(CIFRADO);
        c.init(Cipher.DECRYPT_MODE, llave, new GCMParameterSpec(ETIQUETA_BITS, todo, 0, IV));
        c.updateAAD(nombre.getBytes(StandardCharsets.UTF_8));
        try {
            return new String(c.doFinal(todo, IV, todo.length - IV), StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            return null; // dañado, de otra llave o de otro nombre
        }
    }
}
