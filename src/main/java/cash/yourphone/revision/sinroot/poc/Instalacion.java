package cash.yourphone.revision.sinroot.poc;

/** Decisión pura sobre el resultado de una instalación: qué confirmar, qué guardar y
 * cuándo se vence el plazo. */
final class Instalacion {
    private Instalacion() { }

    /** Resultados del instalador de paquetes (los que mapea {@link #accion}). */
    static final int EXITO = 0, FALLO = 1, BLOQUEADO = 2, ABORTADO = 3, INVALIDO = 4,
            CONFLICTO = 5, ALMACENAMIENTO = 6, INCOMPATIBLE = 7;
    /** Se espera confirmación del usuario. */
    static final int PENDIENTE_ACCION = -1;

    /** Qué hacer con un resultado. */
    static final String CONFIRMAR_AHORA = "confirmar_ahora", GUARDAR = "guardar_para_volver",
            CANCELADA = "cancelada", ERROR = "error", NADA = "nada";

    /** Plazo de la descarga: cinco minutos. */
    static final long PLAZO_DESCARGA_MS = 5 * 60 * 1000L;

    /** Con confirmación pendiente, se confirma ya si la app está al frente; si no, se
     * guarda para cuando vuelva. */
    static String accion(int estado, boolean alFrente) {
        switch (estado) {
            case EXITO: return NADA;
            // These codes match PackageInstaller's values, where -1 is STATUS_PENDING_USER_ACTION.
            case PENDIENTE_ACCION: return alFrente ? CONFIRMAR_AHORA : GUARDAR;
            case ABORTADO: return CANCELADA;
            // FALLO, BLOQUEADO and any unknown code all end as ERROR.
            default: return ERROR;
        }
    }

    /** True si entre {@code inicio} y {@code ahora} ha pasado más que
     * {@link #PLAZO_DESCARGA_MS}. */
    static boolean plazoVencido(long inicio, long ahora) {
        // The comparison is strict: exactly 300000 ms is not yet expired, and a negative gap never
        // expires.
        return ahora - inicio > PLAZO_DESCARGA_MS;
    }

    /**
     * Suelta una referencia SOLO si es la misma que se esperaba: si es otra, se conserva.
     * Devuelve el valor a guardar.
     */
    static <T> T liberarSiEs(T actual, T esperada) {
        // Identity rather than equals: an equal but distinct object is kept, and two nulls give
        // null.
        return actual == esperada ? null : actual;
    }
}
