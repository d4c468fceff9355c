/*
 * Parses, validates and writes back a label layout stored as JSON: a head list, upper and lower
 * rows of tokens from a fixed catalog, per-token title flags, and qr and number switches. leer
 * runs the nested Json parser, then checks every token list against the catalog with ids and
 * region, which share one seen-set and one counter of skipped unknown tokens across all three
 * regions. aTexto writes a layout in a fixed key order, so two layouts can be compared by their
 * text. decidir and actualizarCopia turn a stored text into a three-state Decision and the copy to
 * keep.
 */
package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Estructura de la etiqueta: qué tokens se imprimen y en qué región.
 *
 * Tres regiones configurables, en este orden:
 *   cabeza  — lista simple de tokens.
 *   upper   — filas de tokens.
 *   lower   — filas de tokens.
 *
 * Cada región lleva tokens de un catálogo cerrado. La lectura es estricta:
 * o el JSON es válido, conocido y dentro del tope, o se devuelve null.
 */
final class EstructuraEtiqueta {

    /**
     * Written as the "v" key by aTexto, while leer checks the literal 1.0, so the two must change
     * together for written text to read back.
     */
    static final int VERSION = 1;
    /** Tope de longitud del texto guardado. */
    static final int TEXTO_MAX = 16384;

    static final int NIVEL_DATOS = 2;

    /**
     * Catálogo cerrado: id del token y si lleva título propio ("1") o no ("0").
     */
    private static final String[][] TOKENS = {
            {"color",          "1"}, {"region",         "0"}, {"ios",             "1"},
            {"serial",         "1"}, {"grade",          "1"}, {"damages",         "1"},
            {"icloud",         "1"}, {"knox",           "1"}, {"blacklist",       "1"},
            {"summary",        "1"},
            {"mdm",            "1"}, {"parts",          "0"},
            {"repairs",        "1"}, {"warranty",       "1"}, {"warranty_until",  "1"},
            {"battery",        "1"}, {"cycles",         "1"}, {"usb",            "1"},
            {"date",           "0"},
            {"seller",         "1"}, {"source",         "1"}, {"purchase_date",   "1"},
            {"buyer",          "1"}
    };

    /** Tokens que señalan riesgo del dispositivo. */
    static boolean esRiesgo(String id) {
        // leer uses these four ids through llevaRiesgo to reject a layout that dropped unknown
        // tokens and kept none of them.
        return "icloud".equals(id) || "blacklist".equals(id) || "mdm".equals(id)
                || "knox".equals(id);
    }

    private static boolean conocido(String id) {
        // Linear, case-sensitive scan of the catalog, so "Serial" is not known.
        for (String[] t : TOKENS) if (t[0].equals(id)) return true;
        return false;
    }

    /** Si el token admite desactivar su título; los desconocidos, sí. */
    private static boolean tieneTituloPropio(String id) {
        // Returns the catalog's second column; leer only calls this with catalog ids.
        for (String[] t : TOKENS) {
            if (t[0].equals(id)) return t[1].equals("1");
        }
        return true;
    }

    /**
     * Default rows stay within the limits leer enforces: 5 of at most 8 upper rows, and no row
     * over 8 tokens.
     */
    private static final List<List<String>> DEFECTO_UPPER = filas(
            new String[]{"serial"},
            new String[]{"grade", "damages"},
            new String[]{"icloud", "knox", "blacklist", "summary"},
            new String[]{"warranty", "warranty_until"},
            new String[]{"mdm", "parts", "repairs"});

    private static final List<List<String>> DEFECTO_LOWER = filas(
            new String[]{"battery", "cycles"},
            new String[]{"usb", "date"});

    /**
     * Fields are only set by the private constructor, which is called only for DEFECTO and at the
     * end of leer; both wrap the lists and map as unmodifiable.
     */
    final List<String> cabeza;
    final List<List<String>> arriba;
    final List<List<String>> abajo;
    /** token → true imprime su título; ausente = true. */
    final Map<String, Boolean> titulos;
    /**
     * Written as "qr" and "number" by aTexto.
     */
    final boolean qr;
    final boolean numero;

    private EstructuraEtiqueta(List<String> cabeza,
                               List<List<String>> arriba,
                               List<List<String>> abajo,
                               Map<String, Boolean> titulos,
                               boolean qr,
                               boolean numero) {
        this.cabeza = cabeza;
        this.arriba = arriba;
        this.abajo = abajo;
        this.titulos = titulos;
        this.qr = qr;
        this.numero = numero;
    }

    /**
     * A missing key counts as true; leer and DEFECTO fill every catalog id, so a miss happens only
     * for ids outside the catalog.
     */
    boolean titulo(String id) {
        Boolean v = titulos.get(id);
        return v == null || v;
    }

    /** Todos los tokens de las regiones, en orden. */
    List<String> ids() {
        // Builds a fresh flattened list on each call, so contiene allocates and scans linearly.
        List<String> out = new ArrayList<String>(cabeza);
        for (List<String> f : arriba) out.addAll(f);
        for (List<String> f : abajo) out.addAll(f);
        return out;
    }

    boolean contiene(String id) {
        return ids().contains(id);
    }

    /**
     * Wraps each row and then the outer list; Arrays.asList stays backed by the given arrays.
     */
    private static List<List<String>> filas(String[]... grupos) {
        List<List<String>> out = new ArrayList<List<String>>();
        for (String[] g : grupos) {
            out.add(Collections.unmodifiableList(Arrays.asList(g)));
        }
        return Collections.unmodifiableList(out);
    }

    static EstructuraEtiqueta defecto() {
        return DEFECTO;
    }

    /**
     * Must stay below TOKENS, DEFECTO_UPPER and DEFECTO_LOWER: static fields initialize in text
     * order, and moving this higher would build the default from null values.
     */
    private static final EstructuraEtiqueta DEFECTO = new EstructuraEtiqueta(
            Collections.unmodifiableList(Arrays.asList("color", "region",
                    "ios")),
            DEFECTO_UPPER, DEFECTO_LOWER,
            Collections.unmodifiableMap(todosConTitulo()), true, true);

    private static Map<String, Boolean> todosConTitulo() {
        Map<String, Boolean> m = new LinkedHashMap<String, Boolean>();
        for (String[] t : TOKENS) m.put(t[0], true);
        return m;
    }

    /** ¿Es justo la estructura por defecto? Se compara la forma canónica. */
    boolean esDefecto() {
        // Whitespace and key order in the source JSON do not matter; token order, title flags, qr
        // and number do.
        return aTexto().equals(DEFECTO.aTexto());
    }

    /**
     * Lee la estructura guardada. null = ausente o malformada.
     */
    static EstructuraEtiqueta leer(String texto) {
        // The length cap runs before parsing, so oversized input never reaches the parser.
        if (texto == null || texto.isEmpty() || texto.length() > TEXTO_MAX) return null;
        Object raiz = Json.leer(texto);
        if (!(raiz instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) raiz;
        Object v = m.get("v");
        // Json turns every number into a Double, so 1, 1.0 and 1e0 all pass, while "1" or true
        // fail.
        if (!(v instanceof Double) || ((Double) v) != 1.0) return null; // v1 estricto
        // Shared by all three regions, so a known token may appear only once in the whole layout.
        Set<String> vistos = new LinkedHashSet<String>();
        /* Tokens desconocidos con forma válida se ignoran y se cuentan. */
        int[] callados = new int[]{0};
        // An absent or null head becomes empty; the cap of 6 counts only known tokens, so 7
        // entries with one unknown id pass.
        List<String> cabeza = ids(conDefecto(m, "head", Collections.emptyList()), vistos, callados);
        if (cabeza == null || cabeza.size() > 6) return null;
        // An absent or null region becomes empty; upper allows up to 8 rows and lower up to 6,
        // counted before empty rows are dropped.
        List<List<String>> arriba = region(conDefecto(m, "upper", Collections.emptyList()), 8, vistos, callados);
        List<List<String>> abajo = region(conDefecto(m, "lower", Collections.emptyList()), 6, vistos, callados);
        if (arriba == null || abajo == null) return null;
        /* Si se ignoró algún token, la estructura debe conservar al menos
           un token de riesgo. */
        if (callados[0] > 0 && !llevaRiesgo(cabeza, arriba, abajo)) return null;
        /* Un objeto vacío puede llegar serializado como lista vacía. */
        Object to = conDefecto(m, "titles", Collections.emptyMap());
        if (to instanceof List && ((List<?>) to).isEmpty()) to = Collections.emptyMap();
        if (!(to instanceof Map)) return null;
        Map<?, ?> ts = (Map<?, ?>) to;
        Map<String, Boolean> titulos = new LinkedHashMap<String, Boolean>();
        // Titles are rebuilt for every catalog id whatever the input holds: keys outside the
        // catalog are ignored, and a missing key defaults to 1.0, which is true.
        for (String[] t : TOKENS) {
            Object tv = ts.containsKey(t[0]) ? ts.get(t[0]) : 1.0;
            boolean conTitulo = true;
            /* Solo los tokens con título propio pueden desactivarlo. */
            if (tieneTituloPropio(t[0])) conTitulo = verdadero(tv);
            titulos.put(t[0], conTitulo);
        }
        // Unlike head or titles, a present "qr":null yields Json.NULO, which verdadero reads as
        // false; only an absent key defaults to true.
        Object qrv = m.containsKey("qr") ? m.get("qr") : true;
        /* Sin la clave, se imprime el número. */
        Object numv = m.containsKey("number") ? m.get("number") : true;
        return new EstructuraEtiqueta(
                Collections.unmodifiableList(cabeza),
                Collections.unmodifiableList(arriba),
                Collections.unmodifiableList(abajo),
                Collections.unmodifiableMap(titulos),
                verdadero(qrv), verdadero(numv));
    }

    /** Clave ausente o explícitamente nula: el default. */
    private static Object conDefecto(Map<?, ?> m, String k, Object def) {
        // Map.get gives null for an absent key and Json.NULO for a literal null; both fall back to
        // def.
        Object v = m.get(k);
        return v == null || v == Json.NULO ? def : v;
    }

    /** Acepta true, 1 y "1". */
    private static boolean verdadero(Object v) {
        // Only Boolean true, a Double exactly 1.0 or the string "1" count, so 2, 0.5 and "true"
        // are false.
        return Boolean.TRUE.equals(v) || (v instanceof Double) && ((Double) v) == 1.0 || "1".equals(v);
    }

    private static List<String> ids(Object v, Set<String> vistos, int[] callados) {
        // A non-list value or any non-string element makes the whole layout malformed.
        if (!(v instanceof List)) return null;
        List<String> out = new ArrayList<String>();
        for (Object o : (List<?>) v) {
            if (!(o instanceof String)) return null;
            String id = (String) o;
            if (!conocido(id)) {
                // Unknown ids must be a lowercase letter followed by up to 31 lowercase letters,
                // digits or underscores: "foo_bar" is skipped and counted, while "Foo" rejects the
                // layout.
                if (!id.matches("[a-z][a-z0-9_]{0,31}")) return null;
                callados[0]++; // desconocido: se ignora
                continue;
            }
            // Only known ids reach the duplicate check; a repeated unknown id is counted twice.
            if (vistos.contains(id)) return null; // duplicados: mal formada
            vistos.add(id);
            out.add(id);
        }
        return out;
    }

    /** ¿Lleva algún token de riesgo en alguna región? */
    private static boolean llevaRiesgo(List<String> cabeza,
                                       List<List<String>> arriba,
                                       List<List<String>> abajo) {
        // Same flattening as ids(), done over the lists before they are wrapped.
        List<String> todos = new ArrayList<String>(cabeza);
        for (List<String> f : arriba) todos.addAll(f);
        for (List<String> f : abajo) todos.addAll(f);
        for (String id : todos) if (esRiesgo(id)) return true;
        return false;
    }

    private static List<List<String>> region(Object v, int max,
                                             Set<String> vistos, int[] callados) {
        // max limits raw rows, including rows that are dropped later.
        if (!(v instanceof List) || ((List<?>) v).size() > max) return null;
        List<List<String>> out = new ArrayList<List<String>>();
        for (Object f : (List<?>) v) {
            List<String> fila = ids(f, vistos, callados);
            // The cap of 8 counts known tokens after unknown ones are skipped.
            if (fila == null || fila.size() > 8) return null;
            // A row left empty, even one that held only unknown ids, is dropped, so the result can
            // have fewer rows than the input.
            if (!fila.isEmpty()) out.add(Collections.unmodifiableList(fila)); // fila vacía: se descarta
        }
        return out;
    }

    /** Serialización canónica: orden fijo, claves fijas, valores explícitos. */
    String aTexto() {
        // Ids are written without escaping; every id held by a layout has passed the catalog
        // check, since leer keeps only known ids.
        StringBuilder sb = new StringBuilder("{\"v\":").append(VERSION)
                .append(",\"head\":").append(lista(cabeza))
                .append(",\"upper\":").append(filasTexto(arriba))
                .append(",\"lower\":").append(filasTexto(abajo))
                .append(",\"titles\":{");
        boolean primero = true;
        for (String[] t : TOKENS) {
            if (!primero) sb.append(',');
            primero = false;
            // Titles come out as 1 or 0 for each catalog id in catalog order, which verdadero
            // reads back through the 1.0 case, so leer(aTexto()) gives the same layout.
            sb.append('"').append(t[0]).append("\":").append(titulo(t[0]) ? 1 : 0);
        }
        // Booleans append as true or false, which the parser returns as Boolean values.
        sb.append("},\"qr\":").append(qr)
                .append(",\"number\":").append(numero).append('}');
        return sb.toString();
    }

    private static String lista(List<String> l) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(l.get(i)).append('"');
        }
        return sb.append(']').toString();
    }

    private static String filasTexto(List<List<String>> f) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < f.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(lista(f.get(i)));
        }
        return sb.append(']').toString();
    }

    /**
     * Decide el estado de la configuración: ausente si no hay, inválida si
     * no se puede leer, válida con su forma canónica si se lee.
     */
    static Decision decidir(boolean horneado, String textoActual) {
        // When horneado is false, the text is not read at all.
        if (!horneado) return new Decision(Decision.AUSENTE, "");
        EstructuraEtiqueta e = leer(textoActual);
        // Both non-valid states carry an empty text; only VALIDA carries canonical text.
        if (e == null) return new Decision(Decision.INVALIDA, "");
        return new Decision(Decision.VALIDA, e.aTexto());
    }

    /**
     * Copia a guardar: válida toma su texto; inválida la vacía; ausente
     * conserva la copia actual.
     */
    static String actualizarCopia(String copiaActual, Decision d) {
        // For example, INVALIDA clears a stored copy to "", while AUSENTE keeps the current copy,
        // or gives "" when it is null.
        if (d.estado == Decision.VALIDA) return d.texto;
        if (d.estado == Decision.INVALIDA) return "";
        return copiaActual == null ? "" : copiaActual;
    }

    /**
     * estado holds one of the three constants below.
     */
    static final class Decision {
        static final int AUSENTE = 0;
        static final int VALIDA = 1;
        static final int INVALIDA = 2;

        final int estado;
        final String texto;

        Decision(int estado, String texto) {
            this.estado = estado;
            this.texto = texto;
        }
    }

    /** El primer texto no nulo; si ninguno, cadena vacía. */
    static String elegirTexto(String deNegocio, String deNegocioVinc) {
        // Only null falls through, so an empty first text is returned as it is.
        if (deNegocio != null) return deNegocio;
        return deNegocioVinc == null ? "" : deNegocioVinc;
    }

    /** Claves a quitar cuando existe "negocio_vinc". */
    static List<String> aQuitar(List<String> deNegocioVinc) {
        // A null list or one without "negocio_vinc" gives an empty list.
        List<String> out = new ArrayList<String>();
        if (deNegocioVinc != null
                && deNegocioVinc.contains("negocio_vinc")) {
            out.add("estructura_etiqueta");
        }
        return out;
    }

    /**
     * Parser JSON mínimo con tope de profundidad. Los números son Double.
     */
    static final class Json {
        /**
         * Sentinel for a literal null, so callers can tell it apart from an absent key, for which
         * Map.get returns null.
         */
        static final Object NULO = new Object();

        private final String s;
        /**
         * Cursor shared by all the parsing methods; each one advances it past what it consumed.
         */
        private int i = 0;

        private Json(String s) {
            this.s = s;
        }

        /** null ante cualquier malformación; nunca propaga. */
        static Object leer(String s) {
            // Truncated input makes charAt or substring throw, and bad numbers throw
            // NumberFormatException; all are caught here along with the explicit
            // IllegalStateException.
            try {
                Json j = new Json(s);
                j.blancos();
                Object v = j.valor(0);
                j.blancos();
                // Content after the value, as in "{}x", gives null.
                return j.i == s.length() ? v : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * Skips only space, tab, carriage return and newline.
         */
        private void blancos() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private Object valor(int prof) {
            // The root is level 0 and each object or array adds one, so values nested more than 20
            // levels below the root throw.
            if (prof > 20) throw new IllegalStateException("profundidad");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                blancos();
                // The empty object is handled before the loop because the loop requires a key, so
                // a trailing comma such as {"a":1,} throws at the key check.
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                for (; ; ) {
                    blancos();
                    if (s.charAt(i) != '"') throw new IllegalStateException("clave");
                    String k = texto();
                    blancos();
                    if (s.charAt(i++) != ':') throw new IllegalStateException(":");
                    blancos();
                    // A repeated key overwrites the earlier value.
                    m.put(k, valor(prof + 1));
                    blancos();
                    char sep = s.charAt(i++);
                    if (sep == '}') return m;
                    if (sep != ',') throw new IllegalStateException(",");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                blancos();
                // With a trailing comma, as in [1,], valor meets ']' and throws in the number
                // branch.
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                for (; ; ) {
                    blancos();
                    l.add(valor(prof + 1));
                    blancos();
                    char sep = s.charAt(i++);
                    if (sep == ']') return l;
                    if (sep != ',') throw new IllegalStateException(",");
                }
            }
            if (c == '"') return texto();
            // A word such as "trueX" matches here, then fails at the next separator check or the
            // trailing-content check.
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return NULO;
            }
            int ini = i;
            // Scans a run of number characters and lets Double.valueOf judge it; a run such as 1-2
            // throws and is caught by leer.
            if (c == '-') i++;
            while (i < s.length() && "0123456789.eE+-".indexOf(s.charAt(i)) >= 0) i++;
            if (ini == i) throw new IllegalStateException("valor");
            return Double.valueOf(s.substring(ini, i));
        }

        private String texto() {
            StringBuilder sb = new StringBuilder();
            // Callers call this only when the cursor is on an opening quote.
            i++; // comilla
            for (; ; ) {
                char c = s.charAt(i++);
                if (c == '"') break;
                if (c != '\\') {
                    // Raw control characters below 0x20 must be escaped.
                    if (c < 0x20) throw new IllegalStateException("control");
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case '/':
                        sb.append('/');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        // Reads exactly four hex digits; fewer or non-hex characters throw, and a
                        // surrogate pair is appended as two separate chars.
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default:
                        throw new IllegalStateException("escape");
                }
            }
            return sb.toString();
        }
    }
}
