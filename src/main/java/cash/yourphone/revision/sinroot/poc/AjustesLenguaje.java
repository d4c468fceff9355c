package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** El lenguaje de impresión y el ancho del cabezal, guardados por dispositivo: Bluetooth por
 *  MAC ("lng:<mac>") y red por dirección ("lng:red:<dirección>"). Sin Android: todo lo
 *  guardado pasa por {@link Almacen}. */
final class AjustesLenguaje {

    /**
     * These strings are stored under "lng:…" keys. Changing one orphans what is already saved.
     */
    static final String TSPL = "tspl";
    static final String ZPL = "zpl";
    static final String ESCPOS = "escpos";
    static final String CPCL = "cpcl";
    static final String DETONGER = "detonger";

    /** Anchos de cabezal en mm y sus puntos, posición a posición. */
    static final int[] CABEZAL_MM = {58, 80, 104};
    /**
     * Parallel to CABEZAL_MM: same index, e.g. 80 mm is 576 dots.
     */
    static final int[] CABEZAL_PUNTOS = {384, 576, 832};

    /** Los dos valores de la clave "conexion"; "red" es además la clave de la dirección. */
    static final String RED = "red";
    static final String BT = "bt";

    /** Dónde se guardan los ajustes. */
    interface Almacen {
        String leer(String clave, String predeterminado);
        void escribir(String clave, String valor);
        boolean leerBool(String clave, boolean predeterminado);
        void escribirBool(String clave, boolean valor);
        /** Las claves que hoy hay guardadas. */
        Set<String> claves();
        void borrar(String clave);
    }

    private final Almacen almacen;
    /** Si se ofrece el lenguaje Detonger. */
    private final boolean hayDetonger;

    /** Las claves de los lenguajes que se pueden elegir. */
    static String[] lenguajes(boolean conDetonger) {
        // Detonger is listed only when offered, so lenguaje() reads a stored "detonger" as ""
        // otherwise.
        return conDetonger ? new String[]{TSPL, ZPL, ESCPOS, CPCL, DETONGER}
                : new String[]{TSPL, ZPL, ESCPOS, CPCL};
    }

    AjustesLenguaje(Almacen almacen, boolean hayDetonger) {
        this.almacen = almacen;
        this.hayDetonger = hayDetonger;
        // Migration runs first, so the cleanup sees the keys it wrote.
        migrar();
        limpiarHuerfanas();
    }

    /** Una sola vez: pasa el viejo ajuste "tipo" a un lenguaje por dispositivo (la MAC y la
     *  dirección de red guardadas) y deduce de él la conexión si todavía no hay una. */
    private void migrar() {
        if (almacen.leerBool("migrado65", false)) return;
        // The flag is set before the work, so a run cut short is never repeated.
        almacen.escribirBool("migrado65", true);
        String tipo = almacen.leer("tipo", TSPL);
        String mac = almacen.leer("mac", "");
        String red = almacen.leer(RED, "").trim();
        if (!mac.isEmpty() && almacen.leer("lng:" + mac, "").isEmpty()) {
            // An old "tipo" of "red" with a Detonger Bluetooth name also counts as having seen
            // one.
            boolean vioDetonger = tipo.equals(DETONGER)
                    || (tipo.equals(RED) && esDetonger(almacen.leer("nombre", "")));
            // "detonger" is written only when it is offered. Otherwise the MAC gets TSPL.
            almacen.escribir("lng:" + mac, vioDetonger && hayDetonger ? DETONGER : TSPL);
        }
        if (!red.isEmpty() && almacen.leer("lng:red:" + red, "").isEmpty()) {
            almacen.escribir("lng:red:" + red, TSPL);
        }
        if (almacen.leer("conexion", "").isEmpty()) {
            // Only an old "tipo" of "red" gives a network connection. Anything else, including the
            // default "tspl", gives Bluetooth.
            almacen.escribir("conexion", tipo.equals(RED) ? RED : BT);
        }
    }

    /** Una sola vez: borra las claves "lng:red:…" que no son de la dirección guardada. */
    private void limpiarHuerfanas() {
        if (almacen.leerBool("huerfanas65", false)) return;
        almacen.escribirBool("huerfanas65", true);
        // With no saved address this is "lng:red:", so every network language key is deleted.
        String actual = "lng:red:" + almacen.leer(RED, "").trim();
        // Iterates over a copy because keys are deleted during the loop.
        for (String k : new ArrayList<>(almacen.claves())) {
            if (k.startsWith("lng:red:") && !k.equals(actual)) almacen.borrar(k);
        }
        if (almacen.leer(RED, "").trim().isEmpty()) almacen.borrar("lng:red:");
    }

    boolean enRed() { return almacen.leer("conexion", BT).equals(RED); }
    void enRed(boolean v) { almacen.escribir("conexion", v ? RED : BT); }

    String mac() { return almacen.leer("mac", ""); }

    /** La dirección guardada de la impresora en red. */
    String red() { return almacen.leer(RED, "").trim(); }

    /** Si la conexión activa tiene destino: Bluetooth necesita una MAC, red una dirección. */
    boolean hayDispositivo() {
        return enRed() ? !red().isEmpty() : !mac().isEmpty();
    }

    /** La clave del dispositivo activo — Bluetooth por MAC, red por dirección. */
    String id() { return enRed() ? "red:" + red() : mac(); }

    /** El lenguaje guardado para el dispositivo activo; "" si no hay dispositivo o si lo
     *  guardado no es uno de los lenguajes ofrecidos. */
    String lenguaje() {
        if (!hayDispositivo()) return "";
        String v = almacen.leer("lng:" + id(), "");
        for (String l : lenguajes(hayDetonger)) if (l.equals(v)) return v;
        return "";
    }

    /** Guarda el lenguaje del dispositivo activo; false si no hay dispositivo. */
    boolean lenguaje(String lng) {
        if (!hayDispositivo()) return false;
        // The value is not checked against lenguajes() here. An unknown one reads back as "".
        almacen.escribir("lng:" + id(), lng);
        return true;
    }

    /** Una IPv4 o un nombre de host con al menos un punto, con puerto opcional (1–65535). */
    static boolean direccionValida(String t) {
        if (t == null) return false;
        String host = t.trim();
        // The last colon splits the port, e.g. "printer.local:9100". An empty port, 0 or above
        // 65535 fails.
        int c = host.lastIndexOf(':');
        if (c >= 0) {
            String p = host.substring(c + 1);
            if (!p.matches("[0-9]{1,5}")) return false;
            int n = Integer.parseInt(p);
            if (n < 1 || n > 65535) return false;
            host = host.substring(0, c);
        }
        // 253 characters is the longest host allowed.
        if (host.isEmpty() || host.length() > 253) return false;
        // IPv4: cuatro números de hasta tres cifras y hasta 255.
        if (host.matches("[0-9]+(\\.[0-9]+){3}")) {
            for (String octeto : host.split("\\."))
                if (octeto.length() > 3 || Integer.parseInt(octeto) > 255) return false;
            return true;
        }
        // Solo números y puntos sin ser una IPv4 completa: no vale.
        if (host.matches("[0-9.]+")) return false;
        // Un nombre necesita al menos un punto y etiquetas válidas.
        if (!host.contains(".")) return false;
        // The -1 limit keeps empty labels, so "a..b" and a trailing dot fail. Each label has 1–63
        // characters and no edge hyphen.
        for (String etiqueta : host.split("\\.", -1))
            if (!etiqueta.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) return false;
        return true;
    }

    /** Si lo escrito difiere de lo guardado (sin contar espacios de los bordes). */
    static boolean borradorSinGuardar(String borrador, String guardado) {
        // A null draft never counts as unsaved, and a null saved value counts as "".
        return borrador != null
                && !borrador.trim().equals(guardado == null ? "" : guardado.trim());
    }

    /** Me apunto a una dirección ya conocida, sin validarla. */
    void seleccionarRed(String destino) {
        almacen.escribir(RED, destino == null ? "" : destino.trim());
    }

    /** Me olvido de la dirección elegida. Su lenguaje NO se borra. */
    void otraRed() {
        almacen.escribir(RED, "");
    }

    /** Guarda una dirección válida; si reemplaza a otra y la nueva no tiene lenguaje,
     *  le pasa el de la anterior. false si la dirección no vale. */
    boolean guardarRed(String destino) {
        // Trimmed before validating, and stored trimmed.
        String host = destino == null ? "" : destino.trim();
        if (!direccionValida(host)) return false;
        String anterior = red();
        almacen.escribir(RED, host);
        // The language moves, not copies: only when the new address has none and the old one had
        // one, and the old key is then deleted.
        if (!anterior.isEmpty() && !anterior.equals(host)
                && almacen.leer("lng:red:" + host, "").isEmpty()) {
            String lng = almacen.leer("lng:red:" + anterior, "");
            if (!lng.isEmpty()) {
                almacen.escribir("lng:red:" + host, lng);
                almacen.borrar("lng:red:" + anterior);
            }
        }
        return true;
    }

    /** Me quedo con un aparato Bluetooth (su MAC y su nombre). */
    void elegir(String mac, String nombre) {
        almacen.escribir("mac", mac);
        almacen.escribir("nombre", nombre == null ? "" : nombre);
        // Un Detonger reconocido sin lenguaje elegido queda en el suyo.
        if (hayDetonger && !enRed() && lenguaje().isEmpty() && esDetonger(nombre)) lenguaje(DETONGER);
    }

    /** Si el nombre Bluetooth es el de un Detonger. */
    static boolean esDetonger(String nombre) {
        // Case-insensitive prefix: "dp23" or "Detonger X" match.
        return nombre != null && nombre.matches("(?i)^(DP[0-9]|DETONGER|DOTHAN).*");
    }

    /** Aviso cuando a un Detonger se le eligió TSPL. */
    static boolean avisoDetonger(String nombre, String lenguaje, boolean hayDetonger) {
        return hayDetonger && esDetonger(nombre) && TSPL.equals(lenguaje);
    }

    /** El lenguaje que sugiere el nombre del aparato; "" si no lo reconozco. */
    static String sugerir(String nombre, boolean hayDetonger) {
        if (nombre == null) return "";
        String n = nombre.trim();
        // Detonger is checked first, so its names never fall into the later groups.
        if (hayDetonger && esDetonger(n)) return DETONGER;
        if (n.matches("(?i)^(ZEBRA|ZD[0-9]|ZT[0-9]|ZQ[0-9]|GK4|GX4|GC4|ZP[0-9]).*")) return ZPL;
        if (n.matches("(?i)^(TSC|TTP|TDP|TE[0-9]|DA[0-9]|ML[0-9]|ALPHA-[0-9]).*")) return TSPL;
        if (n.matches("(?i)^(POS-?[0-9]|MPT|MTP|RPP[0-9]|PT-?210|BLUETOOTH PRINTER).*")) return ESCPOS;
        return "";
    }

    /** Puntos de un ancho en mm; si el ancho no está en la lista, los del más ancho. */
    static int cabezalPuntos(int mm) {
        for (int i = 0; i < CABEZAL_MM.length; i++) if (CABEZAL_MM[i] == mm) return CABEZAL_PUNTOS[i];
        // An unlisted width gets 832 dots, those of 104 mm.
        return CABEZAL_PUNTOS[CABEZAL_PUNTOS.length - 1];
    }

    /** El ancho que se deduce del nombre: 58 si trae "58" suelto o es una PT-210, 80 si trae
     *  "80" suelto; 0 si no se deduce. */
    static int cabezalSugerido(String nombre) {
        if (nombre == null) return 0;
        String n = nombre.trim();
        // "58" must stand apart from other digits: "POS-58" gives 58 and "5800" does not. 58 is
        // tested before 80, so "58/80" gives 58.
        if (n.matches("(?i).*(^|[^0-9])58([^0-9].*|$)") || n.matches("(?i)^PT-?210.*")) return 58;
        if (n.matches("(?i).*(^|[^0-9])80([^0-9].*|$)")) return 80;
        return 0;
    }

    /** El ancho sin otra pista: siempre el más angosto (el parámetro no se usa). */
    static int cabezalPorDefecto(int anchoDelServidor) {
        return CABEZAL_MM[0];
    }

    /** ¿El dispositivo activo ya tiene cabezal guardado? */
    boolean cabezalElegido() {
        return !almacen.leer("cab:" + id(), "").isEmpty();
    }

    /** Ancho en mm del cabezal del dispositivo activo: el guardado; si no, el sugerido por el
     *  nombre (solo por Bluetooth); si tampoco, {@link #cabezalPorDefecto(int)}. */
    int cabezalMm(int porDefecto) {
        // A stored value that is not a listed width is ignored.
        String guardado = almacen.leer("cab:" + id(), "");
        for (int mm : CABEZAL_MM) {
            if (String.valueOf(mm).equals(guardado)) return mm;
        }
        // The stored name is the Bluetooth one, so no suggestion is made in network mode.
        int sugerido = enRed() ? 0 : cabezalSugerido(almacen.leer("nombre", ""));
        if (sugerido != 0) return sugerido;
        return cabezalPorDefecto(porDefecto);
    }

    /** Guarda el cabezal del dispositivo activo, si lo hay. */
    void elegirCabezal(int mm) {
        // Without an active device nothing is saved.
        if (hayDispositivo()) almacen.escribir("cab:" + id(), String.valueOf(mm));
    }

    static List<String> lista(boolean conDetonger) {
        // A fixed-size list over the array: add and remove fail.
        return Arrays.asList(lenguajes(conDetonger));
    }
}
