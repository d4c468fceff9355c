/*
 * Decides the card balance and the top-up wait from billing data already received, with an
 * immutable Datos value as the only state. aplicar merges each billing_state into the previous
 * Datos, importe and aviso validate its fields, and urlPermitida checks every link both on arrival
 * and again in vista and avisoVista. abrioRecarga opens a wait, debeRefrescar decides when to ask
 * again, and trasRefresco counts each refresh until the balance rises or the attempts run out. Vista is
 * the form handed to the page.
 */
package cash.yourphone.revision.sinroot.poc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lógica pura del saldo de la tarjeta y de la ventana de recarga. Solo decide
 * con datos que ya llegaron del estado SaaS: cuánto hay, desde cuándo y a
 * dónde abrir la recarga.
 */
final class Saldo {
    /** Antigüedad a partir de la cual el saldo o la última consulta piden refresco. */
    static final long REFRESCO_MS = 5 * 60_000L;
    /** Duración máxima de la espera tras abrir la recarga (24 h). */
    static final long ESPERA_MAX_MS = 24 * 60 * 60_000L;
    /** Refrescos sin subida de saldo tras los cuales se cierra la espera. */
    static final int INTENTOS_MAX = 5;
    /** Único host aceptado para enlaces de recarga y avisos. */
    static final String HOST = "recargas.example";
    // Formas aceptadas de ruta, consulta y ancla; la consulta además no puede
    // parecer un token ni nombrar un secreto.
    private static final Pattern RUTA = Pattern.compile(
            "(/[A-Za-z0-9_.-]+)+/?");
    private static final Pattern CONSULTA = Pattern.compile(
            "[A-Za-z0-9_=&.-]{1,80}");
    private static final Pattern ANCLA = Pattern.compile(
            "[A-Za-z0-9_-]{1,40}");
    /**
     * Any run of 32 or more letters, digits, underscores or hyphens in the query rejects the link.
     */
    private static final Pattern PARECE_TOKEN =
            Pattern.compile("[A-Za-z0-9_-]{32,}");
    /**
     * These words match as substrings anywhere in the query, so a parameter such as postcode=1 is
     * rejected because it contains code.
     */
    private static final Pattern PALABRA_SECRETA =
            Pattern.compile("(?i)token|access|refresh|secret|pass|verifier|code|key|auth|session");
    static boolean urlPermitida(String texto) {
        // The length must be 20 to 200 and every character printable ASCII other than space and
        // backslash; this is checked before the URI is parsed.
        if (texto == null || texto.length() < 20 || texto.length() > 200) return false;
        for (int i = 0; i < texto.length(); i++) {
            final char c = texto.charAt(i);
            if (c <= 32 || c >= 127 || c == '\\') return false;
        }
        final URI u;
        try { u = new URI(texto); }
        catch (URISyntaxException e) { return false; }
        return "https".equalsIgnoreCase(u.getScheme())
                && u.getRawUserInfo() == null
                && u.getPort() == -1
                && u.getHost() != null
                && HOST.equalsIgnoreCase(u.getHost())
                && u.getRawPath() != null
                && RUTA.matcher(u.getRawPath()).matches()
                && !u.getRawPath().contains("..")
                && (u.getRawQuery() == null || (CONSULTA.matcher(u.getRawQuery()).matches()
                        && !PARECE_TOKEN.matcher(u.getRawQuery()).find()
                        && !PALABRA_SECRETA.matcher(u.getRawQuery()).find()))
                && (u.getRawFragment() == null || ANCLA.matcher(u.getRawFragment()).matches());
    }
    /** Longitud máxima del texto de aviso que se acepta. */
    static final int AVISO_TEXTO_MAX = 400;
    /**
     * Up to nine integer digits and up to four decimals, with no sign or exponent.
     */
    private static final Pattern IMPORTE = Pattern.compile(
            "\\d{1,9}(\\.\\d{1,4})?");

    private Saldo() {}

    /**
     * Importe del estado SaaS. Número JSON o cadena con forma decimal directa:
     * sin símbolos, miles, notación científica ni valores negativos o
     * excesivos. Inválido da null, no se redondea a cero.
     */
    static Double importe(Object v) {
        final double n;
        if (v instanceof Number) {
            // Numbers skip the pattern, so negative or non-finite values are caught only by the
            // range check below.
            n = ((Number) v).doubleValue();
        } else if (v instanceof String
                && IMPORTE.matcher(((String) v).trim()).matches()) {
            n = Double.parseDouble(((String) v).trim());
        } else {
            return null;
        }
        // Example: "12.5" gives 12.5, while "1,200", "1e3", "-3" and 1.5e9 give null.
        if (Double.isNaN(n) || Double.isInfinite(n) || n < 0 || n > 1_000_000_000) return null;
        return n;
    }

    /** Importe con dos decimales, o null. */
    static String monto(Double s) {
        // Locale.ROOT keeps a dot separator: 12.5 gives "12.50".
        return s == null ? null : String.format(Locale.ROOT, "%.2f", s);
    }

    /**
     * Valida el aviso del estado SaaS. Texto vacío, demasiado largo o con
     * caracteres de control (salvo salto de línea) invalida el aviso entero.
     * El enlace se acepta solo si cumple urlPermitida; si no, se descarta y el
     * texto se muestra igual. Un nivel desconocido da el nivel suave.
     */
    static Aviso aviso(Object v) {
        if (!(v instanceof Map)) return null;
        final Map<?, ?> m = (Map<?, ?>) v;
        final Object texto = m.get("texto");
        if (!(texto instanceof String)) return null;
        final String limpio = ((String) texto).trim();
        if (limpio.isEmpty() || limpio.length() > AVISO_TEXTO_MAX) return null;
        for (int i = 0; i < limpio.length(); i++) {
            final char c = limpio.charAt(i);
            // Tabs and carriage returns invalidate the text; newline is the only character below
            // 0x20 that is allowed.
            if (c < 0x20 && c != '\n') return null;
        }
        String url = null;
        final Object u = m.get("url");
        if (u instanceof String && urlPermitida(((String) u).trim())) url = ((String) u).trim();
        final Object n = m.get("nivel");
        final String nivel = n instanceof String ? ((String) n).trim() : "";
        return new Aviso(limpio, url,
                (Aviso.SUAVE.equals(nivel) || Aviso.ROJO.equals(nivel)
                        || Aviso.ULTIMO.equals(nivel))
                        ? nivel : Aviso.SUAVE);
    }

    /**
     * Aplica al estado anterior un {@code billing_state}. Los campos ausentes
     * se conservan. El aviso se reemplaza si viene y se borra si llegan saldo o
     * recarga_url sin él. Un saldo válido toma la hora de esta recepción; uno
     * inválido queda null con hora 0. Una URL no permitida queda null.
     */
    static Datos aplicar(Datos a, Map<String, Object> datos, long ahora) {
        // A null update returns the same instance; a itself must not be null, since its fields are
        // read.
        if (datos == null) return a;
        Double saldo = a.saldo;
        long saldoMs = a.saldoMs;
        String url = a.url;
        Aviso aviso = a.aviso;
        // The aviso is decided first, from key presence alone. For example, {"saldo": "50"}
        // without aviso_tarjeta clears a previous aviso and sets saldo to 50.0, stamped with
        // ahora.
        if (datos.containsKey("aviso_tarjeta")) aviso = aviso(datos.get("aviso_tarjeta"));
        else if (datos.containsKey("saldo") || datos.containsKey("recarga_url")) aviso = null;
        if (datos.containsKey("saldo")) {
            saldo = importe(datos.get("saldo"));
            // A time of 0 with a null saldo makes debeRefrescar treat the balance as old.
            saldoMs = saldo == null ? 0 : ahora;
        }
        if (datos.containsKey("recarga_url")) {
            final Object v = datos.get("recarga_url");
            final String s = v instanceof String ? ((String) v).trim() : null;
            url = (s == null || !urlPermitida(s)) ? null : s;
        }
        // Wait fields are carried over unchanged, so an update never opens or closes a top-up
        // wait.
        return new Datos(saldo, saldoMs, url, a.abiertaMs, a.saldoAntes, a.intentos, aviso);
    }

    /** Olvida saldo y su hora; conserva enlace, aviso y espera ya abierta. */
    static Datos olvidarSaldo(Datos a) {
        return new Datos(null, 0, a.url, a.abiertaMs, a.saldoAntes, a.intentos, a.aviso);
    }

    /**
     * Aviso para la vista con su enlace revalidado; null si no está activo o
     * no hay aviso.
     */
    static Aviso avisoVista(boolean activo, Datos a) {
        if (!activo || a == null || a.aviso == null) return null;
        // urlPermitida returns false for null, so an aviso without a link stays without a button.
        final String url = urlPermitida(a.aviso.url) ? a.aviso.url : null;
        return new Aviso(a.aviso.texto, url, a.aviso.nivel);
    }

    /** Vista del saldo: inactivo o sin datos da una vista vacía; el enlace se
     *  revalida. */
    static Vista vista(boolean activo, Datos a) {
        return (!activo || a == null) ? new Vista(null, null)
                : new Vista(monto(a.saldo), urlPermitida(a.url) ? a.url : null);
    }

    /**
     * Inicia la espera de saldo actualizado, tomando el saldo actual como
     * referencia y reiniciando los intentos.
     */
    static Datos abrioRecarga(Datos a, long ahora) {
        // saldoAntes may be null when no balance is known; trasRefresco then never sees a rise, and the
        // wait closes only after INTENTOS_MAX refreshes.
        return new Datos(a.saldo, a.saldoMs, a.url, ahora, a.saldo, 0, a.aviso);
    }

    /** ¿La espera sigue viva? Abierta, no en el futuro, dentro de
     *  ESPERA_MAX_MS y con intentos por debajo de INTENTOS_MAX. */
    static boolean pendienteRecarga(Datos a, long ahora) {
        // An abiertaMs of 0 means no wait. Example: opened at T, the wait stays live until just
        // before T+24h, as long as fewer than five refreshes have been counted; a clock reading
        // earlier than T counts as not pending.
        return a != null
                && a.abiertaMs > 0
                && ahora >= a.abiertaMs
                && ahora - a.abiertaMs < ESPERA_MAX_MS
                && a.intentos < INTENTOS_MAX;
    }

    /**
     * Se refresca siempre durante una espera de recarga; fuera de ella, solo si
     * hay enlace o aviso y tanto el saldo como la última consulta son viejos.
     */
    static boolean debeRefrescar(boolean activo, Datos a, long ahora, long ultimaEmitida) {
        if (!activo || a == null) return false;
        if (pendienteRecarga(a, ahora)) return true;
        final boolean saldoViejo = a.saldo == null
                || ahora - a.saldoMs >= REFRESCO_MS
                || ahora < a.saldoMs; // reloj atrás: se trata como viejo
        // Igual que el saldo: un instante futuro (reloj atrasado) no puede
        // dejar el refresco mudo por completo.
        final boolean consultaVieja = ultimaEmitida == 0
                || ahora - ultimaEmitida >= REFRESCO_MS
                || ahora < ultimaEmitida;
        // Example with a link: a balance received four minutes ago gives no refresh, while at five
        // minutes, with the last query also five minutes old, it refreshes. Without a link or an
        // aviso there is never a refresh outside a wait.
        return (a.url != null || a.aviso != null) && saldoViejo && consultaVieja;
    }

    /**
     * Cuenta un refresco completo de la espera. Una subida del saldo o agotar
     * los intentos cierra la espera; si no, suma un intento.
     */
    static Datos trasRefresco(Datos a) {
        // Closing resets abiertaMs to 0, saldoAntes to null and intentos to 0. Example: saldoAntes
        // 100.0 with saldo 120.0 closes at once, while an unchanged 100.0 closes on the fifth
        // call, when intentos reaches 5.
        final int intentos = a.intentos + 1;
        // El margen evita tomar por subida un error de redondeo.
        return a.saldo != null && a.saldoAntes != null && a.saldo > a.saldoAntes + 1e-9
                || intentos >= INTENTOS_MAX
                ? new Datos(a.saldo, a.saldoMs, a.url, 0, null, 0, a.aviso)
                : new Datos(a.saldo, a.saldoMs, a.url, a.abiertaMs, a.saldoAntes, intentos, a.aviso);
    }

    /** Aviso de la tarjeta ya validado. {@code url} nulo cuando no la hay o
     *  no es permitida. */
    static final class Aviso {
        /** Niveles aceptados; rojo y ultimo se muestran en rojo. */
        static final String SUAVE = "suave";
        static final String ROJO = "rojo";
        static final String ULTIMO = "ultimo";

        final String texto;
        final String url;
        final String nivel;
        Aviso(String texto, String url, String nivel) { this.texto = texto; this.url = url; this.nivel = nivel; }
        /**
         * A button appears only with a link that passed urlPermitida when it was received.
         */
        boolean hayBoton() { return url != null; }
        /**
         * Both ROJO and ULTIMO count as red; only SUAVE does not.
         */
        boolean rojo() { return ROJO.equals(nivel) || ULTIMO.equals(nivel); }
    }

    /** Estado del saldo y de la espera de recarga. */
    static final class Datos {
        /**
         * The starting state: no balance, link, wait or aviso.
         */
        static final Datos VACIO = new Datos(null, 0, null, 0, null, 0);
        final Double saldo;     // null = sin saldo conocido
        final long saldoMs;     // hora en que llegó el saldo
        final String url;       // enlace de recarga
        final long abiertaMs;   // != 0 mientras la espera está abierta
        final Double saldoAntes;// saldo al abrir la recarga
        final int intentos;     // refrescos sin subida durante la espera
        final Aviso aviso;
        Datos(Double saldo, long saldoMs, String url, long abiertaMs, Double saldoAntes, int intentos) {
            this(saldo, saldoMs, url, abiertaMs, saldoAntes, intentos, null);
        }
        /**
         * All fields are final, so every change builds a new Datos and a shared instance is never
         * altered.
         */
        Datos(Double saldo, long saldoMs, String url, long abiertaMs, Double saldoAntes, int intentos, Aviso aviso) {
            this.saldo = saldo; this.saldoMs = saldoMs; this.url = url;
            this.abiertaMs = abiertaMs; this.saldoAntes = saldoAntes; this.intentos = intentos; this.aviso = aviso;
        }
    }

    /** Forma segura para salir a la página. */
    static final class Vista {
        final String saldo;     // con dos decimales
        final String url;       // solo un enlace permitido
        /**
         * vista fills this either with monto's two-decimal text and a revalidated link, or with
         * two nulls.
         */
        Vista(String saldo, String url) { this.saldo = saldo; this.url = url; }
        boolean hayBoton() { return url != null; }
    }
}
