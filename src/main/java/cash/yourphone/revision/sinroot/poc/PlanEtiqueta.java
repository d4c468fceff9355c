/*
 * Builds a printable label plan from JSON with a small private parser: size, rotation, gap, copies
 * and a list of elements whose boxes are in millimetres. puntos turns millimetres into printer
 * dots at 203 per inch. caja turns an element's box into paper coordinates for a rotation of 90 or
 * 270, and leaves it unchanged for any other value. escalar returns a copy with sizes multiplied
 * by a factor.
 */
package cash.yourphone.revision.sinroot.poc;

/**
 * Plan de impresión de una etiqueta, leído de su JSON: medidas en mm, giro, hueco, copias y
 * los elementos a imprimir.
 */
final class PlanEtiqueta {

    /**
     * puntos divides by 25.4 mm per inch: 25.4 mm is 203 dots, and 50 mm is 399.6, which rounds to
     * 400.
     */
    static final double PPP = 203; // puntos por pulgada
    final double anchoMm, altoMm, huecoMm;
    final int giro, copias;
    final java.util.List<Elem> elementos = new java.util.ArrayList<>();

    private PlanEtiqueta(double ancho, double alto, int giro, double hueco, int copias) {
        anchoMm = ancho;
        altoMm = alto;
        this.giro = giro;
        huecoMm = hueco;
        // A missing or zero "copias" reads as 0 through num, and this makes it one copy.
        this.copias = Math.max(1, copias); // al menos una copia
    }

    /** Milímetros a puntos al PPP de la impresora. */
    static int puntos(double mm) {
        return (int) Math.round(mm * PPP / 25.4);
    }

    /** La etiqueta de papel ya girada (90/270 ponen el ancho en vertical). */
    private boolean girado() {
        // Only 90 and 270 swap width and length; 180 or any other value is laid out as if
        // unrotated.
        return giro == 90 || giro == 270;
    }

    int papelAncho() {
        return puntos(girado() ? altoMm : anchoMm);
    }

    int papelLargo() {
        return puntos(girado() ? anchoMm : altoMm);
    }

    /** La caja (x, y, ancho, alto) en puntos sobre el papel, según el giro. */
    int[] caja(int px, int py, int pw, int ph) {
        // Example: a 50×30 mm label at 90 has papelAncho puntos(30) = 240; box (10, 20, 100, 40)
        // becomes (240−20−40, 10, 40, 100) = (180, 10, 40, 100).
        if (giro == 90) return new int[]{papelAncho() - py - ph, px, ph, pw};
        // Same label at 270: papelLargo is puntos(50) = 400, so (10, 20, 100, 40) becomes (20,
        // 400−10−100, 40, 100) = (20, 290, 40, 100).
        if (giro == 270) return new int[]{py, papelLargo() - px - pw, ph, pw};
        return new int[]{px, py, pw, ph};
    }

    /** Atajo para los elementos del plan: el Elem en mm, la caja ya girada en puntos. */
    int[] caja(Elem e) {
        // Each value is rounded on its own, so x plus width in dots can differ by one from
        // puntos(x + ancho).
        return caja(puntos(e.x), puntos(e.y), puntos(e.ancho), puntos(e.alto));
    }

    /** El plan a otra escala. */
    PlanEtiqueta escalar(double f) {
        // Only sizes and text height are scaled; the gap, rotation and copy count are kept as they
        // are.
        PlanEtiqueta p = new PlanEtiqueta(anchoMm * f, altoMm * f, giro, huecoMm, copias);
        for (Elem e : elementos) {
            Elem c = new Elem();
            c.t = e.t;
            c.texto = e.texto;
            c.alinear = e.alinear;
            c.negrita = e.negrita;
            c.x = e.x * f;
            c.y = e.y * f;
            c.ancho = e.ancho * f;
            c.alto = e.alto * f;
            c.textoAlto = e.textoAlto * f;
            p.elementos.add(c);
        }
        return p;
    }

    static final class Elem {
        String t = "", texto = "", alinear = "";
        boolean negrita;
        // Caja en mm + altura del tipo.
        double x, y, ancho, alto, textoAlto;
    }

    /** Lee el plan de su JSON; un JSON corrupto lanza IllegalArgumentException. */
    static PlanEtiqueta de(String json) {
        Object raiz = new Lector(json).valor();
        // The root must be a JSON object; a list, string or number at the top is rejected here.
        if (!(raiz instanceof java.util.Map)) throw new IllegalArgumentException("plan corrupto");
        @SuppressWarnings("unchecked") java.util.Map<String, Object> m =
                (java.util.Map<String, Object>) raiz;
        PlanEtiqueta p = new PlanEtiqueta(num(m.get("ancho_mm")), num(m.get("alto_mm")),
                (int) num(m.get("giro")), num(m.get("hueco_mm")), (int) num(m.get("copias")));
        Object listaElementos = m.get("elementos");
        if (listaElementos instanceof java.util.List) {
            for (Object o : (java.util.List<?>) listaElementos) {
                // Each list entry is taken as an object; an entry that is not one makes this cast
                // throw ClassCastException.
                @SuppressWarnings("unchecked") java.util.Map<String, Object> em =
                        (java.util.Map<String, Object>) o;
                Elem e = new Elem();
                e.t = str(em.get("t"));
                e.texto = str(em.get("texto"));
                e.alinear = str(em.get("alinear"));
                e.x = num(em.get("x"));
                e.y = num(em.get("y"));
                e.ancho = num(em.get("ancho"));
                e.alto = num(em.get("alto"));
                e.textoAlto = num(em.get("texto_alto"));
                // Bold only for the literal true; strings like "true" or numbers leave it false.
                e.negrita = Boolean.TRUE.equals(em.get("negrita"));
                p.elementos.add(e);
            }
        }
        return p;
    }

    private static double num(Object v) {
        // The parser returns every number as Double, so integer JSON values arrive here too;
        // anything else counts as 0.
        return v instanceof Double ? (Double) v : 0;
    }

    private static String str(Object v) {
        return v instanceof String ? (String) v : "";
    }

    /** Lector mínimo de JSON: mapa, lista, cadena, número, bool y null. */
    private static final class Lector {
        private final String s;
        /**
         * Cursor shared by all recursive calls to valor and cadena; each call leaves it just past
         * what it read.
         */
        private int p = 0;

        Lector(String s) {
            this.s = s;
        }

        private void blancos() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        }

        Object valor() {
            blancos();
            // Empty or whitespace-only input, or input ending where a value is expected, fails
            // here.
            if (p >= s.length()) throw new IllegalArgumentException("plan corrupto");
            char c = s.charAt(p);
            if (c == '{') {
                p++;
                java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
                blancos();
                if (s.charAt(p) == '}') {
                    p++;
                    return m;
                }
                for (; ; ) {
                    blancos();
                    String k = cadena();
                    blancos();
                    // p++ consumes the character even when it is not the colon, so the error
                    // refers to the token after the key.
                    if (s.charAt(p++) != ':') throw new IllegalArgumentException("plan corrupto");
                    // LinkedHashMap keeps key order, and a repeated key keeps only its last value.
                    m.put(k, valor());
                    blancos();
                    // After each member only a comma or a closing brace is accepted; a trailing
                    // comma then fails in cadena on the next key.
                    char sep = s.charAt(p++);
                    if (sep == '}') return m;
                    if (sep != ',') throw new IllegalArgumentException("plan corrupto");
                }
            }
            if (c == '[') {
                p++;
                java.util.List<Object> l = new java.util.ArrayList<>();
                blancos();
                if (s.charAt(p) == ']') {
                    p++;
                    return l;
                }
                for (; ; ) {
                    l.add(valor());
                    blancos();
                    char sep = s.charAt(p++);
                    if (sep == ']') return l;
                    if (sep != ',') throw new IllegalArgumentException("plan corrupto");
                }
            }
            if (c == '"') return cadena();
            if (s.startsWith("true", p)) {
                p += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", p)) {
                p += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", p)) {
                p += 4;
                return null;
            }
            // Número: el resto del token.
            int ini = p;
            while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
            // Double.valueOf throws NumberFormatException, a subclass of IllegalArgumentException,
            // for tokens such as "1-2", so bad numbers fail like other corrupt input.
            if (ini == p) throw new IllegalArgumentException("plan corrupto");
            return Double.valueOf(s.substring(ini, p));
        }

        private String cadena() {
            if (s.charAt(p) != '"') throw new IllegalArgumentException("plan corrupto");
            p++;
            StringBuilder b = new StringBuilder();
            for (; ; ) {
                // The loop stops only at an unescaped quote; an unterminated string runs past the
                // end and charAt throws.
                char c = s.charAt(p++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(p++);
                switch (e) {
                    case '"', '\\', '/' -> b.append(e);
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        // Takes exactly four hex digits as one char, so characters outside the
                        // basic plane arrive as two escapes appended in order.
                        b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                        p += 4;
                    }
                    // An unknown escape keeps just the character after the backslash.
                    default -> b.append(e);
                }
            }
        }
    }
}
