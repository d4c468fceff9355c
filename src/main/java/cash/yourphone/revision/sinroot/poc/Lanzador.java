package cash.yourphone.revision.sinroot.poc;

/**
 * Puente a la biblioteca nativa que lanza, vigila y detiene una tarea.
 */
final class Lanzador {
    static {
        // The library loads once, on first use of the class. If it is missing, the class fails to
        // initialise.
        System.loadLibrary("poc_lanzador");
    }

    private Lanzador() {}

    /** Lanza la tarea en forma nativa. */
    static native int iniciar(int fd, String[] argv, String[] env, String log);

    /** Detiene la tarea lanzada. */
    static native void detener(int pid);

    /** ¿Sigue viva la tarea lanzada? */
    static native boolean vivo(int pid);
}
