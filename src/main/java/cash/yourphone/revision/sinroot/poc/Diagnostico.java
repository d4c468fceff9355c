/*
 * Reads hardware, repair, MDM and storage details from a USB-connected iPhone by running helper
 * binaries through an Ejecutor and parsing their XML plist output into maps and lists. leer drives
 * the whole sequence and fills a single Resultado. The steps are the device info read, the repair
 * report, cloud configuration and profiles, ioreg entries, a full IOService tree and disk usage.
 * The parsed trees are walked by nodos, and ioreg, informeReparaciones and mediciones turn
 * matching keys into per-piece evidence or validated display values. Every helper call goes
 * through salida, so a failed or timed-out binary becomes a null result rather than an exception.
 */
package cash.yourphone.revision.sinroot.poc;

import android.util.Xml;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

// Lectura sin root de un iPhone conectado por USB mediante los binarios
// libideviceinfo_bin.so, libidevicediagnostics_bin.so y libmcinstall_bin.so.
// Todo el trabajo queda acotado por un presupuesto absoluto de tiempo.
final class Diagnostico {

    /* ---------------------------------------------------------------
       tipos
       --------------------------------------------------------------- */
    static final class Pieza {
        /**
         * id is the key in Resultado.piezas; nombre is the display label chosen by pieza from
         * NOMBRES, the report name or the id itself.
         */
        final String id, nombre;
        /**
         * identidadLeida is set by ioreg when a serial or panel id for this piece is found;
         * reparacionDeclarada is set only by informeReparaciones for entries under RepairHistory.
         */
        boolean identidadLeida, reparacionDeclarada;
        /**
         * Each entry is filled by evidencia, which drops exact duplicates and stops adding after
         * 64 entries.
         */
        final List<String[]> evidencias = new ArrayList<String[]>(); // fuente, llave, valor

        Pieza(String id, String nombre) { this.id = id; this.nombre = nombre; }

        /**
         * A piece counts as an incident when the repair report listed it under IssueComponents or
         * UnsealedComponents, because informeReparaciones stores those as keys like
         * "IssueComponents.State".
         */
        boolean incidencia() {
            for (String[] e : evidencias)
                if (e[1].startsWith("IssueComponents.") || e[1].startsWith("UnsealedComponents.")) return true;
            return false;
        }
    }

    /**
     * Accumulates everything leer gathers; the maps are insertion-ordered so display order follows
     * the order in which values were first stored.
     */
    static final class Resultado {
        final Map<String, Pieza> piezas = new LinkedHashMap<String, Pieza>();
        /**
         * Both metric maps go from a stable key such as "ciclos" to a two-element array of label
         * and formatted value.
         */
        final Map<String, String[]> bateria = new LinkedHashMap<String, String[]>();
        final Map<String, String[]> almacenamiento = new LinkedHashMap<String, String[]>();
        /**
         * Human-readable names of reads that failed or were skipped after the deadline.
         */
        final List<String> fallidas = new ArrayList<String>();
        String modeloRegulatorio, organizacion, fechaPlaca;
        /**
         * These stay null when the corresponding query was not answered, so null means unknown
         * rather than false.
         */
        Boolean supervisado, mdmInscrito;
        Integer perfiles;
        boolean informeLeido, cloudLeida;
        /**
         * Elapsed wall-clock time of the whole leer call, set just before it returns.
         */
        long ms;

        /**
         * Checks are ordered: enrolment wins, then any supervision or profile sign gives
         * "revisar", and "no" requires an acknowledged cloud read with enrolment false, zero
         * profiles and supervision not true. For example supervisado=null, perfiles=0,
         * cloudLeida=true and mdmInscrito=false gives "no", while perfiles=null falls through to
         * "no_leido".
         */
        String mdmEstado() {
            if (Boolean.TRUE.equals(mdmInscrito))                            return "si";
            if (Boolean.TRUE.equals(supervisado) || (perfiles != null && perfiles > 0)) return "revisar";
            if (cloudLeida && Boolean.FALSE.equals(mdmInscrito) && perfiles != null && perfiles.intValue() == 0 && !Boolean.TRUE.equals(supervisado)) return "no";
            return "no_leido";
        }
        /**
         * Ignores mdmInscrito and cloudLeida; "Sin indicios locales" needs supervision explicitly
         * false and a profile count of exactly zero.
         */
        String textoMdm() {
            if (Boolean.TRUE.equals(supervisado)) return "Supervisi\u00f3n detectada";
            if (perfiles != null && perfiles > 0) return "Perfiles presentes";
            if (Boolean.FALSE.equals(supervisado) && perfiles != null && perfiles.intValue() == 0) return "Sin indicios locales";
            return "No determinado";
        }
        /**
         * Both counters scan all pieces on each call, so they reflect the evidence present at that
         * moment.
         */
        int reparaciones() { int n = 0; for (Pieza p : piezas.values()) if (p.reparacionDeclarada) n++; return n; }
        int incidencias()  { int n = 0; for (Pieza p : piezas.values()) if (p.incidencia()) n++; return n; }
    }

    /**
     * Runs a binary path with a timeout and arguments and returns its output; salida turns any
     * exception it throws into null.
     */
    interface Ejecutor { String correr(String binario, int timeout, String... args) throws Exception; }

    /* ---------------------------------------------------------------
       parser de plist XML → Map/List
       --------------------------------------------------------------- */
    static Object plist(String salida) {
        if (salida == null) return null;
        // Any text printed before the XML declaration, or before the plist element when there is
        // no declaration, is skipped. Output with neither yields null.
        int ini = salida.indexOf("<?xml");
        if (ini < 0) ini = salida.indexOf("<plist");
        if (ini < 0) return null;
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(salida.substring(ini)));
            int ev;
            // Advances to the first start tag other than the plist wrapper, which is the root
            // value; reaching the end of the document first means an empty plist and returns null.
            do { ev = p.next(); if (ev == XmlPullParser.END_DOCUMENT) return null; }
            while (!(ev == XmlPullParser.START_TAG && !p.getName().equals("plist")));
            // Any parse or I/O exception anywhere in the tree discards the whole result as null.
            return valor(p);
        } catch (Exception e) { return null; }
    }

    @SuppressWarnings("unchecked")
    private static Object valor(XmlPullParser p) throws Exception {
        // Called with the parser on a start tag and returns with it on that element's end tag, so
        // callers can keep reading siblings.
        String tag = p.getName();
        switch (tag) {
            case "dict": {
                Map<String,Object> m = new LinkedHashMap<String,Object>();
                // A dict alternates key and value elements; llave holds the pending key and is
                // cleared after each value. A value with no preceding key is parsed to keep the
                // parser in step, then dropped, and a repeated key overwrites the earlier value.
                String llave = null;
                while (true) {
                    int ev = p.next();
                    // Nested dicts consume their own end tags in the recursive call, so the first
                    // closing dict seen here belongs to this level.
                    if (ev == XmlPullParser.END_TAG && p.getName().equals("dict")) return m;
                    if (ev != XmlPullParser.START_TAG) continue;
                    if (p.getName().equals("key")) { llave = p.nextText(); }
                    else {
                        Object v = valor(p);
                        if (llave != null) m.put(llave, v);
                        llave = null;
                    }
                }
            }
            case "array": {
                List<Object> l = new ArrayList<Object>();
                while (true) {
                    int ev = p.next();
                    if (ev == XmlPullParser.END_TAG && p.getName().equals("array")) return l;
                    // Text and end tags of children are skipped; only start tags become elements,
                    // kept in document order.
                    if (ev == XmlPullParser.START_TAG) l.add(valor(p));
                }
            }
            case "string": return p.nextText();
            case "integer":
                // A malformed integer is stored as null rather than aborting the plist.
                try { return Long.parseLong(p.nextText().trim()); } catch (NumberFormatException e) { return null; }
            case "real":
                try { return Double.parseDouble(p.nextText().trim()); } catch (NumberFormatException e) { return null; }
            // The empty true and false elements still produce an end-tag event, and next()
            // consumes it so the caller resumes after the element.
            case "true":  p.next(); return Boolean.TRUE;
            case "false": p.next(); return Boolean.FALSE;
            default:      return p.nextText(); // data, date, etc.
        }
    }

    /**
     * Returns the value cast to a string-keyed map, or null for anything else including null.
     */
    @SuppressWarnings("unchecked")
    static Map<String,Object> dict(Object v) { return (v instanceof Map) ? (Map<String,Object>) v : null; }

    // recorre todos los mapas/listas anidados, con tope de nodos y de profundidad
    @SuppressWarnings("unchecked")
    static List<Map<String,Object>> nodos(Object raiz) {
        // Iterative depth-first walk using an explicit stack, returning every map found at any
        // depth; lists are traversed but not returned. Hitting either limit on a popped item ends
        // the whole walk, keeping what was collected so far.
        final int MAX_NODOS = 200_000, MAX_PROF = 64;
        List<Map<String,Object>> out = new ArrayList<Map<String,Object>>();
        ArrayDeque<Object[]> pila = new ArrayDeque<Object[]>();
        // Each stack entry pairs a value with its depth, the root being depth 0.
        pila.push(new Object[]{ raiz, 0 });
        int n = 0;
        while (!pila.isEmpty()) {
            Object[] t = pila.pop();
            // n counts every popped map or list, so the cap bounds total work even for trees made
            // mostly of lists.
            if (++n > MAX_NODOS || (Integer) t[1] > MAX_PROF) break;
            Object cur = t[0];
            if (cur instanceof Map) {
                Map<String,Object> m = (Map<String,Object>) cur;
                out.add(m);
                // Map children are pushed in iteration order and therefore popped in reverse
                // order.
                for (Object v : m.values())
                    if (v instanceof Map || v instanceof List) pila.push(new Object[]{ v, (Integer) t[1] + 1 });
            } else if (cur instanceof List) {
                List<Object> l = (List<Object>) cur;
                // List elements are pushed from last to first so they are popped, and visited, in
                // their original order.
                for (int i = l.size() - 1; i >= 0; i--)
                    if (l.get(i) instanceof Map || l.get(i) instanceof List)
                        pila.push(new Object[]{ l.get(i), (Integer) t[1] + 1 });
            }
        }
        return out;
    }

    /* ---------------------------------------------------------------
       nombres de las piezas + llaves de seriales de ioreg por pieza
       --------------------------------------------------------------- */
    private static final LinkedHashMap<String, String> NOMBRES = new LinkedHashMap<String, String>();
    /**
     * Maps an ioreg key that carries a serial to the piece it identifies; BatterySerialNumber and
     * Serial both point at the battery.
     */
    private static final LinkedHashMap<String, String> SERIALES = new LinkedHashMap<String, String>();
    static {
        // Flat pairs of piece id and display label, read two at a time below.
        String[] pares = {
            "bateria", "Bater\u00eda", "pantalla", "Pantalla", "camaras", "M\u00f3dulos de c\u00e1mara",
            "camara_principal", "C\u00e1mara principal", "camara_tele", "Teleobjetivo",
            "camara_ultra", "Ultra gran angular", "camara_frontal", "C\u00e1mara frontal",
            "face_id", "Face ID / TrueDepth", "face_id_ir", "C\u00e1mara infrarroja",
            "face_id_proyector", "Proyector de puntos", "lidar", "LiDAR",
            "placa", "Placa l\u00f3gica", "cristal_trasero", "Cristal trasero", "touch_id", "Touch ID"
        };
        for (int i = 0; i < pares.length; i += 2) NOMBRES.put(pares[i], pares[i + 1]);

        String[] paresSeriales = {
            "BatterySerialNumber", "bateria", "Serial", "bateria",
            "BackCameraModuleSerialNumString", "camara_principal",
            "BackTeleCameraModuleSerialNumString", "camara_tele",
            "BackSuperWideCameraModuleSerialNumString", "camara_ultra",
            "FrontCameraModuleSerialNumString", "camara_frontal",
            "FrontIRCameraModuleSerialNumString", "face_id_ir",
            "FrontIRStructuredLightProjectorSerialNumString", "face_id_proyector",
            "JasperSNUM", "lidar"
        };
        for (int i = 0; i < paresSeriales.length; i += 2) SERIALES.put(paresSeriales[i], paresSeriales[i + 1]);
    }

    /**
     * Top-level arrays of the repair report that informeReparaciones scans, in this order.
     */
    private static final String[] LISTAS = {
        "RepairHistory", "DCSignedComponents", "IssueComponents", "UnsealedComponents" };
    /**
     * Validation or authenticity keys recorded as evidence whenever present in any ioreg map,
     * whatever their value.
     */
    private static final String[] FLAGS = {
        "CmClValidationStatus", "CmPMValidationStatus", "FCClValidationStatus",
        "IsAuthentic", "IsTrusted", "RomeoStatus", "SavageDATFileStatus", "YonkersDATFileStatus" };
    /**
     * Battery counters kept as evidence, but only when the parser produced an integer.
     */
    private static final String[] NUMEROS_BATERIA = {
        "CycleCount", "DesignCapacity", "NominalChargeCapacity", "AppleRawMaxCapacity" };

    private static String idInforme(String nombre) {
        // Matching ignores spaces and case, so "Back Camera" becomes "backcamera" and maps to
        // camara_principal. Names with no case here return null and are given an otro_ id by the
        // caller.
        switch (nombre.replace(" ", "").toLowerCase(Locale.ROOT)) {
            case "battery":      return "bateria";
            case "display":      return "pantalla";
            case "camera":       return "camaras";
            case "backcamera":   return "camara_principal";
            case "frontcamera":  return "camara_frontal";
            case "faceid":
            case "truedepthcamera": return "face_id";
            case "touchid":      return "touch_id";
            case "logicboard":   return "placa";
            case "backglass":    return "cristal_trasero";
        }
        return null;
    }

    /**
     * Returns the existing piece or creates it, keeping the total at 64 pieces. Once full, unknown
     * ids get null and callers must check for that.
     */
    private static Pieza pieza(Resultado r, String id, String nombre) {
        Pieza p = r.piezas.get(id);
        if (p == null && r.piezas.size() < 64) {
            // The fixed label from NOMBRES takes priority over a name passed in, which in turn
            // beats the raw id.
            String n = NOMBRES.containsKey(id) ? NOMBRES.get(id) : (nombre != null ? nombre : id);
            p = new Pieza(id, n); r.piezas.put(id, p);
        }
        return p;
    }

    /**
     * Records one source/key/value triple against a piece, creating the piece if needed; nothing
     * happens when the piece cap is reached.
     */
    private static void evidencia(Resultado r, String id, String fuente, String llave, Object valor) {
        Pieza p = pieza(r, id, null);
        if (p == null) return;
        // A null value is stored as the text "sin valor" so it can still be compared and shown.
        String v = valor == null ? "sin valor" : String.valueOf(valor);
        // An identical triple already present is ignored, so walking the same tree twice adds
        // nothing.
        for (String[] e : p.evidencias)
            if (e[0].equals(fuente) && e[1].equals(llave) && e[2].equals(v)) return;
        if (p.evidencias.size() < 64) p.evidencias.add(new String[]{ fuente, llave, v });
    }

    /* ---------------------------------------------------------------
       LECTURA PRINCIPAL: presupuestoMs es el tope absoluto desde el inicio;
       pasado el tope, las consultas restantes se omiten.
       --------------------------------------------------------------- */
    static Resultado leer(final Ejecutor sh, final String bin, String modelo, long presupuestoMs) {
        // Each query runs in a fixed order and stores its findings in r as it goes, so a timeout
        // leaves earlier results intact.
        long ini = System.currentTimeMillis();
        // tope is only checked before starting a step, so a call already running can go past it by
        // up to its own timeout. The first info read, the repair report and disk usage run without
        // any deadline check.
        long tope = ini + presupuestoMs;
        Resultado r = new Resultado();
        // piezas que siempre se muestran, en este orden
        final String[] CATALOGO = { "bateria", "pantalla", "camaras", "camara_frontal", "face_id" };
        // Creating these pieces first puts them at the front of the insertion-ordered map even
        // when no evidence for them arrives.
        for (String k : CATALOGO) pieza(r, k, null);

        Map<String,Object> inf = dict(plist(salida(sh, bin + "/libideviceinfo_bin.so", 20, "-x")));
        // An empty map lets the per-key fallback and equipo run even when the full read failed.
        if (inf == null) inf = new LinkedHashMap<String,Object>();
        // llaves que faltan en la lectura completa se piden una a una
        for (String kx : new String[]{ "RegulatoryModelNumber", "MLBSerialNumber" }) {
            // A key is fetched individually only when it is missing and there is time left; only a
            // string answer is accepted.
            if (inf.get(kx) == null && System.currentTimeMillis() < tope) {
                Object vx = plist(salida(sh, bin+"/libideviceinfo_bin.so", 10, "-k", kx, "-x"));
                if (vx instanceof String) inf.put(kx, vx);
            }
        }
        // Must run after the fallback reads, since the board date depends on MLBSerialNumber.
        equipo(r, inf);

        // informe de reparaciones (com.apple.corerepair)
        Map<String,Object> rr = dict(plist(salida(sh, bin + "/libideviceinfo_bin.so", 15, "-q", "com.apple.corerepair", "-k", "RepairReport", "-x")));
        // The report is fetched without a deadline check; a failure is only noted in fallidas and
        // the remaining steps continue.
        if (rr == null) r.fallidas.add("Informe de reparaciones");
        else { r.informeLeido = true; informeReparaciones(r, rr); }

        // MDM / supervisión
        if (System.currentTimeMillis() < tope) {
            // The reply is used only when its Status is "Acknowledged"; any other reply, or none,
            // is recorded as a failed MDM configuration read.
            Map<String,Object> inst = dict(plist(salida(sh, bin + "/libmcinstall_bin.so", 12, "GetCloudConfiguration")));
            if (inst != null && "Acknowledged".equals(inst.get("Status"))) {
                Map<String,Object> cc = dict(inst.get("CloudConfiguration"));
                // IsSupervised is copied only when it is a real boolean, leaving supervisado null
                // otherwise.
                if (cc != null && cc.get("IsSupervised") instanceof Boolean) r.supervisado = (Boolean) cc.get("IsSupervised");
                // Marks that the cloud configuration answered, which mdmEstado needs before it can
                // report "no".
                r.cloudLeida = true;
                Object cfgUrl = cc == null ? null : cc.get("ConfigurationURL");
                // Enrolment is assumed when the MDM profile is marked non-removable or a non-blank
                // ConfigurationURL exists; a missing CloudConfiguration dict gives false.
                r.mdmInscrito = (cc != null && Boolean.TRUE.equals(cc.get("IsMDMUnremovable")))
                        || (cfgUrl instanceof String && !((String) cfgUrl).trim().isEmpty());
                Object org = cc == null ? null : cc.get("OrganizationName");
                if (org instanceof String && !((String) org).trim().isEmpty()) {
                    String nombreOrg = ((String) org).trim();
                    // The organisation name is trimmed and cut to 60 characters.
                    r.organizacion = nombreOrg.length() > 60 ? nombreOrg.substring(0, 60) : nombreOrg;
                }
            } else r.fallidas.add("MDM (configuraci\u00f3n)");
            Map<String,Object> pl = dict(plist(salida(sh, bin + "/libmcinstall_bin.so", 12, "GetProfileList")));
            if (pl != null && "Acknowledged".equals(pl.get("Status"))) {
                Map<String,Object> md = dict(pl.get("ProfileMetadata"));
                // An acknowledged reply without ProfileMetadata counts as zero profiles; otherwise
                // the count is the number of entries in that dict.
                r.perfiles = md == null ? 0 : md.size();
            } else r.fallidas.add("MDM (perfiles)");
        }

        // entradas de ioreg: fuente → servicio
        boolean pearlGot = false;
        // Each pair is an evidence source label and the ioreg service queried for it; the label
        // decides how ioreg and mediciones treat the tree.
        String[][] entradasIoreg = { {"panel","AppleCLCD2"}, {"touch","multi-touch"},
                             {"battery","IOPMPowerSource"}, {"pearl","ApplePearlSEPDriver"} };
        for (String[] pe : entradasIoreg) {
            // Past the deadline the raw source label is recorded as failed and the entry is
            // skipped.
            if (System.currentTimeMillis() >= tope) { r.fallidas.add(pe[0]); continue; }
            Object z = plist(salida(sh, bin + "/libidevicediagnostics_bin.so", 15, "ioregentry", pe[1]));
            // The battery has a second service name that is tried when the first yields nothing.
            if (z == null && pe[0].equals("battery"))
                z = plist(salida(sh, bin + "/libidevicediagnostics_bin.so", 15, "ioregentry", "AppleSmartBattery"));
            // A missing pearl entry is not reported as a failure because the mesa driver is tried
            // afterwards as an alternative.
            if (z == null) { if (!pe[0].equals("pearl")) r.fallidas.add(nombreFuente(pe[0])); continue; }
            if (pe[0].equals("pearl")) pearlGot = true;
            ioreg(r, pe[0], z);
            // The battery tree feeds both evidence and the displayed battery metrics.
            if (pe[0].equals("battery")) mediciones(r, "battery", dict(z), modelo);
        }
        // The mesa driver is queried only when pearl returned nothing and there is time left, and
        // its result is used silently.
        if (!pearlGot && System.currentTimeMillis() < tope) {
            Object z = plist(salida(sh, bin + "/libidevicediagnostics_bin.so", 15, "ioregentry", "AppleMesaSEPDriver"));
            if (z != null) ioreg(r, "mesa", z);
        }
        // The full IOService tree gets the longest timeout; skipping it for lack of time is
        // reported the same as a failed read.
        Object ior = (System.currentTimeMillis() < tope) ? plist(salida(sh, bin + "/libidevicediagnostics_bin.so", 40, "ioreg", "IOService")) : null;
        if (ior != null) {
            ioreg(r, "ioservice", ior);
            TreeSet<String> camIds = new TreeSet<String>(), nvmeIds = new TreeSet<String>();
            // Node names in the full tree select the camera and storage controller entries to
            // query individually afterwards.
            for (Map<String, Object> m : nodos(ior)) {
                Object name = m.get("name");
                if (!(name instanceof String)) continue;
                String n = (String) name;
                // Matches names like "AppleH10CamIn"; the TreeSet removes duplicates and sorts
                // them, so the first two alphabetically are used.
                if (n.matches("AppleH\\d+CamIn")) camIds.add(n);
                // Matches names such as "AppleANS2Controller" or "AppleEmbeddedNVMeController".
                if (n.matches("Apple(?:ANS[A-Za-z0-9]*|EmbeddedNVMe)Controller")) nvmeIds.add(n);
            }
            // como máximo dos entradas de cámara y dos de almacenamiento
            int nCam = 0; for (String id : camIds) { if (nCam++ >= 2 || System.currentTimeMillis() >= tope) break;
                Object cm = plist(salida(sh, bin + "/libidevicediagnostics_bin.so", 15, "ioregentry", id));
                if (cm != null) ioreg(r, "cameras", cm); }
            // Storage entries go to mediciones, not ioreg, so they add display values but no piece
            // evidence.
            int nNvme = 0; for (String id : nvmeIds) { if (nNvme++ >= 2 || System.currentTimeMillis() >= tope) break;
                Map<String,Object> nv = dict(plist(salida(sh, bin + "/libidevicediagnostics_bin.so", 15, "ioregentry", id)));
                if (nv != null) mediciones(r, "storage", nv, modelo); }
        } else r.fallidas.add("M\u00f3dulos del equipo");

        // Disk usage is queried without a deadline check and a failure is not recorded in
        // fallidas.
        Map<String,Object> du = dict(plist(salida(sh, bin + "/libideviceinfo_bin.so", 15, "-q", "com.apple.disk_usage", "-x")));
        if (du != null) mediciones(r, "disk_usage", du, modelo);
        r.ms = System.currentTimeMillis() - ini;
        return r;
    }

    /**
     * Turns a source label into the name stored in fallidas; unknown labels are returned
     * unchanged.
     */
    private static String nombreFuente(String fuente) {
        switch (fuente) {
            case "panel":   return "Panel";
            case "touch":   return "Pantalla";
            case "battery": return "Bater\u00eda";
            default:        return fuente;
        }
    }

    /**
     * Collapses every failure of the executor, including timeouts, into null, which plist then
     * passes through as null.
     */
    private static String salida(Ejecutor sh, String bin, int timeout, String... args) {
        try { return sh.correr(bin, timeout, args); } catch (Exception e) { return null; }
    }

    private static void informeReparaciones(Resultado r, Map<String,Object> rr) {
        // Remembers the id assigned to each unrecognised name so the same name in several lists
        // lands on one piece.
        Map<String,String> otrosVistos = new LinkedHashMap<String,String>();
        for (String lista : LISTAS) {
            Object arr = rr.get(lista);
            if (!(arr instanceof List)) continue;
            for (Object o : (List<Object>) arr) {
                Map<String,Object> c = dict(o);
                if (c == null) continue;
                Object nombre = c.get("Name");
                if (!(nombre instanceof String)) continue;
                String nm = (String) nombre;
                String id = idInforme(nm);
                if (id == null) {
                    id = otrosVistos.get(nm);
                    if (id == null) {
                        // Unknown components get otro_1, otro_2 and so on in first-seen order.
                        id = "otro_" + (otrosVistos.size() + 1);
                        otrosVistos.put(nm, id);
                    }
                }
                Pieza p = pieza(r, id, nm);
                if (p == null) continue;
                // Only RepairHistory declares a repair; the other lists only add evidence.
                if (lista.equals("RepairHistory")) p.reparacionDeclarada = true;
                // The key joins list name and field, for example "IssueComponents.State", which
                // Pieza.incidencia relies on.
                evidencia(r, id, "repair_report", lista + ".State", c.get("State"));
            }
        }
    }

    /**
     * Applies every rule to every map in the tree, so the same key at several depths adds evidence
     * once per distinct value.
     */
    private static void ioreg(Resultado r, String fuente, Object raiz) {
        for (Map<String,Object> m : nodos(raiz)) {
            for (Map.Entry<String,String> se : SERIALES.entrySet()) {
                // The generic "Serial" key appears in many drivers, so it is trusted as the
                // battery serial only inside the battery entry.
                if (se.getKey().equals("Serial") && !fuente.equals("battery")) continue; // Serial = solo batería
                Object v = m.get(se.getKey());
                // Only a non-empty string value counts as a read serial.
                if (v instanceof String && !((String) v).isEmpty()) pieza(r, se.getValue(), null).identidadLeida = true;
            }
            // A panel id of any type marks the display as identified, but only from the panel
            // entry.
            if (fuente.equals("panel") && m.get("Panel_ID") != null) pieza(r, "pantalla", null).identidadLeida = true;

            // IsAuthentic and IsTrusted are filed under the display; all other flags are filed
            // under the camera modules.
            for (String f : FLAGS)
                if (m.containsKey(f))
                    evidencia(r, (f.equals("IsAuthentic") || f.equals("IsTrusted")) ? "pantalla" : "camaras", fuente, f, m.get(f));

            if (fuente.equals("battery")) {
                for (String k : NUMEROS_BATERIA)
                    if (m.get(k) instanceof Long) evidencia(r, "bateria", fuente, k, m.get(k));
            }

            // String.valueOf turns a missing name into "null", which matches neither driver test
            // below.
            String nombreDrv = String.valueOf(m.get("name"));
            // The source label or the driver name picks the sensor, so pearl data inside the full
            // IOService tree is also recognised.
            String idSensor = fuente.equals("pearl") || nombreDrv.equals("ApplePearlSEPDriver") ? "face_id"
                            : (fuente.equals("mesa") || nombreDrv.startsWith("AppleMesa")) ? "touch_id" : null;
            // Any key ending in "selftestresult", whatever its case, is recorded under the single
            // key SelfTestResult when its value is an integer.
            if (idSensor != null)
                for (Map.Entry<String,Object> e : m.entrySet())
                    if (e.getKey().toLowerCase(Locale.ROOT).endsWith("selftestresult") && e.getValue() instanceof Long)
                        evidencia(r, idSensor, fuente, "SelfTestResult", e.getValue());
        }
    }

    // ---------------------------------------------------------------
    //  MÉTRICAS: batería y almacenamiento. Cada valor se valida por tipo y rango;
    //  lo que no pasa la validación no se muestra.
    // ---------------------------------------------------------------
    private static Object ruta(Map<String,Object> m, String... llaves) {
        // Follows the keys through nested maps; any missing level or non-map value yields null.
        Object v = m;
        for (String k : llaves) v = (v instanceof Map) ? ((Map<?,?>) v).get(k) : null;
        return v;
    }

    /**
     * Stores the value only when it is an integer within min..max inclusive; the unit is appended
     * after a space, so 85 with "%" becomes "85 %".
     */
    private static void entero(Map<String,String[]> out, String clave, String etiqueta,
                               Object v, long min, long max, String unidad) {
        if (v instanceof Long && (Long) v >= min && (Long) v <= max)
            out.put(clave, new String[]{ etiqueta, v + (unidad.isEmpty() ? "" : " " + unidad) });
    }

    /**
     * Rejects non-strings and blank text, removes control characters and limits the shown text to
     * 120 characters.
     */
    private static void texto(Map<String,String[]> out, String clave, String etiqueta, Object v) {
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            String s = ((String) v).replaceAll("\\p{Cntrl}", "").trim();
            out.put(clave, new String[]{ etiqueta, s.length() > 120 ? s.substring(0, 120) : s });
        }
    }

    /**
     * Negative or non-integer values are ignored.
     */
    private static void bytes(Map<String,String[]> out, String clave, String etiqueta, Object v) {
        if (v instanceof Long && (Long) v >= 0) {
            long b = (Long) v;
            // Decimal gigabytes lose trailing zeros, so 128000000000 gives "128 GB" and
            // 255960000000 gives "255.96 GB". Smaller values use binary mebibytes, e.g. 1500000
            // gives "1.4 MiB", and under 1048576 the raw byte count is shown.
            String s = b >= 1_000_000_000L ? String.format(Locale.ROOT, "%.3f GB", b / 1e9).replaceAll("\\.?0+ GB", " GB")
                     : b >= 1_048_576L    ? String.format(Locale.ROOT, "%.1f MiB", b / 1_048_576.0)
                     : b + " bytes";
            out.put(clave, new String[]{ etiqueta, s });
        }
    }

    /**
     * The source label picks the target map and the keys read; an unknown label stores nothing.
     */
    private static void mediciones(Resultado out, String fuente, Map<String,Object> raiz, String modelo) {
        if (raiz == null) return;
        Map<String,String[]> m;
        if (fuente.equals("battery")) {
            m = out.bateria;
            // ciclos y carga actual (CurrentCapacity en %)
            entero(m, "ciclos", "Ciclos", raiz.get("CycleCount"), 0, 1_000_000, "");
            entero(m, "carga_pct", "Carga actual", raiz.get("CurrentCapacity"), 0, 100, "%");
            // capacidades: se prefiere el valor de BatteryData si es válido
            Map<String,Object> bd = dict(raiz.get("BatteryData"));
            String[][] saludBat = { {"diseno_mah","DesignCapacity","Capacidad de dise\u00f1o"},
                                    {"nominal_mah","NominalChargeCapacity","Capacidad nominal"},
                                    {"plena_mah","AppleRawMaxCapacity","Capacidad plena bruta"} };
            for (String[] s : saludBat) {
                Object v = raiz.get(s[1]);
                // The nested value replaces the top-level one only if it is itself valid; either
                // way entero applies the same 1..200000 range.
                if (bd != null && bd.get(s[1]) instanceof Long
                        && ((Long) bd.get(s[1])) >= 1 && ((Long) bd.get(s[1])) <= 200_000) v = bd.get(s[1]);
                entero(m, s[0], s[2], v, 1, 200_000, "mAh");
            }
            // Full charge capacity is read only from BatteryData, with no top-level fallback.
            entero(m, "carga_completa_mah", "Capacidad de carga completa",
                   ruta(raiz, "BatteryData", "FullChargeCapacity"), 1, 200_000, "mAh");
            // temperatura (centésimas de grado) y voltaje (mV)
            Object temp = raiz.get("Temperature");
            // Values are hundredths of a degree, so 3050 is shown as "30.5 °C"; outside -50 to 120
            // °C nothing is stored.
            if (temp instanceof Long && (Long) temp >= -5000 && (Long) temp <= 12000)
                m.put("temperatura_c", new String[]{ "Temperatura",
                    String.format(Locale.ROOT, "%.1f \u00b0C", ((Long) temp) / 100.0) });
            Object volt = raiz.get("Voltage");
            // Millivolts are shown in volts, e.g. 4200 becomes "4.200 V".
            if (volt instanceof Long && (Long) volt >= 0 && (Long) volt <= 20_000)
                m.put("voltaje_v", new String[]{ "Voltaje", String.format(Locale.ROOT, "%.3f V", ((Long) volt) / 1000.0) });
            // Primer uso: segundos desde 2001-01-01 UTC, mostrado como mes/año.
            Object firstUse = ruta(raiz, "BatteryData", "DateOfFirstUse");
            if (firstUse instanceof Long && (Long) firstUse > 0) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.clear(); cal.set(2001, Calendar.JANUARY, 1);
                // For example a value of 700000000 seconds lands in March 2023 and is shown as
                // "03/2023".
                long ms = cal.getTimeInMillis() + (Long) firstUse * 1000L;
                // A date later than the current time is dropped.
                if (ms <= System.currentTimeMillis())
                    m.put("primer_uso", new String[]{ "Primer uso (mes/a\u00f1o)",
                        new SimpleDateFormat("MM/yyyy", Locale.ROOT){{setTimeZone(TimeZone.getTimeZone("UTC"));}}.format(new Date(ms)) });
            }
            // Fabricación estimada solo en iPhone18,2, a partir de los caracteres 3 y 4 del
            // serial en base 34 (alfabeto sin 'I' ni 'O').
            Object serial = raiz.get("Serial");
            // Requires at least five characters because indices 3 and 4 are read.
            if ("iPhone18,2".equals(modelo) && serial instanceof String && ((String) serial).length() >= 5) {
                String s = (String) serial, abc = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";
                // indexOf returns -1 for characters outside the alphabet, including lowercase
                // letters, and then nothing is stored.
                int a = abc.indexOf(s.charAt(3)), b = abc.indexOf(s.charAt(4));
                if (a >= 0 && b >= 0) {
                    // The result is taken as days since 1970-01-01 and formatted in UTC, so the
                    // day does not shift with the device's zone. A date later than now is dropped.
                    long ms = (a * 1156L + b * 35L) * 86_400_000L;
                    if (ms <= System.currentTimeMillis())
                        m.put("fabricacion_estimada", new String[]{ "Fabricaci\u00f3n estimada desde el serial",
                            new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT){{setTimeZone(TimeZone.getTimeZone("UTC"));}}.format(new Date(ms)) });
                }
            }
        } else if (fuente.equals("storage")) {
            // Storage controller details live mostly under the nested "Controller Characteristics"
            // dict.
            m = out.almacenamiento;
            texto(m, "modelo", "Modelo", raiz.get("Model Number"));
            texto(m, "fabricante_nand", "Fabricante NAND", ruta(raiz, "Controller Characteristics", "vendor-name"));
            texto(m, "chip", "Chip", ruta(raiz, "Controller Characteristics", "chip-id"));
            texto(m, "nand", "Nombre NAND", ruta(raiz, "Controller Characteristics", "nand-marketing-name"));
            // Bits per cell is shown only when it is an integer from 1 to 8.
            entero(m, "bits_celda", "Bits por celda", ruta(raiz, "Controller Characteristics", "default-bits-per-cell"), 1, 8, "");
            texto(m, "firmware", "Firmware", ruta(raiz, "Controller Characteristics", "firmware-version"));
            texto(m, "msp", "Versi\u00f3n MSP", ruta(raiz, "Controller Characteristics", "msp-version"));
            texto(m, "estado_nand", "Estado comunicado", raiz.get("AppleNANDStatus"));
            bytes(m, "capacidad_bytes", "Capacidad f\u00edsica", ruta(raiz, "Controller Characteristics", "capacity"));
        } else if (fuente.equals("disk_usage")) {
            // Disk usage values share the storage map but use their own keys, so they do not
            // overwrite controller values.
            m = out.almacenamiento;
            bytes(m, "disco_bytes", "Capacidad total (sistema)", raiz.get("TotalDiskCapacity"));
            bytes(m, "sistema_bytes", "Capacidad del sistema", raiz.get("TotalSystemCapacity"));
            bytes(m, "datos_bytes", "Capacidad de datos", raiz.get("TotalDataCapacity"));
            bytes(m, "total_disponible_bytes", "Total disponible", raiz.get("TotalDataAvailable"));
        }
    }

    // ---------------------------------------------------------------
    //  Info del equipo: modelo regulatorio y fecha de la placa derivada del MLB
    //  (solo iPhone8,x a iPhone16,x).
    // ---------------------------------------------------------------
    private static void equipo(Resultado r, Map<String,Object> info) {
        // Only an uppercase A followed by exactly four digits is kept as the regulatory model.
        if (info.get("RegulatoryModelNumber") instanceof String && ((String) info.get("RegulatoryModelNumber")).matches("A[0-9]{4}")) r.modeloRegulatorio = (String) info.get("RegulatoryModelNumber");

        // The board date needs product type, serial number and MLB serial all present as strings;
        // otherwise only the regulatory model is set.
        Object producto = info.get("ProductType"), seriePrincipal = info.get("SerialNumber"), mlb = info.get("MLBSerialNumber");
        if (!(producto instanceof String) || !(seriePrincipal instanceof String) || !(mlb instanceof String)) return;
        Matcher pi = Pattern.compile("iPhone([0-9]+),([0-9]+)").matcher((String) producto);
        // The product major number must be 8 to 16, the serial exactly 10 characters and the MLB
        // serial 16 or 18 characters.
        if (!pi.matches() || Integer.parseInt(pi.group(1))<8 || Integer.parseInt(pi.group(1))>=17 || ((String) seriePrincipal).length() != 10 || !(((String) mlb).length() == 16 || ((String) mlb).length() == 18)) return;

        // código de 4 dígitos: año, semana (2 dígitos) y día
        int off = ((String) mlb).length() == 18 ? 2 : 3;
        // The four-digit code starts at offset 2 in an 18-character MLB serial and at offset 3 in
        // a 16-character one.
        String codigo = ((String) mlb).substring(off, off + 4);
        // Any non-digit in the code leaves fechaPlaca unset.
        if (!codigo.matches("[0-9]{4}")) return;
        // dígito de año: 5-9 → 2015-2019, 0-4 → 2020-2024
        int anio = (codigo.charAt(0) - '0') + 2010, semana = Integer.parseInt(codigo.substring(1, 3)), diaSerial = codigo.charAt(3) - '0';
        // For example code "1234" gives 2011, moved to 2021, with week 23 and day 4.
        if (anio < 2015) anio += 10;

        Calendar hoy = Calendar.getInstance();
        // A year later than the current one, a week outside 1..53 or a day outside 1..7 rejects
        // the code.
        if (semana < 1 || semana > 53 || diaSerial < 1 || diaSerial > 7 || anio > hoy.get(Calendar.YEAR)) return;
        Calendar fecha = Calendar.getInstance(); fecha.clear(); fecha.set(anio, Calendar.JANUARY, 1, 0, 0, 0);
        // Moves back to the start of the week holding January 1, then forward by the week and day.
        // For "1234", January 1 2021 is a Friday (DAY_OF_WEEK 6), so 161 - 5 + 4 - 7 = 153 days
        // are added, giving 03/06/2021.
        fecha.add(Calendar.DAY_OF_YEAR, semana * 7 - (fecha.get(Calendar.DAY_OF_WEEK) - 1) + diaSerial - 7);
        // A result before January 1 of the year is rejected, and one spilling into the next year
        // is clamped to December 31.
        if (fecha.get(Calendar.YEAR) < anio) return; else if (fecha.get(Calendar.YEAR) > anio) { fecha.clear(); fecha.set(anio, Calendar.DECEMBER, 31); }
        // Dates before 2015 or after the current moment are discarded.
        if (fecha.get(Calendar.YEAR) < 2015 || fecha.after(hoy)) return;
        // Formatted in the device's default time zone, since the calendar was built from
        // Calendar.getInstance.
        r.fechaPlaca = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(fecha.getTime());
    }
}
