package cash.yourphone.revision.sinroot.poc;

import java.io.File;
import java.nio.file.Files;

/**
 * Limpieza de los datos de emparejamiento de usbmuxd y libimobiledevice.
 */
final class Emparejamientos {

    // Antigüedad a partir de la cual se borra una entrada.
    static final long CINCO_DIAS_MS = 5L * 24 * 60 * 60 * 1000;

    // Fichero que nunca se borra.
    static final String CONSERVAR = "SystemConfiguration.plist";

    private Emparejamientos() {}

    /**
     * Borra de forma recursiva las entradas de [carpeta] más viejas que [umbralMs],
     * salvo CONSERVAR. Los enlaces simbólicos se borran como ficheros, sin
     * recorrerlos; los directorios solo se borran si quedan vacíos.
     *
     * @return entradas borradas.
     */
    static int borrarViejos(File carpeta, long ahora, long umbralMs) {
        int borradas = 0;
        try {
            // A null root, a non-directory or a symbolic link yields 0, so the walk never leaves
            // the tree through a link.
            if (carpeta == null || !carpeta.isDirectory()
                    || Files.isSymbolicLink(carpeta.toPath())) return 0;
            File[] entradas = carpeta.listFiles();
            if (entradas == null) return 0;
            for (File hijo : entradas) {
                // CONSERVAR is matched by name at any depth, not only at the top.
                if (CONSERVAR.equals(hijo.getName())) continue;
                if (!Files.isSymbolicLink(hijo.toPath()) && hijo.isDirectory()) {
                    // Children go first so a directory emptied in this pass can be removed too.
                    // Deleting entries usually refreshes its mtime, though, so it tends to wait
                    // for a later run.
                    borradas += borrarViejos(hijo, ahora, umbralMs);
                    String[] dentro = hijo.list();
                    if (dentro != null && dentro.length == 0 && viejo(hijo, ahora, umbralMs)
                            && hijo.delete()) borradas++;
                } else if (viejo(hijo, ahora, umbralMs) && hijo.delete()) {
                    borradas++;
                }
            }
        } catch (Exception ignorado) {
            // Se devuelve lo borrado hasta el fallo.
        }
        return borradas;
    }

    /** ¿Se modificó la entrada (sin seguir enlaces) hace más de [umbralMs]? */
    private static boolean viejo(File entrada, long ahora, long umbralMs) {
        try {
            java.nio.file.attribute.FileTime mtime = Files.readAttributes(
                    entrada.toPath(), java.nio.file.attribute.BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS).lastModifiedTime();
            // The entry must be strictly older than the threshold. Unreadable attributes count as
            // not old, so the entry is kept.
            return ahora - mtime.toMillis() > umbralMs;
        } catch (Exception ignorado) {
            return false;
        }
    }

    /** Al empezar: borra emparejamientos viejos y el registro anterior. */
    static void alEmpezar(File raiz, long ahora) {
        synchronized (CERROJO) {
            borrarViejos(new File(raiz, "usbmuxd"), ahora, CINCO_DIAS_MS);
            borrarViejos(new File(raiz, ".config/libimobiledevice"), ahora, CINCO_DIAS_MS);
            // Results of delete are ignored; a missing log is not an error.
            new File(raiz, "usbmuxd.log").delete();
        }
    }

    /** Al terminar: borra el socket y el registro. */
    static void alTerminar(File raiz) {
        synchronized (CERROJO) {
            new File(raiz, "mux.sock").delete();
            new File(raiz, "usbmuxd.log").delete();
        }
    }

    /** Serializa la limpieza de arranque y de cierre. */
    static final Object CERROJO = new Object();
}
