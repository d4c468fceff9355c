package cash.yourphone.revision.sinroot.poc;

import java.util.HashSet;
import java.util.Set;

/**
 * Lógica pura del lector de IMEI por pestañas (iPhone / Samsung): sin Activity ni vistas.
 */
final class PestanasImei {

    /**
     * Possible results of alCambiarImei.
     */
    static final int CAMBIO_NADA = 0;
    static final int CAMBIO_REINICIAR = 1;
    static final int CAMBIO_RESTAURAR = 2;

    private PestanasImei() {}

    static final int IPHONE = 0;
    static final int SAMSUNG = 1;

    /** La pestaña que corresponde a la marca recibida como extra. */
    static int deExtra(String marca) {
        return "samsung".equals(marca) ? SAMSUNG : IPHONE;
    }

    /** La marca que se manda como extra para abrir una pestaña. */
    static String aExtra(int pestana) {
        return pestana == SAMSUNG ? "samsung" : "iphone";
    }

    /** Hacia la otra pestaña solo viaja un IMEI válido; null = no viaja. */
    static String llevar(String imeiLimpio) {
        // Null, empty or malformed values never cross to the other tab.
        if (imeiLimpio == null || imeiLimpio.isEmpty() || LecturaImei.malEscrito(imeiLimpio)) {
            return null;
        }
        return imeiLimpio;
    }

    /**
     * Valor que queda en la pestaña destino: el IMEI copiado si es válido, si no el valor ya
     * resuelto; sin IMEI copiado, vacío.
     */
    static String destino(String imeiCopiado, String valorResuelto) {
        if (valorResuelto == null) valorResuelto = "";
        // An empty copy wins over the resolved value. The result is "" even when valorResuelto is
        // set.
        if (imeiCopiado == null || imeiCopiado.isEmpty()) return "";
        String imei = llevar(imeiCopiado);
        // A copy that fails llevar falls back to the resolved value.
        return imei == null ? valorResuelto : imei;
    }

    /** Como {@link #destino(String, String)}, pero un valor propio pasa tal cual. */
    static String destino(String valorCopiado, String textoResuelto, boolean esPropio) {
        if (esPropio) return valorCopiado == null ? "" : valorCopiado;
        return destino(valorCopiado, textoResuelto);
    }

    /**
     * Si el campo ya no dice lo mismo que la ficha. Un campo de 14 cifras que sea el comienzo de
     * la ficha (IMEI sin dígito de control) se da por igual.
     */
    static boolean difiereDe(String campo, String fichaOriginal) {
        if (fichaOriginal == null) fichaOriginal = "";
        if (fichaOriginal.isEmpty()) return false; // sin ficha no hay nada que comparar
        // Spaces, hyphens and dots are dropped, and equality ignores case. Example:
        // "35-209900-176148" becomes 14 chars, a prefix of ficha "352099001761481", so it does not
        // differ.
        String actual = campo == null ? "" : campo.replaceAll("[ \\-.]", "");
        if (actual.equalsIgnoreCase(fichaOriginal)) return false;
        // Any other length, or 14 chars that are not a prefix of the ficha, counts as changed.
        return actual.length() != 14 || !fichaOriginal.startsWith(actual);
    }

    /** Vigente = hay ficha y el campo sigue diciendo su IMEI. */
    static boolean vigente(String campo, String fichaOriginal) {
        return fichaOriginal != null && !fichaOriginal.isEmpty() && !difiereDe(campo, fichaOriginal);
    }

    /**
     * Al cambiar el campo Samsung: sin trabajo en curso se reinicia ya; con trabajo en curso se
     * decide de nuevo cuando termine.
     */
    static void alCambiarCampoSamsung(Mando mando) {
        int cambio = alCambiarImei(mando.hayFicha(), mando.difiere(), mando.ocupado());
        if (cambio == CAMBIO_REINICIAR) {
            mando.reiniciar();
            return;
        }
        if (cambio != CAMBIO_RESTAURAR) {
            return;
        }
        // While busy, the decision waits until the work ends and is made again with fresh values.
        // Still busy then means restore, free and still different means restart, and unchanged
        // means nothing.
        mando.despues(() -> {
            int cambioDespues = alCambiarImei(mando.hayFicha(), mando.difiere(), mando.ocupado());
            if (cambioDespues == CAMBIO_RESTAURAR) {
                mando.restaurar();
                return;
            }
            if (cambioDespues == CAMBIO_REINICIAR) {
                mando.reiniciar();
            }
        });
    }

    static String etiquetaEspera(String id) {
        return "espera:" + id;
    }

    static boolean seleccionaAlPintarEspera(Object etiqueta, String id) {
        return !esperaDe(etiqueta, id);
    }

    static boolean esperaDe(Object etiqueta, String id) {
        return etiqueta != null && etiquetaEspera(id).equals(etiqueta);
    }

    static int alCambiarImei(boolean hayFicha, boolean difiere, boolean ocupado) {
        if (hayFicha && difiere) {
            if (ocupado) {
                return CAMBIO_RESTAURAR;
            }
            return CAMBIO_REINICIAR;
        }
        return CAMBIO_NADA;
    }

    /**
     * Charging is allowed only from the tab that started the charge.
     */
    static boolean puedeCobrar(int pestanaActual, int pestanaCobro) {
        return pestanaCobro == pestanaActual;
    }

    interface Mando {
        void despues(Runnable accion);

        boolean difiere();

        boolean hayFicha();

        boolean ocupado();

        void reiniciar();

        void restaurar();
    }

    /** Ids con trabajo en curso. */
    static final class EnCurso {
        private final Set<String> ids = new HashSet<>();

        /**
         * False for null, empty or an id already running, so one id cannot start twice. All
         * methods share the instance lock.
         */
        synchronized boolean iniciar(String id) {
            return id != null && !id.isEmpty() && ids.add(id);
        }

        synchronized void terminar(String id) {
            ids.remove(id);
        }

        synchronized boolean hay(String id) {
            return ids.contains(id);
        }

        synchronized boolean hayAlguna() {
            return !ids.isEmpty();
        }
    }
}
