package cash.yourphone.revision.sinroot.poc;

import java.util.regex.Pattern;

/** Decisiones puras del acceso por código, sin Android:
 *   · las constantes de estado de la UI (LISTO / ESPERANDO / TERMINADO),
 *   · {@link #CODIGO} y {@link #codigoValido(String)} — la puerta del formato,
 *   · {@link #clasificarCanje(int, boolean, boolean, boolean)} — qué le pasa a la UI
 *     según la respuesta del canje,
 *   · {@link #revocacionResuelta(int)} — cuándo la respuesta de la revocación la da por cerrada. */
final class Acceso {

    /** Dos bloques de cuatro letras o dígitos separados por un guion ("AB12-CD34"). */
    static final Pattern CODIGO = Pattern.compile("[A-Za-z0-9]{4}-[A-Za-z0-9]{4}");

    static final int LISTO = 0;
    static final int ESPERANDO = 1;
    static final int TERMINADO = 2;

    private Acceso() {}

    /** Puerta del formato: solo pasa un texto que sea exactamente un código. */
    static boolean codigoValido(String texto) {
        // Null is rejected before matching, and matches() needs the whole text to fit, so
        // "AB12-CD34x" or " AB12-CD34" fails.
        return texto != null && CODIGO.matcher(texto).matches();
    }

    /** Qué le pasa a la UI con la respuesta del canje:
     *   · ESPERANDO — 202, o 200 reintentable, y todo lo que no cae en los otros casos,
     *   · LISTO — 200 cacheada,
     *   · TERMINADO — solo si está rematado: 400, 401, 403, 404, 409 o 410. */
    static int clasificarCanje(int codigo, boolean cacheada, boolean reintentable,
                               boolean rematado) {
        // This check comes first, so a 200 that is both retryable and cached waits instead of
        // becoming ready.
        if (codigo == 202 || (codigo == 200 && reintentable)) return ESPERANDO;
        if (codigo == 200 && cacheada) return LISTO;
        // Without rematado, even these codes keep waiting; a 404 alone never ends the flow.
        if (rematado && (codigo == 400 || codigo == 401 || codigo == 403
                || codigo == 404 || codigo == 409 || codigo == 410)) {
            return TERMINADO;
        }
        return ESPERANDO;
    }

    /** Resuelta con 200 o con cualquier 4xx que no sea transitorio (408 y 429 lo son);
     *  el resto, incluidos los 5xx, queda pendiente. */
    static boolean revocacionResuelta(int codigo) {
        return codigo == 200
                || (codigo >= 400 && codigo < 500 && codigo != 408 && codigo != 429);
    }
}
