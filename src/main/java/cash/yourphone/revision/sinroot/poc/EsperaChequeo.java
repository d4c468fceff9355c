/*
 * Polls for a check result and keeps an in-memory log of orders per mark, each with a call budget.
 * destino and the reintentable overloads sort a response into retry, failed, missing or stop.
 * recordar, restantes, gastar, accionDelUsuario, pedidoDe and olvidar share the static RECUERDOS
 * map under the class lock, so a poll can be resumed with the same order and start time. esperar
 * then loops on an injected Reloj, paces its calls through pausaMs, and stops on TOPE_MS, the call
 * maximum, cancellation or arrival.
 */
package cash.yourphone.revision.sinroot.poc;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Espera por sondeo del resultado de un chequeo y bitácora local de pedidos
 * con su presupuesto de llamadas.
 */
final class EsperaChequeo {
    /** Duración máxima del sondeo (15 min). */
    static final long TOPE_MS = 15 * 60_000L;
    /** Pausa entre consultas durante los primeros minutos. */
    static final long PAUSA_RAPIDA_MS = 5_000L;
    /** Pausa entre consultas pasado el régimen rápido. */
    static final long PAUSA_LENTA_MS = 15_000L;
    /** Tiempo transcurrido hasta el que se usa la pausa rápida (3 min). */
    static final long RAPIDA_HASTA_MS = 3 * 60_000L;
    /** Vigencia de un pedido en la bitácora. */
    static final long RECUERDO_MS = 6 * 60 * 60_000L;      // 6 h
    /** Presupuesto de llamadas por pedido recordado. */
    static final int TOPE_LLAMADAS = 100;
    /** Llamadas que una acción del usuario deja disponibles como mínimo. */
    static final int EXTRA_USUARIO = 12;

    /** Estados finales que nunca se reintentan. */
    static boolean definitivo(String status) {
        return "check_failed".equals(status) || "order_not_found".equals(status);
    }

    /**
     * Reintentable: código 0 o 429, o un 5xx sin estado o con
     * service_unavailable; nunca un estado definitivo.
     */
    static boolean reintentable(int callCode, String status) {
        // A null status is treated as empty, so a 5xx with no status still retries.
        status = status == null ? "" : status;
        if (definitivo(status)) return false;
        // Example: (503, "") and (429, any non-final status) retry, while (503, "bad_input") and
        // (404, "") do not.
        return callCode == 0 || callCode == 429
                || (callCode >= 500 && (status.isEmpty()
                        || status.equals("service_unavailable")));
    }

    /** Variante sin estado. */
    static boolean reintentable(int callCode) {
        return reintentable(callCode, "");
    }

    /** Qué hacer con una respuesta según su estado y sus códigos. */
    static Destino destino(int callCode, int statusCode, String status) {
        // Final states are mapped before the retry check, so they never become REINTENTAR or
        // CORTAR.
        if ("check_failed".equals(status)) return Destino.FALLIDO;
        if ("order_not_found".equals(status)) return Destino.NO_EXISTE;
        return reintentable(callCode, statusCode, status) ? Destino.REINTENTAR : Destino.CORTAR;
    }

    /** Con HTTP 0 o 200 la causa real está en el código de estado. */
    static boolean reintentable(int callCode, int statusCode, String status) {
        // Example: callCode 200 with statusCode 503 evaluates 503 and retries, and callCode 0 with
        // statusCode 0 evaluates 0, which also retries; callCode 404 is used as is.
        int code = callCode > 0 && callCode != 200 ? callCode : statusCode;
        return reintentable(code, status);
    }

    /** Reloj inyectable — en prueba, tiempo virtual y sueño instantáneo. */
    interface Reloj {
        long ahora();
        void dormir(long ms) throws InterruptedException;
    }

    /** Decisión antes de cada consulta; recibe el tiempo transcurrido desde el inicio. */
    interface Paso {
        boolean seguir(long transcurridoMs);
    }

    /** Consulta de una llegada; true = llegó. */
    interface Mirar {
        boolean llego() throws Exception;
    }

    enum Fin { LLEGO, AGOTADA, CANCELADA }
    enum Destino { REINTENTAR, FALLIDO, NO_EXISTE, CORTAR }

    static final Reloj SISTEMA = new Reloj() {
        @Override public long ahora() { return System.currentTimeMillis(); }
        @Override public void dormir(long ms) throws InterruptedException { Thread.sleep(ms); }
    };

    private EsperaChequeo() {}

    /** Texto del tiempo transcurrido en minutos y segundos. */
    static String transcurrido(long ms) {
        final long s = Math.max(0, ms) / 1000;
        // Negative input counts as zero; 125000 ms gives "2 min 5 s" and 59000 gives "59 s".
        return s < 60 ? s + " s" : (s / 60) + " min " + (s % 60) + " s";
    }

    /** Bitácora en memoria por llave: [0] pedido, [1] primer uso, [2] llamadas gastadas. */
    private static final Map<String, long[]> RECUERDOS = new HashMap<>();

    private static String llave(String marca) {
        final String clave = LecturaImei.normalizar(marca == null ? "" : marca);
        // A null key from the normalizer becomes empty, which recordar refuses to store.
        return clave == null ? "" : clave;
    }

    /**
     * Recuerda el pedido de una marca y regresa la hora de su primer uso,
     * mientras siga vigente. Sin marca o sin pedido real no guarda nada.
     */
    static synchronized long recordar(String marca, long pedido, long ahora) {
        final String clave = llave(marca);
        if (clave.isEmpty() || pedido <= 0) return ahora;
        final long[] recuerdo = RECUERDOS.get(clave);
        // A different order, or a record at least six hours old, starts a fresh entry with a full
        // budget. Otherwise the original first-use time is kept, so a resumed poll measures
        // elapsed time from the first request.
        if (recuerdo == null || recuerdo[0] != pedido
                || ahora - recuerdo[1] >= RECUERDO_MS) {
            // [0] pedido, [1] primer uso, [2] llamadas gastadas.
            RECUERDOS.put(clave, new long[] {pedido, ahora, 0L});
            return ahora;
        }
        return recuerdo[1];
    }

    /** Llamadas que quedan para la marca; sin recuerdo, el tope completo. */
    static synchronized int restantes(String marca) {
        final long[] recuerdo = RECUERDOS.get(llave(marca));
        return recuerdo == null ? TOPE_LLAMADAS
                : (int) Math.max(0, TOPE_LLAMADAS - recuerdo[2]);
    }

    /** Descuenta llamadas hechas del presupuesto de la marca. */
    static synchronized void gastar(String marca, int usos) {
        final long[] recuerdo = RECUERDOS.get(llave(marca));
        // Negative usos are ignored, and without an entry nothing is charged.
        if (recuerdo != null) recuerdo[2] += Math.max(0, usos);
    }

    /** Una acción del usuario deja al menos EXTRA_USUARIO llamadas disponibles. */
    static synchronized void accionDelUsuario(String marca) {
        final long[] recuerdo = RECUERDOS.get(llave(marca));
        // Spent calls above 88 are lowered to 88, so 95 spent becomes 88 and restantes then gives
        // 12; at 88 or below nothing changes.
        if (recuerdo != null && recuerdo[2] > TOPE_LLAMADAS - EXTRA_USUARIO) recuerdo[2] = TOPE_LLAMADAS - EXTRA_USUARIO;
    }

    /** Misma regla aplicada a un contador de llamadas hechas. */
    static int trasAccionDelUsuario(int hechas) {
        // Caps the calls made at 88, so at least 12 remain: 95 gives 88, and 12 stays 12.
        return Math.min(hechas, TOPE_LLAMADAS - EXTRA_USUARIO);
    }

    /** Quita la marca de la bitácora. */
    static synchronized void olvidar(String marca) {
        RECUERDOS.remove(llave(marca));
    }

    /** Pedido vigente para reanudar un sondeo interrumpido; caducidad y usos
     *  se revisan aquí, y un recuerdo vencido o agotado se borra. */
    static synchronized long pedidoDe(String marca, long ahora) {
        final long[] recuerdo = RECUERDOS.get(llave(marca));
        if (recuerdo == null) return 0;
        // Expiry and exhaustion are cleaned up only here; recordar replaces an expired entry but
        // never removes one.
        if (ahora - recuerdo[1] >= RECUERDO_MS || recuerdo[2] >= TOPE_LLAMADAS) {
            RECUERDOS.remove(llave(marca));
            return 0;
        }
        return recuerdo[0];
    }

    /** true mientras el sondeo siga dentro del tope; se apaga al pasarlo. */
    static boolean dentroDelTope(long inicio, long ahora) {
        return ahora - inicio < TOPE_MS;
    }

    /** Pausa rápida durante los primeros tres minutos, lenta después. */
    static long pausaMs(long transcurrido) {
        return transcurrido < RAPIDA_HASTA_MS ? PAUSA_RAPIDA_MS : PAUSA_LENTA_MS;
    }

    /** Sondeo sin límite de llamadas propio. */
    static Fin esperar(long inicio, Reloj reloj, Paso seguir, Mirar mirar,
                       Predicate<Exception> reintentable) throws Exception {
        // There is no limit on calls, and gastadas is not reported.
        return esperar(inicio, reloj, seguir, mirar, reintentable, Integer.MAX_VALUE, null);
    }

    /**
     * Corre el sondeo: revisa tope y límite de llamadas, pregunta si seguir,
     * pausa y consulta. Regresa AGOTADA al pasar el tope o el máximo, LLEGO si
     * `mirar` lo confirmó y CANCELADA si `seguir` lo pidió. Un fallo que
     * `reintentable` acepta cuenta como "aún no"; las llamadas hechas se
     * anotan en gastadas[0].
     */
    static Fin esperar(long inicio, Reloj reloj, Paso seguir, Mirar mirar,
                       Predicate<Exception> reintentable, int maximo, int[] gastadas)
            throws Exception {
        // The fifteen-minute cap is measured from this call's own start, while the pause regime
        // and seguir use the time elapsed since inicio, which may be earlier.
        final long comienzo = reloj.ahora();
        int hechas = 0;
        while (true) {
            final long ahora = reloj.ahora();
            if (!dentroDelTope(comienzo, ahora) || hechas >= maximo) return Fin.AGOTADA;
            final long transcurrido = Math.max(0, ahora - inicio);
            if (!seguir.seguir(transcurrido)) return Fin.CANCELADA;
            // The call is counted after sleeping and before querying, so a failed query still uses
            // up the maximum and shows in gastadas.
            reloj.dormir(pausaMs(transcurrido));
            hechas++;
            if (gastadas != null) gastadas[0] = hechas;
            try {
                // InterruptedException is a subclass of Exception, so it must be caught first to
                // be rethrown rather than handed to reintentable.
                if (mirar.llego()) return Fin.LLEGO;
            } catch (InterruptedException fatal) {
                // Jamás se capturan interrupciones.
                throw fatal;
            } catch (Exception transitorio) {
                // A non-retryable exception leaves the loop; by then gastadas already holds the
                // calls made, including this one.
                if (!reintentable.test(transitorio)) throw transitorio;
            }
        }
    }
}
