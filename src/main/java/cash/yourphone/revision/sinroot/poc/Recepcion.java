package cash.yourphone.revision.sinroot.poc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recepción por lote de equipos: cada fila pasa por cotizar, confirmar, comprar y esperar el informe.
 *
 * <p>El motor decide y conserva. Habla con su servidor, con los efectos de la app y con la plataforma a través de
 * interfaces, así que los tiempos y los pasos se pueden probar sin Android.
 */
final class Recepcion {

    // ── estados de una fila ────────────────────────────────────────────
    static final String COLA = "cola";               // esperando su vez
    static final String COTIZANDO = "cotizando";     // pidiendo precio
    static final String CONFIRMAR = "confirmar";     // esperando un sí explícito
    static final String COMPRANDO = "comprando";     // cobrando
    static final String CURSO = "curso";             // la operación sigue en curso y hará el informe
    static final String LISTO = "listo";
    static final String ERROR = "error";
    static final String SIN_CUENTA = "sin_cuenta";
    static final String SIN_ID = "sin_id";

    static final String M_SIN_SALDO = "sin_saldo";
    static final String M_PRECIO = "precio_cambio";
    static final String M_OCUPADO = "ocupado";
    static final String M_NO_DISPONIBLE = "no_disponible";
    static final String M_RECHAZADO = "rechazado";
    static final String M_SIN_PERMISO = "sin_permiso";
    static final String M_SIN_RESULTADO = "sin_resultado";
    static final String M_NO_COINCIDE = "no_coincide";
    static final String M_LARGO = "largo";
    static final String M_SESION = "sesion";
    static final String M_RED = "red";
    static final String M_DISCO = "disco";
    static final String M_SIN_FICHA = "sin_ficha"; // el informe llegó, pero esa ficha ya no está
    static final String M_OTRO = "otro";
    static final String M_GUARDADO = "guardado";

    static final int MAX_SIMULTANEAS = 3;       // pasos a la vez
    static final int MAX_OCUPADO = 6;           // reintentos antes de tirar la toalla
    static final long ESPERA_OCUPADO_MS = 3_000;
    /**
     * 6 h is 21,600,000 ms.
     */
    static final long LIMITE_CURSO_MS = 6L * 60 * 60 * 1000; // si no se resolvió en 6 h, se rinde
    static final long[] ESPERA_RED_MS = {15_000, 30_000, 60_000, 120_000};
    static final long SONDEO_RAPIDO_MS = 5_000;
    static final long SONDEO_MEDIO_MS = 15_000;
    static final long SONDEO_LENTO_MS = 60_000;
    static final long RAPIDO_HASTA_MS = 60_000;
    static final long MEDIO_HASTA_MS = 15 * 60 * 1000L;
    static final int MAX_FILAS = 100;            // tope de filas que se guardan (se recortan las ya resueltas)

    private Recepcion() {}

    static long esperaRed(int intento) {
        // Attempts 0 and 1 wait 15 s, 2 waits 30 s, 3 waits 60 s, and 4 or more stay at 120 s.
        // Negative values also give 15 s.
        return ESPERA_RED_MS[Math.max(0, Math.min(intento, ESPERA_RED_MS.length) - 1)];
    }

    /** Deja a la vista solo los cuatro últimos caracteres del IMEI. */
    static String enmascarar(String imei) {
        // A 15-character value yields 11 bullets followed by its last four. Four or fewer
        // characters come back as they are.
        String m = imei == null ? "" : imei.trim();
        if (m.isEmpty()) return "";
        if (m.length() <= 4) return m;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < m.length() - 4; i++) s.append('•');
        s.append(m.substring(m.length() - 4));
        return s.toString();
    }

    // ── el informe llegó: la app lo guarda sola ────────────────────────

    /** La ficha del equipo ya no está en el historial: hay que recrearla para guardar el informe. */
    static final class SinFicha extends Exception {
        SinFicha(String clave) { super("la ficha " + clave + " no está en el historial"); }
    }

    /** Estados que el motor ya no trabaja. */
    static boolean esFinal(String estado) {
        // ERROR is not final: reintentar and agregar can put it back in the queue.
        return LISTO.equals(estado) || SIN_ID.equals(estado);
    }

    /** Espera más larga a medida que la operación lleva más tiempo. */
    static long esperaSondeo(long ms) {
        // Elapsed time is counted from curso_desde. At 30 s polling is every 5 s, at 5 min every
        // 15 s, and at 20 min every 60 s. Past LIMITE_CURSO_MS (21,600,000 ms) sondear gives up.
        if (ms < RAPIDO_HASTA_MS) return SONDEO_RAPIDO_MS;
        if (ms < MEDIO_HASTA_MS) return SONDEO_MEDIO_MS;
        return SONDEO_LENTO_MS;
    }

    /**
     * CONFIRMAR, SIN_CUENTA and ERROR fall outside this: the engine does not move them without a
     * person or a new session.
     */
    static boolean activa(String estado) {
        return COLA.equals(estado) || COTIZANDO.equals(estado)
                || COMPRANDO.equals(estado) || CURSO.equals(estado);
    }

    // ── interfaces ─────────────────────────────────────────────────────

    interface Servidor {
        JSONObject cotizar(String imei) throws Exception;
        JSONObject consultar(String imei, String precio) throws Exception;
        JSONObject estado(long orderId) throws Exception;
    }

    /** Lo que el motor pide hacer a la app. */
    interface Efectos {
        /**
         * Guarda el informe en la ficha. Si no se puede, lanza y la fila queda en error. Que el equipo no esté en el
         * historial se avisa con {@link SinFicha}.
         */
        void informe(String clave, JSONObject receipt) throws Exception;
        /** Alguna fila cambió. */
        void cambio();
        boolean haySesion();
        /** La fila de esa clave entra o sale de la operación en curso. */
        void enCurso(String clave, boolean activa);
        /** Recrea la ficha de un equipo que ya no está en el historial. */
        void recrearFicha(String clave, String id, String modelo) throws Exception;
    }

    /** El tiempo y los temporizadores detrás de una interfaz: el test manda en los dos. */
    interface Plataforma {
        long ahora();
        void despues(long ms, Runnable r);
        void ya(Runnable r);
    }

    static final class ErrorSrv extends Exception {
        final int status;
        final String codigo;
        final String precio; // solo se usa con price_changed

        ErrorSrv(int status, String codigo, String precio) {
            super("HTTP " + status + " " + codigo);
            this.status = status;
            // codigo is never null, so callers compare it with equals directly. precio may still
            // be null.
            this.codigo = codigo == null ? "" : codigo;
            this.precio = precio;
        }
    }

    /** Resultado de encolar: {@code nueva} dice si se creó una fila; si ya estaba, vuelve la existente. */
    static final class Alta {
        final boolean nueva;
        final JSONObject fila;

        Alta(boolean nueva, JSONObject fila) {
            this.nueva = nueva;
            this.fila = fila;
        }
    }

    // ── el motor ───────────────────────────────────────────────────────

    /**
     * El cerrojo cubre solo los bloques que tocan las filas: las llamadas al servidor y a los efectos van fuera de él.
     */
    static final class Motor {

        /**
         * 24 h is 86,400,000 ms.
         */
        static final long VIEJA_MS = 24L * 60 * 60 * 1000; // una fila lista de hace más que esto se puede reabrir

        private final Tienda tienda;
        private final Servidor srv;
        private final Efectos efectos;
        private final Plataforma plataforma;
        private final Object cerrojo = new Object();

        /** Todas las filas, vivas y resueltas: historial y cola son la misma lista. */
        private final List<JSONObject> filas = new ArrayList<>();
        private final Set<String> enVuelo = new HashSet<>();
        private final ArrayDeque<String> espera = new ArrayDeque<>();
        private final Set<String> rehacer = new HashSet<>();
        private final Set<String> marcadas = new HashSet<>();
        private final Map<String, Long> temporizadores = new HashMap<>();
        private long generacion;
        private int activos;
        private int comprasEnviadas;

        Motor(Tienda tienda, Servidor srv, Efectos efectos, Plataforma plataforma) {
            this.tienda = tienda;
            this.srv = srv;
            this.efectos = efectos;
            this.plataforma = plataforma;
            // Rows come from Tienda.leer, which returns its in-memory text if there is one.
            // Entries that are not objects are skipped.
            JSONArray a = tienda.leer().optJSONArray("filas");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject f = a.optJSONObject(i);
                if (f != null) filas.add(f);
            }
        }

        int comprasEnviadas() {
            synchronized (cerrojo) {
                return comprasEnviadas;
            }
        }

        List<JSONObject> filas() {
            synchronized (cerrojo) {
                List<JSONObject> copia = new ArrayList<>();
                for (JSONObject f : filas) copia.add(copia(f));
                return copia;
            }
        }

        JSONObject fila(String id) {
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                return f == null ? null : copia(f);
            }
        }

        int[] conteo() {
            // The result is {activos, listos, fallas}. CONFIRMAR and SIN_CUENTA count as fallas;
            // SIN_ID counts nowhere.
            int activos = 0, listos = 0, fallas = 0;
            synchronized (cerrojo) {
                for (JSONObject f : filas) {
                    String e = f.optString("estado");
                    if (LISTO.equals(e)) listos++;
                    else if (Recepcion.activa(e)) activos++;
                    else if (!SIN_ID.equals(e)) fallas++; // el resto: errores, sin cuenta y a confirmar
                }
            }
            return new int[]{activos, listos, fallas};
        }

        // ── entradas ───────────────────────────────────────────────────

        /**
         * Encola un equipo.
         *
         * <p>Si ya hay una fila con el mismo IMEI o la misma clave, no se crea otra: solo se reabre si quedó en error o si
         * se dio por lista hace más de {@link #VIEJA_MS}, y vuelve con {@code nueva} en false.
         */
        Alta agregar(String clave, String imei, String modelo) {
            String id = LecturaImei.normalizar(imei == null ? "" : imei);
            JSONObject fila;
            JSONObject nueva = null;
            String yaId;
            boolean trabajar;
            synchronized (cerrojo) {
                JSONObject ya = null;
                for (JSONObject f : filas) {
                    if ((!id.isEmpty() && id.equals(f.optString("id")))
                            || (clave != null && !clave.isEmpty() && clave.equals(f.optString("clave")))) {
                        ya = f;
                        break;
                    }
                }
                if (ya != null) {
                    String e = ya.optString("estado");
                    yaId = ya.optString("id");
                    // No se reabre una fila sin IMEI, una que está en vuelo, ni una lista reciente.
                    boolean reabrir = !yaId.isEmpty()
                            && !enVuelo.contains(yaId)
                            && (ERROR.equals(e)
                            || (LISTO.equals(e) && plataforma.ahora() - ya.optLong("cambio", ya.optLong("creada", 0)) > VIEJA_MS));
                    // Both an untouched match and a reopened row return nueva false. Only a
                    // genuinely new row returns true.
                    if (!reabrir) return new Alta(false, copia(ya));
                    poner(ya, COLA, "");
                    try {
                        ya.put("confirmado", false).put("explicita", false).put("ocupado", 0).put("intentos", 0);
                    } catch (Exception ignored) {
                    }
                    ya.remove("precio_confirmado");
                    ya.remove("intentos_red"); // el backoff no hereda fallos viejos
                    ya.remove("curso_desde"); // ni el inicio del sondeo anterior
                    ya.remove("fecha_informe"); // el informe anterior deja de valer
                    guardar();
                    fila = copia(ya);
                } else {
                    fila = null;
                    yaId = null;
                }
                if (fila == null) {
                    nueva = new JSONObject();
                    try {
                        nueva.put("id", id)
                                .put("clave", clave == null ? "" : clave)
                                .put("modelo", modelo == null ? "" : modelo)
                                .put("estado", id.isEmpty() ? SIN_ID : COLA)
                                .put("intentos", 0).put("ocupado", 0)
                                .put("confirmado", false)
                                .put("creada", plataforma.ahora())
                                .put("cambio", plataforma.ahora());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    // New rows go first, so recortar, which walks from the end, drops the oldest
                    // resolved rows first.
                    filas.add(0, nueva);
                    recortar();
                    guardar();
                    trabajar = !id.isEmpty();
                } else {
                    trabajar = false;
                }
            }
            efectos.cambio();
            if (fila != null) {
                iniciar(yaId); // la misma fila, ahora en cola
                return new Alta(false, fila);
            }
            Alta alta = new Alta(true, copia(nueva)); // copied before the engine starts changing it
            if (trabajar) iniciar(id);
            return alta;
        }

        /** Reintento manual de un equipo que no está resuelto. */
        void reintentar(String id) {
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                // LISTO and SIN_ID rows cannot be retried by hand. A row in flight in a non-active
                // state, such as CONFIRMAR or ERROR, is still reset, and iniciar defers the new
                // step until the running one ends.
                if (f == null || LISTO.equals(f.optString("estado")) || SIN_ID.equals(f.optString("estado"))) return;
                // En vuelo solo frena si de verdad se está trabajando.
                if (enVuelo.contains(id) && Recepcion.activa(f.optString("estado"))) return;
                // Un reintento a mano parte de cero: ni el «ocupado», ni el backoff, ni el inicio
                // del sondeo de la ronda anterior cuentan.
                poner(f, COLA, "");
                f.remove("intentos_red");
                f.remove("curso_desde");
                try {
                    f.put("ocupado", 0);
                } catch (Exception ignored) {
                }
                guardar();
            }
            efectos.cambio();
            iniciar(id);
        }

        /** Consentimiento explícito para cobrar el precio que se está mostrando. */
        void confirmar(String id) {
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                // Sin saldo el motor no cobra: no hay toque humano que lo justifique.
                if (f == null || !CONFIRMAR.equals(f.optString("estado"))
                        || M_SIN_SALDO.equals(f.optString("motivo"))
                        || f.optString("precio").isEmpty()) return;
                try {
                    // Consentimiento sobre el precio que se está mirando.
                    f.put("confirmado", true).put("explicita", true).put("precio_confirmado", f.optString("precio"));
                } catch (Exception ignored) {
                }
                guardar();
            }
            efectos.cambio();
            iniciar(id);
        }

        /** Vuelve a poner en marcha las filas que quedaron paradas. */
        void reanudar() {
            List<String> trabajo = new ArrayList<>();
            boolean sesion = efectos.haySesion();
            synchronized (cerrojo) {
                for (JSONObject f : filas) {
                    String e = f.optString("estado");
                    String id = f.optString("id");
                    if (id.isEmpty()) continue;
                    // SIN_CUENTA rows resume only once a session exists. Without one they stay put
                    // instead of failing again.
                    if (SIN_CUENTA.equals(e) && sesion) {
                        poner(f, COLA, "");
                        trabajo.add(id);
                    } else if (COMPRANDO.equals(e) || COTIZANDO.equals(e)) {
                        // Interrumpidos en vuelo: vuelven a la cola y se consultan otra vez.
                        if (!enVuelo.contains(id)) {
                            poner(f, COLA, "");
                            trabajo.add(id);
                        }
                    } else if (COLA.equals(e) || CURSO.equals(e)) {
                        // Rows with a pending timer are left alone so their scheduled wait still
                        // applies.
                        if (!enVuelo.contains(id) && !temporizadores.containsKey(id)) trabajo.add(id);
                    } else if (CONFIRMAR.equals(e) && f.optBoolean("confirmado")) {
                        // El consentimiento ya se dio: sale sola.
                        if (!enVuelo.contains(id)) trabajo.add(id);
                    }
                }
                guardar();
            }
            efectos.cambio();
            for (String id : trabajo) iniciar(id);
        }

        /**
         * Volvió la red: despierta las filas en cola que no esperan por «ocupado» y las que seguían en curso tras un fallo
         * de red.
         */
        void redVolvio() {
            List<String> trabajo = new ArrayList<>();
            synchronized (cerrojo) {
                for (JSONObject f : filas) {
                    String e = f.optString("estado");
                    String id = f.optString("id");
                    if (id.isEmpty() || enVuelo.contains(id)) continue;
                    // Rows waiting because the service was busy keep their three-second retry and
                    // busy count. A network return does not speed them up.
                    boolean reintentable = COLA.equals(e) && !M_OCUPADO.equals(f.optString("motivo"));
                    boolean staleLocal = CURSO.equals(e) && M_RED.equals(f.optString("nota"));
                    if (reintentable || staleLocal) trabajo.add(id);
                }
            }
            for (String id : trabajo) iniciar(id);
        }

        private void iniciar(String id) {
            synchronized (cerrojo) {
                // Each id has at most one step running or queued. A start that arrives while a
                // step is running is remembered in rehacer and queued again once that step ends.
                if (enVuelo.contains(id)) {
                    rehacer.add(id);
                } else {
                    // Un paso manual gana a la cuenta regresiva: el temporizador se cancela junto con la entrada.
                    temporizadores.remove(id);
                    enVuelo.add(id);
                    espera.add(id);
                }
            }
            bombear();
        }

        private void bombear() {
            while (true) {
                String id;
                synchronized (cerrojo) {
                    // The slot is taken under the lock before the hand-off, so concurrent calls to
                    // bombear never run more than MAX_SIMULTANEAS steps.
                    if (activos >= MAX_SIMULTANEAS || espera.isEmpty()) return;
                    id = espera.poll();
                    activos++;
                }
                plataforma.ya(() -> {
                    try {
                        paso(id);
                    } catch (Throwable e) {
                        // Un fallo inesperado anota la fila; el cupo se devuelve igual.
                        fallar(id, M_OTRO);
                    } finally {
                        // The slot and the in-flight mark are released even if paso threw. bombear
                        // runs again afterwards so queued rows are not left waiting.
                        synchronized (cerrojo) {
                            activos--;
                            enVuelo.remove(id);
                            if (rehacer.remove(id)) {
                                enVuelo.add(id);
                                espera.add(id);
                            }
                        }
                        bombear();
                    }
                });
            }
        }

        /** Un paso de la fila según su estado. */
        private void paso(String id) {
            String estado;
            String clave;
            boolean confirmado;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f == null) return;
                estado = f.optString("estado");
                clave = f.optString("clave");
                confirmado = f.optBoolean("confirmado");
            }

            if (CURSO.equals(estado)) {
                sondear(id);
                return;
            }

            // A confirmed row goes straight to comprar without a new quote. comprar then checks
            // that the stored price is still the confirmed one.
            if (CONFIRMAR.equals(estado) && confirmado) {
                comprar(id, null);
                return;
            }

            // A row found in COTIZANDO or COMPRANDO quotes again rather than resending a purchase.
            // It is bought again only if its explicit confirmation still matches the new price.
            // CONFIRMAR without confirmation, ERROR, LISTO, SIN_CUENTA and SIN_ID do nothing here.
            if (COLA.equals(estado) || COTIZANDO.equals(estado) || COMPRANDO.equals(estado)) {
                if (!efectos.haySesion()) {
                    cambiar(id, SIN_CUENTA, M_SESION);
                    return;
                }
                cambiar(id, COTIZANDO, "");
                JSONObject r;
                try {
                    r = srv.cotizar(idDe(id));
                } catch (ErrorSrv e) {
                    errorDeRed(id, e, true);
                    return;
                } catch (Exception e) {
                    // Cualquier otra falla se trata como de red.
                    errorDeRed(id, new ErrorSrv(0, "", null), true);
                    return;
                }
                resolver(id, r, true);
            }
        }

        /** Lo que vuelve del servidor, venga de cotizar o de comprar. */
        private void resolver(String id, JSONObject r, boolean cotizando) {
            if (!cotizando) {
                // La respuesta a una compra reinicia el contador de «ocupado».
                synchronized (cerrojo) {
                    JSONObject fila = buscar(id);
                    if (fila != null) try { fila.put("ocupado", 0); } catch (Exception ignored) { }
                }
            }
            JSONObject receipt = r.optJSONObject("informe");
            if (receipt != null) {
                terminar(id, receipt, r.optBoolean("guardado"));
                return;
            }
            if (r.optBoolean("pendiente")) {
                long orderId = r.optLong("order_id", 0);
                synchronized (cerrojo) {
                    JSONObject f = buscar(id);
                    if (f == null) return;
                    // Se anota la orden y desde cuándo está en curso (el primer valor se conserva).
                    try {
                        f.put("order_id", orderId)
                                .put("curso_desde", f.optLong("curso_desde", 0) > 0 ? f.optLong("curso_desde") : plataforma.ahora())
                                .put("en_cola", r.optBoolean("en_cola"));
                    } catch (Exception ignored) {
                    }
                }
                if (orderId <= 0) {
                    // Sin order_id no hay nada que consultar.
                    cambiar(id, COLA, M_OTRO);
                    // esperaRed(1) is 15 s. The row re-quotes through the queue.
                    programar(id, esperaRed(1));
                    return;
                }
                cambiar(id, CURSO, "");
                marcar(id, true);
                // Primer sondeo del estado de la orden.
                programar(id, SONDEO_RAPIDO_MS);
                return;
            }
            if (!r.has("precio")) {
                fallar(id, M_OTRO);
                return;
            }
            // Prices are kept as strings with two decimals in Locale.ROOT, so equality checks
            // against precio_confirmado do not depend on the device locale. For example, 1.5
            // becomes "1.50", never "1,50".
            String precio = String.format(Locale.ROOT, "%.2f", r.optDouble("precio"));
            double saldo = r.optDouble("saldo", 0);
            double costo = r.optDouble("precio");
            boolean disponible = r.optBoolean("disponible", true);
            boolean cambio;
            boolean vigente;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f == null) return;
                // A purchase goes ahead on its own only if the person explicitly confirmed this
                // exact formatted price. A confirmation at "2.00" does not carry over to a quote
                // of "2.50".
                vigente = f.optBoolean("confirmado") && f.optBoolean("explicita")
                        && precio.equals(f.optString("precio_confirmado"));
                String anterior = f.optString("precio");
                // A price counts as changed if a standing confirmation no longer matches, or if a
                // previous price existed and differs. On the very first quote anterior is empty
                // and confirmado is false, so the row waits in CONFIRMAR with an empty motivo.
                cambio = f.optBoolean("confirmado") && !vigente
                        || !anterior.isEmpty() && !anterior.equals(precio);
                try {
                    // The new price is stored before branching, so the price shown to the person
                    // is the one confirmar will capture.
                    f.put("precio", precio).put("saldo", String.format(Locale.ROOT, "%.2f", saldo));
                    if (cambio) {
                        f.put("confirmado", false).remove("precio_confirmado");
                    }
                } catch (Exception ignored) {
                }
            }
            if (!disponible) {
                fallar(id, M_NO_DISPONIBLE);
            } else if (saldo + 1e-9 < costo) {
                cambiar(id, CONFIRMAR, M_SIN_SALDO); // jamás se compra más de lo que hay
                marcar(id, false);
            } else if (!vigente) {
                // Sin consentimiento sobre el mismo precio no se entra a comprar.
                cambiar(id, CONFIRMAR, cambio ? M_PRECIO : "");
                marcar(id, false); // espera a una persona
            } else {
                comprar(id, precio);
            }
        }

        /** El precio recién cotizado llega como argumento; sin él se verifica el confirmado: si cambió, nada se cobra. */
        private void comprar(String id, String precio) {
            String p;
            boolean puede;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f == null) return;
                if (precio != null) try {
                    f.put("precio", precio);
                } catch (Exception ignored) {
                }
                p = f.optString("precio");
                // The explicita flag is always required. With a fresh quote (precio not null),
                // resolver has already matched it against precio_confirmado. Without one, a
                // confirmed row may only be charged if its stored price still equals the confirmed
                // price. For example, confirmed "2.00" with stored "2.50" gives puede false and
                // the row returns to CONFIRMAR.
                puede = f.optBoolean("explicita") && (precio != null
                        || !f.optBoolean("confirmado") || p.equals(f.optString("precio_confirmado")));
                if (puede) {
                    try {
                        f.put("confirmado", true).put("precio_confirmado", p);
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        f.put("confirmado", false).remove("precio_confirmado");
                    } catch (Exception ignored) {
                    }
                }
            }
            if (!puede) {
                cambiar(id, CONFIRMAR, M_PRECIO);
                marcar(id, false); // aguarda una confirmación nueva
                return;
            }
            if (p.isEmpty()) {
                // Sin precio no sabemos qué autorizó la persona.
                cambiar(id, COLA, "");
                return;
            }
            if (!efectos.haySesion()) {
                cambiar(id, SIN_CUENTA, M_SESION);
                return;
            }
            cambiar(id, COMPRANDO, "");
            // Antes de cobrar, el intento tiene que estar en disco.
            tienda.esperar();
            // fallo is only cleared by a later successful write, so a failure from any earlier
            // write still blocks this charge.
            if (tienda.fallo() != null) {
                // El intento no se grabó: avanzar ahora sería un cobro a ciegas.
                fallar(id, M_DISCO);
                return;
            }
            // From here on the row counts as in progress for the app even if consultar fails.
            // Every exit path below calls marcar again.
            marcar(id, true); // a partir de aquí el servicio puede cobrar al equipo
            synchronized (cerrojo) {
                comprasEnviadas++;
            }
            JSONObject r;
            try {
                r = srv.consultar(idDe(id), p);
            } catch (ErrorSrv e) {
                errorDeCompra(id, e);
                return;
            } catch (Exception e) {
                // Cualquier otra falla se trata como de red.
                errorDeRed(id, new ErrorSrv(0, "", null), false);
                return;
            }
            resolver(id, r, false);
        }

        private void sondear(String id) {
            long orderId;
            long desde;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f == null) return;
                orderId = f.optLong("order_id", 0);
                // Un CURSO sin desde se mide desde ahora: así no nace vencido.
                desde = f.optLong("curso_desde", plataforma.ahora());
            }
            marcar(id, true);
            if (orderId <= 0) {
                cambiar(id, COLA, "");
                iniciarTrasPaso(id);
                return;
            }
            JSONObject r;
            try {
                r = srv.estado(orderId);
            } catch (ErrorSrv e) {
                // check_failed or 502 ends the row without result, as in errorDeCompra. Status 0
                // or another 5xx is treated as transient: the note lets redVolvio wake the row
                // early, otherwise it retries in 30 s. A 404 means the order is gone and the row
                // re-quotes from the queue.
                if ("check_failed".equals(e.codigo) || e.status == 502) {
                    fallar(id, M_SIN_RESULTADO); // el chequeo terminó sin resultado
                } else if (e.status == 0 || e.status >= 500) {
                    // Falla de red: se anota en la fila y se vuelve a probar.
                    synchronized (cerrojo) {
                        JSONObject f = buscar(id);
                        if (f != null) try { f.put("nota", M_RED); } catch (Exception ignored) { }
                        guardar();
                    }
                    efectos.cambio();
                    programar(id, esperaRed(2));
                } else if (e.status == 401) {
                    cambiar(id, SIN_CUENTA, M_SESION);
                    marcar(id, false); // sin sesión no se consulta nada
                } else if (e.status == 404) {
                    // La orden ya no existe: la fila vuelve a la cola, y la orden nueva se mide
                    // desde que llegue.
                    synchronized (cerrojo) {
                        JSONObject f = buscar(id);
                        if (f != null) f.remove("curso_desde");
                    }
                    cambiar(id, COLA, "");
                    iniciarTrasPaso(id);
                } else fallar(id, M_OTRO);
                return;
            } catch (Exception e) {
                // A failure without a status retries in 30 s but sets no note, so redVolvio does
                // not wake it.
                programar(id, esperaRed(2));
                return;
            }
            JSONObject receipt = r.optJSONObject("informe");
            if (receipt != null) {
                terminar(id, receipt, false);
                return;
            }
            // Todavía no hay informe: otra vuelta más tarde, o se rinde pasado el límite.
            long transcurrido = plataforma.ahora() - desde;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f != null) {
                    f.remove("nota");
                    try {
                        f.put("en_cola", r.optBoolean("en_cola"));
                    } catch (Exception ignored) {
                    }
                    guardar();
                }
            }
            if (transcurrido > LIMITE_CURSO_MS) {
                cambiar(id, ERROR, M_LARGO);
                marcar(id, false); // se rindió: no hay nada que esperar
            } else {
                efectos.cambio();
                programar(id, esperaSondeo(transcurrido));
            }
        }

        private void iniciarTrasPaso(String id) {
            // A zero-delay timer rather than a direct start, so any later programar or iniciar for
            // the same row replaces it.
            programar(id, 0);
        }

        /** Llegó el informe: se comprueba el IMEI, se guarda en la ficha y la fila queda lista. */
        private void terminar(String id, JSONObject receipt, boolean guardadoServer) {
            String clave;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f == null) return;
                clave = f.optString("clave");
            }
            String imei = LecturaImei.normalizar(receipt.optString("imei", ""));
            // A report without an IMEI is accepted. Only a non-empty IMEI that differs after
            // normalization rejects it.
            if (!imei.isEmpty() && !imei.equals(id)) {
                // Un informe que no es del equipo que se consultó no se le pega.
                fallar(id, M_NO_COINCIDE);
                marcar(id, false);
                return;
            }
            boolean faltaFicha;
            String modelo;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                faltaFicha = f != null && f.optBoolean(M_SIN_FICHA);
                modelo = f == null ? "" : f.optString("modelo");
            }
            // Sin clave no hay ficha donde guardar el informe, pero la fila se cierra igual.
            try {
                if (!clave.isEmpty()) {
                    // The flag comes from an earlier SinFicha, so the ficha is recreated before
                    // informe tries again.
                    if (faltaFicha) efectos.recrearFicha(clave, id, modelo);
                    efectos.informe(clave, receipt);
                }
            } catch (SinFicha e) {
                // El informe llegó y no hay dónde ponerlo: la fila recuerda que la ficha falta.
                synchronized (cerrojo) {
                    JSONObject f = buscar(id);
                    if (f != null) try {
                        // This catch sits before the general one, which would otherwise swallow
                        // SinFicha. The flag survives until a report is finally saved.
                        f.put(M_SIN_FICHA, true);
                    } catch (Exception ignored) {
                    }
                }
                fallar(id, M_SIN_FICHA);
                marcar(id, false);
                return;
            } catch (Exception e) {
                // No se pudo guardar: la fila queda en error y no se marca como lista.
                fallar(id, M_OTRO);
                marcar(id, false);
                return;
            }
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f != null) {
                    try {
                        f.put("fecha_informe", receipt.optString("fecha", ""));
                    } catch (Exception ignored) {
                    }
                    // Lo que servía para seguir la operación ya no hace falta.
                    f.remove("order_id");
                    f.remove("curso_desde");
                    f.remove("intentos_red");
                    f.remove("explicita"); // el consentimiento vivió lo que la compra; no se hereda a un reintento
                    f.remove("precio_confirmado");
                    f.remove(M_SIN_FICHA);
                    try {
                        // A finished row keeps no consent. Reopening it through agregar or
                        // reintentar needs a new explicit yes before any charge.
                        f.put("ocupado", 0).put("confirmado", false);
                    } catch (Exception ignorado) { }
                }
            }
            // guardado is true only when the purchase response said so. Reports found by polling
            // always finish with an empty motivo.
            cambiar(id, LISTO, guardadoServer ? M_GUARDADO : "");
            marcar(id, false); // resuelto
        }

        // ── errores ────────────────────────────────────────────────────

        private void errorDeRed(String id, ErrorSrv e, boolean antesDeCobrar) {
            if (e.status == 401) {
                cambiar(id, SIN_CUENTA, M_SESION);
                marcar(id, false);
                return;
            }
            if (e.status == 403) { // sin permiso: no se reintenta
                fallar(id, M_SIN_PERMISO);
                return;
            }
            if (e.status != 0 && e.status != 429 && e.status < 500) { // otro 4xx: error propio, no de red
                fallar(id, M_OTRO);
                return;
            }
            // Transitorio: espera de red (15/30/60/120 s, clavada). Esto NO usa el contador de «ocupado».
            int intentos;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                // intentos_red starts again only on reintentar, a reopening in agregar, or a
                // finished report, so consecutive transient failures keep climbing the table.
                intentos = f == null ? 1 : f.optInt("intentos_red", 0) + 1;
                if (f != null) {
                    try {
                        f.put("intentos_red", intentos);
                    } catch (Exception ignored) {
                    }
                }
            }
            cambiar(id, COLA, M_RED);
            programar(id, esperaRed(intentos));
        }

        private void errorDeCompra(String id, ErrorSrv e) {
            String codigo = e.codigo;
            if (e.status == 401) {
                cambiar(id, SIN_CUENTA, M_SESION);
                marcar(id, false); // sesión vencida
                return;
            }
            // The order of these checks matters. Session, balance and price codes are tested
            // before the status ranges. A 502 or 503 ends in error here and never reaches the
            // network retry at the end, which only sees 0, 429 and other 5xx.
            if (e.status == 402 || "no_credits".equals(codigo)) {
                // Sin saldo: ninguna espera lo arregla.
                cambiar(id, CONFIRMAR, M_SIN_SALDO);
                desconfirmar(id);
                marcar(id, false);
                return;
            }
            if ("price_changed".equals(codigo)) {
                synchronized (cerrojo) {
                    JSONObject f = buscar(id);
                    if (f != null && e.precio != null) try {
                        // The row takes the server's new price, so the next confirmar authorizes
                        // that price and not the old one.
                        f.put("precio", e.precio);
                    } catch (Exception ignored) {
                    }
                }
                cambiar(id, CONFIRMAR, M_PRECIO);
                desconfirmar(id);
                marcar(id, false); // espera a que vuelvan a confirmar
                return;
            }
            // The busy count survives the re-quote between attempts. Only a response to a purchase
            // resets it in resolver. Six busy answers in a row give six retries three seconds
            // apart; the seventh ends the row.
            if ("busy".equals(codigo) || e.status == 409) {
                // El servicio está ocupado: se reencola y cuenta aparte de los fallos de red.
                int cuantas;
                synchronized (cerrojo) {
                    JSONObject f = buscar(id);
                    // With the row gone, 99 is above MAX_OCUPADO and ends the path without
                    // touching anything.
                    cuantas = f == null ? 99 : f.optInt("ocupado", 0) + 1;
                    if (f != null) try {
                        f.put("ocupado", cuantas);
                    } catch (Exception ignored) {
                    }
                }
                if (cuantas > MAX_OCUPADO) {
                    fallar(id, M_OCUPADO); // se pasó la tolerancia: se rinde
                    marcar(id, false);
                } else {
                    cambiar(id, COLA, M_OCUPADO);
                    programar(id, ESPERA_OCUPADO_MS);
                }
                return;
            }
            if ("check_unconfirmed".equals(codigo)) {
                // Vuelve a empezar enseguida.
                cambiar(id, COLA, "");
                programar(id, 0);
                return;
            }
            if ("check_failed".equals(codigo) || e.status == 502) {
                // La consulta falló sin resultado: no se vuelve a pedir sola.
                fallar(id, M_SIN_RESULTADO);
                marcar(id, false);
                return;
            }
            if ("service_unavailable".equals(codigo) || e.status == 503) {
                fallar(id, M_NO_DISPONIBLE);
                marcar(id, false);
                return;
            }
            if ("check_rejected".equals(codigo) || e.status == 400) {
                fallar(id, M_RECHAZADO);
                marcar(id, false);
                return;
            }
            if (e.status == 0 || e.status == 429 || e.status >= 500) {
                errorDeRed(id, e, false);
                return;
            }
            fallar(id, M_OTRO);
            marcar(id, false); // ni reintenta ni gasta
        }

        /** Retira la confirmación guardada de la fila. */
        private void desconfirmar(String id) {
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f != null) try {
                    // explicita and precio_confirmado stay, but with confirmado false neither paso
                    // nor resolver takes the row into comprar until confirmar runs again.
                    f.put("confirmado", false);
                } catch (Exception ignored) {
                }
                guardar();
            }
        }

        // ── temporizadores ─────────────────────────────────────────────

        private void programar(String id, long ms) {
            long g;
            synchronized (cerrojo) {
                // Platform timers cannot be cancelled, so each schedule gets a new generation.
                // Only the callback carrying the current generation for the id still starts a
                // step. A later programar, or iniciar removing the entry, silently cancels the
                // older one.
                g = ++generacion;
                temporizadores.put(id, g);
            }
            plataforma.despues(ms, () -> {
                synchronized (cerrojo) {
                    Long vigente = temporizadores.get(id);
                    if (vigente == null || vigente != g) return; // quedó cancelada por otro llamado
                    temporizadores.remove(id);
                }
                iniciar(id);
            });
        }

        /** Para las comprobaciones: cuántos temporizadores siguen pendientes. */
        int temporizadoresVivos() {
            synchronized (cerrojo) {
                return temporizadores.size();
            }
        }

        /**
         * El historial se reconstruyó: el equipo con esa clave reintenta su informe por el camino normal.
         */
        void sincronizar(String clave) {
            // The clave is normalized and looked up as a row id. A missing row or empty value does
            // nothing.
            String id = LecturaImei.normalizar(clave == null ? "" : clave);
            if (id.isEmpty()) return;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f == null) return;
                String e = f.optString("estado");
                // Lo resuelto o lo que se está cobrando no se toca.
                if (LISTO.equals(e) || SIN_ID.equals(e) || COMPRANDO.equals(e)) return;
                // Se desconfirma para que nada se cobre sin un sí nuevo.
                try {
                    f.put("confirmado", false).remove("precio_confirmado");
                } catch (Exception ignored) {
                }
            }
            reintentar(id);
        }

        // ── plumbing ───────────────────────────────────────────────────

        private void fallar(String id, String motivo) {
            cambiar(id, ERROR, motivo);
            marcar(id, false); // fin: ya no gasta
        }

        /** Avisa a la app solo cuando esa fila entra o sale de la operación en curso. */
        private void marcar(String id, boolean activa) {
            String clave;
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                clave = f == null ? "" : f.optString("clave");
                // Solo el cambio real avisa: los sondeos repiten «curso».
                if (!(activa ? marcadas.add(id) : marcadas.remove(id))) return;
            }
            // Rows without a clave still update the marked set, but the app is not notified.
            if (!clave.isEmpty()) efectos.enCurso(clave, activa);
        }

        /** Todo cambio de fila guarda y avisa. */
        private void cambiar(String id, String estado, String motivo) {
            synchronized (cerrojo) {
                JSONObject f = buscar(id);
                if (f == null) return;
                poner(f, estado, motivo);
                guardar();
            }
            efectos.cambio();
        }

        private void poner(JSONObject f, String estado, String motivo) {
            try {
                f.put("estado", estado).put("motivo", motivo).put("cambio", plataforma.ahora());
                if (ERROR.equals(estado)) f.put("confirmado", false); // un reintento pide un sí nuevo
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private JSONObject buscar(String id) {
            for (JSONObject f : filas) if (id.equals(f.optString("id"))) return f;
            return null;
        }

        /** Solo se recortan las ya resueltas, al pasar el tope, empezando por las más viejas. */
        private void recortar() {
            // Rows that are active, in error or waiting for confirmation are never dropped. If
            // nothing is resolved, the list may stay above MAX_FILAS.
            for (int i = filas.size() - 1; i >= 0 && filas.size() > MAX_FILAS; i--) {
                String e = filas.get(i).optString("estado");
                if (LISTO.equals(e) || SIN_ID.equals(e)) filas.remove(i);
            }
        }

        private JSONObject copia(JSONObject f) {
            try {
                // Callers only ever get serialized copies, so changes they make never reach the
                // engine's rows.
                return new JSONObject(f.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void guardar() {
            try {
                JSONArray a = new JSONArray();
                for (JSONObject f : filas) a.put(f);
                // escribir serializes the array before returning, while cerrojo is still held, so
                // later changes to the live rows do not leak into this write.
                tienda.escribir(new JSONObject().put("filas", a));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // Al servidor se le manda el IMEI tal cual.
        private String idDe(String id) {
            return id;
        }
    }

    // ── storage ────────────────────────────────────────────────────────

    /**
     * Guarda las filas en un archivo JSON desde un hilo aparte; la última versión aceptada queda en memoria para leerla
     * sin ir al disco.
     */
    static final class Tienda {

        /**
         * The lock and the live-writer count are static, shared by every Tienda, which lets
         * esperarTodas wait for all of them.
         */
        private static final Object cerrojo = new Object();
        /** Hilos de escritura vivos, de todas las tiendas. */
        private static int vivos;

        private final File archivo;
        private String pendiente; // lo último aceptado y aún no volcado
        private String ultima; // lo último aceptado o leído
        private volatile Throwable fallo;
        private boolean escribiendo;

        Tienda(File archivo) {
            this.archivo = archivo;
        }

        JSONObject leer() {
            synchronized (cerrojo) {
                try {
                    String texto = ultima;
                    // Once anything has been written or accepted, leer returns that text without
                    // touching the disk.
                    if (texto == null) {
                        File f = archivo;
                        if (!f.isFile()) return vacio();
                        try {
                            // The loop tolerates short reads and stops early if the file shrank.
                            byte[] b = new byte[(int) f.length()];
                            FileInputStream in = new FileInputStream(f);
                            try {
                                int leido = 0;
                                while (leido < b.length) {
                                    int n = in.read(b, leido, b.length - leido);
                                    if (n < 0) break;
                                    leido += n;
                                }
                            } finally {
                                in.close();
                            }
                            texto = new String(b, StandardCharsets.UTF_8);
                        } catch (IOException e) {
                            apartar(); // the next write would otherwise replace it with an empty queue
                            return vacio();
                        }
                        try {
                            new JSONObject(texto);
                        } catch (Exception ilegible) {
                            // An unparsable or unreadable file is renamed aside with a millisecond
                            // suffix and the queue starts empty.
                            apartar();
                            return vacio();
                        }
                    }
                    JSONObject cola = new JSONObject(texto);
                    if (cola.optJSONArray("filas") == null) cola.put("filas", new JSONArray());
                    return cola;
                } catch (Exception e) {
                    return vacio();
                }
            }
        }

        private static JSONObject vacio() {
            try {
                return new JSONObject().put("filas", new JSONArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void apartar() {
            try {
                archivo.renameTo(new File(archivo.getParentFile(), archivo.getName() + ".ilegible-" + System.currentTimeMillis()));
            } catch (Exception ignored) {
            }
        }

        void escribir(JSONObject cola) {
            String texto = cola.toString();
            synchronized (cerrojo) {
                // Writes are coalesced: only the latest accepted text is pending, and each Tienda
                // runs at most one writer thread. Intermediate versions may never reach the disk.
                ultima = texto;
                pendiente = texto;
                if (!escribiendo) {
                    escribiendo = true;
                    vivos++;
                    Thread t = new Thread(this::bucle, "recepcion-disco");
                    t.setDaemon(true);
                    t.start();
                }
            }
        }

        private void bucle() {
            while (true) {
                String texto;
                synchronized (cerrojo) {
                    texto = pendiente;
                    pendiente = null;
                    // The writer exits only when nothing is pending, and notifyAll wakes esperar
                    // and esperarTodas.
                    if (texto == null) {
                        escribiendo = false;
                        vivos--;
                        cerrojo.notifyAll();
                        return;
                    }
                }
                try {
                    volcar(texto);
                    fallo = null;
                } catch (Throwable t) {
                    // El fallo queda anotado: el motor lo mira antes de cobrar, y el próximo cambio vuelve a
                    // escribir la cola entera.
                    fallo = t;
                }
            }
        }

        private void volcar(String s) throws Exception {
            // The temporary file sits in the same directory so the move stays on one filesystem.
            File nuevo = new File(archivo.getParentFile(), archivo.getName() + ".tmp");
            // Se escribe a un .tmp, se sincroniza con el disco y luego se reemplaza el archivo.
            FileOutputStream out = new FileOutputStream(nuevo);
            try {
                out.write(s.getBytes(StandardCharsets.UTF_8));
                // Syncing before the move means the replaced file holds content that is already on
                // disk.
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!reemplazar(nuevo, archivo)) {
                throw new IllegalStateException("no se pudo guardar la recepcion");
            }
        }

        /** Vuelve cuando esta tienda no tiene escrituras en marcha. */
        void esperar() {
            synchronized (cerrojo) {
                while (escribiendo) {
                    // Waiting with a 50 ms timeout re-checks the flag even if a wake-up is missed.
                    // An interrupt returns at once.
                    try { cerrojo.wait(50); } catch (InterruptedException e) { return; }
                }
            }
        }

        /** Espera a que terminen las escrituras de todas las tiendas. */
        static void esperarTodas() {
            synchronized (cerrojo) {
                while (vivos > 0) {
                    try { cerrojo.wait(50); } catch (InterruptedException e) { return; }
                }
            }
        }

        /** El último error de escritura, si lo hubo: cuando se vuelve a grabar bien, queda en null. */
        Throwable fallo() {
            return fallo;
        }

        /** Reemplazo atómico; si no se puede, un rename común. */
        static boolean reemplazar(File nuevo, File archivo) {
            try {
                Files.move(
                        nuevo.toPath(),
                        archivo.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
                return true;
            } catch (Throwable ignored) {
                // renameTo reports failure by returning false, which volcar turns into an
                // exception recorded in fallo.
                return nuevo.renameTo(archivo);
            }
        }
    }
}
