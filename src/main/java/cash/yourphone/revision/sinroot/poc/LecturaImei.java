package cash.yourphone.revision.sinroot.poc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure reader for IMEI/serial text. Supports one bare IMEI or two
 * separate eSIMs in one line or stacked rows.
 */
final class LecturaImei {

    private LecturaImei() {
    }

    /** Luhn check digit of a 14-digit base, or -1. */
    static int digito(final String base14) {
        if (base14 == null || !base14.matches("[0-9]{14}")) {
            return -1;
        }
        int suma = 0;
        for (int i = 0; i < 14; i++) {
            int d = base14.charAt(i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            suma += d;
        }
        return (10 - suma % 10) % 10;
    }

    static boolean valido(final String imei15) {
        return imei15 != null && imei15.matches("[0-9]{15}")
                && imei15.chars().limit(14).distinct().count() != 1
                && digito(imei15.substring(0, 14)) == imei15.charAt(14) - '0';
    }

    static String completar(final String digitos) {
        if (digitos == null || !digitos.matches("[0-9]+")
                || digitos.chars().limit(14).distinct().count() == 1) {
            return "";
        }
        if (digitos.length() == 14) {
            return digitos + digito(digitos);
        }
        return valido(digitos) ? digitos : "";
    }

    private static String sinSeparadores(final String s) {
        return s == null ? "" : s.replaceAll("[ \\-.]", "");
    }

    static String entrada(final String rawTexto) {
        return completar(sinSeparadores(rawTexto));
    }

    static String reemplazoEscaner(final String esperado, final String rawTexto) {
        final String esp = sinSeparadores(esperado);
        final String det = sinSeparadores(rawTexto);
        if (valido(esp) && det.length() == 30 && det.startsWith(esp)) {
            final String segundo = det.substring(15);
            return valido(segundo) ? segundo : null;
        }
        return null;
    }

    /** Like reemplazoEscaner, but the appended part may be a valid IMEI or a serial. */
    static String reemplazoEscanerId(final String esperado, final String rawTexto) {
        final String esp = sinSeparadores(esperado);
        final String det = sinSeparadores(rawTexto).toUpperCase(java.util.Locale.ROOT);
        if (!valido(esp) || det.length() <= esp.length() || !det.startsWith(esp)) {
            return null;
        }
        final String segundo = det.substring(esp.length());
        return (valido(segundo) || esSerial(segundo)) ? segundo : null;
    }

    static String sugerencia(final String rawTexto) {
        final String s = sinSeparadores(rawTexto);
        return s.matches("[0-9]{14}") ? completar(s) : "";
    }

    static String digitoSugerido(final String rawTexto) {
        final String sugerido = sugerencia(rawTexto);
        return sugerido.isEmpty() ? "" : sugerido.substring(14);
    }

    static boolean malEscrito(final String rawTexto) {
        final String s = sinSeparadores(rawTexto);
        if (s.isEmpty()) {
            return false;
        }
        if (!s.matches("[0-9]+")) {
            return true;
        }
        return s.length() > 15 || (s.length() == 15 && !valido(s));
    }

    static boolean esSerial(final String s) {
        return s != null && s.matches("[A-Z0-9]{8,14}")
                && s.matches(".*[A-Z].*") && s.chars().distinct().count() > 1;
    }

    /** True if the text contains at least one ASCII letter. */
    private static boolean conLetras(final String raw) {
        return raw != null && raw.matches("(?s).*[A-Za-z].*");
    }

    private static String limpiarSerial(final String raw) {
        return raw == null || !raw.trim().matches("[A-Za-z0-9 \\-]+") ? ""
                : raw.replaceAll("[\\s\\-]", "").toUpperCase(java.util.Locale.ROOT);
    }

    static String identificador(final String rawTexto) {
        if (!conLetras(rawTexto)) {
            return entrada(rawTexto);
        }
        final String s = limpiarSerial(rawTexto);
        return esSerial(s) ? s : "";
    }

    static boolean malEscritoId(final String rawTexto) {
        if (!conLetras(rawTexto)) {
            return malEscrito(rawTexto);
        }
        final String s = limpiarSerial(rawTexto);
        return s.isEmpty() || s.length() > 14
                || (s.length() >= 8 && s.chars().distinct().count() == 1);
    }

    static boolean pareceImeiConLetra(final String s) {
        if (!esSerial(s) || s.length() < 13) {
            return false;
        }
        int letras = 0;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                letras++;
            }
        }
        return letras <= 2;
    }

    static String normalizar(final String rawTexto) {
        if (rawTexto == null) {
            return "";
        }
        return conLetras(rawTexto) ? rawTexto.replaceAll("[^A-Za-z0-9]", "")
                .toUpperCase(java.util.Locale.ROOT) : rawTexto.replaceAll("[^0-9]", "");
    }

    private static final String SEP =
            "[\\s:._#()\\-/]*";

    private static final String PALABRA_IMEI =
            "(?<![A-Za-z0-9])[IL1|!]ME[IL1|!]";

    static final String ESPACIOS =
            "[ \\t\\u000b\\f\\r\\u001c-\\u001f\\u00a0\\u1680\\u2000-\\u200a"
            + "\\u2028\\u2029\\u202f\\u205f\\u3000\\u0085]+";

    private static final Pattern RENGLONES = Pattern.compile("[\\r\\n\\u000b\\f\\u0085\\u2028\\u2029]+");
    private static final Pattern TOK = Pattern.compile("(?:ESIM|SIM\\s*2)\\s*" + PALABRA_IMEI
            + "|(?:2ND|SECOND|1ST)\\s*" + PALABRA_IMEI + "|" + PALABRA_IMEI
            + "|MEID|(?<![A-Za-z0-9])EID(?![A-Za-z0-9])|SERIAL(?:\\s*(?:NO|NUMBER)\\.?)?|S/N|ICCID"
            + "|(?<![A-Za-z0-9])SN(?![A-Za-z0-9])"
            + "|(?<![A-Za-z0-9])SLOT\\s*(?:2|II|1|I)(?![0-9A-Za-z])",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern COLA_S = Pattern.compile(SEP +
            "(?:0?2(?:ND)?|Z|II|B|\\u00b2|\\u2082|\\u2461)(?![0-9A-Za-z])", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLA_P = Pattern.compile(SEP +
            "(?:0?1(?:ST)?|I|\\u00b9|\\u2081|\\u2460)(?![0-9A-Za-z])", Pattern.CASE_INSENSITIVE);
    private static final Pattern COLA_SIM =
            Pattern.compile(SEP + "E?SIM(?:\\s*([12]))?(?![0-9A-Za-z])", Pattern.CASE_INSENSITIVE);
    private static final Pattern PEGADO = Pattern.compile("[^\\s:._#()\\-/0-9]");
    private static final Pattern TIRA = Pattern.compile("(?<![A-Za-z0-9])[0-9]+(?![A-Za-z0-9])");
    private static final Pattern ROTULO_INICIAL = Pattern.compile(
            "^\\s*(?:SERIAL(?:\\s*(?:NO|NUMBER))?|S/N|SN)\\.?\\s*[:#.\\-]?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ROTULO_SERIAL = Pattern.compile(
            "(?<![A-Za-z0-9])(?:SERIAL(?:\\s*(?:NO|NUMBER))?|S/N|SN)\\.?\\s*[:#.]?\\s*([A-Za-z0-9]{8,14})(?![A-Za-z0-9])",
            Pattern.CASE_INSENSITIVE);
    private static final int CI = Pattern.CASE_INSENSITIVE;

    /** Label type ('s' secondary, 'p' primary, 'u' unclear, 'x' other id) and its end offset. */
    private static int[] tipoToken(final String linea, final Matcher m) {
        final String t = m.group().toUpperCase(java.util.Locale.ROOT).replaceAll("\\s+", "");
        final int end = m.end();
        if (t.matches("(?:ESIM|SIM2).*") || t.startsWith("2ND") || t.startsWith("SECOND")) return new int[]{'s', end};
        if (t.startsWith("1ST")) return new int[]{'p', end};
        if (t.startsWith("SLOT"))
            return new int[]{t.substring(4).equals("2") || t.substring(4).equals("II") ? 's' : 'p', end};
        if (t.equals("MEID") || t.equals("EID") || t.equals("SN") || t.equals("S/N")
                || t.equals("ICCID") || t.startsWith("SERIAL")) return new int[]{'x', end};
        final String cola = linea.substring(end, Math.min(linea.length(), end + 24));
        Matcher a = COLA_S.matcher(cola);
        if (a.lookingAt()) return new int[]{'s', end + a.end()};
        a = COLA_P.matcher(cola);
        if (a.lookingAt()) return new int[]{'p', end + a.end()};
        a = COLA_SIM.matcher(cola);
        if (a.lookingAt()) return new int[]{"1".equals(a.group(1)) ? 'p' : 's', end + a.end()};
        if (PEGADO.matcher(cola).lookingAt()) return new int[]{'u', end};
        return new int[]{'p', end};
    }

    private static List<int[]> etiquetasDe(final String linea) {
        final List<int[]> out = new ArrayList<>();
        final Matcher m = TOK.matcher(linea);
        int fin = 0;
        while (m.find()) {
            if (m.start() < fin) {
                continue;
            }
            final int[] r = tipoToken(linea, m);
            final char tipo = (char) r[0];
            fin = r[1];
            int[] prev = out.isEmpty() ? null : out.get(out.size() - 1);
            if (prev != null && linea.substring(prev[1], m.start()).matches("[ \\t\\n\\u000b\\f\\r]*[/,&+][ \\t\\n\\u000b\\f\\r]*")
                    && ((prev[2] == 'p' && tipo == 'x') || (prev[2] == 'x' && tipo == 'p'))) {
                out.set(out.size() - 1, new int[]{prev[0], fin, 'p'});
            } else {
                out.add(new int[]{m.start(), fin, tipo});
            }
        }
        return out;
    }

    private static char dominante(final List<int[]> etiquetas) {
        boolean s = false, u = false, x = false;
        for (final int[] e : etiquetas) {
            if (e[2] == 's') s = true;
            if (e[2] == 'u') u = true;
            if (e[2] == 'x') x = true;
        }
        return s ? 's' : u ? 'u' : x ? 'x' : 'p';
    }

    /** 14-15 digits split over several tokens joined only by spaces, dots or dashes = one IMEI. */
    private static List<String> candidatas(final String segmento) {
        final List<int[]> spans = new ArrayList<>();
        final List<String> tokens = new ArrayList<>();
        final Matcher m = TIRA.matcher(segmento);
        while (m.find()) {
            spans.add(new int[]{m.start(), m.end()});
            tokens.add(m.group());
        }
        final List<String> out = new ArrayList<>();
        if (tokens.isEmpty()) {
            return out;
        }
        final String junto = String.join("", tokens);
        if (tokens.size() > 1 && (junto.length() == 14 || junto.length() == 15)
                && segmento.substring(spans.get(0)[0], spans.get(spans.size() - 1)[1])
                .matches("[0-9 .\\-]+")) {
            out.add(junto);
            return out;
        }
        for (final String token : tokens) {
            if (token.length() == 14 || token.length() == 15) {
                out.add(token);
            }
        }
        return out;
    }

    private static boolean esIdentificador(final String linea) {
        if (Pattern.compile("[0-9]{16,}").matcher(linea).find()
                || linea.replaceAll("[ .\\-]", "").matches("[0-9]{16,}")) {
            return true;
        }
        final Matcher t = Pattern.compile("[A-Za-z0-9]{6,}").matcher(linea);
        while (t.find()) {
            if (t.group().matches(".*[A-Za-z].*") && t.group().matches(".*[0-9].*")) {
                return true;
            }
        }
        return false;
    }

    static List<String> deTexto(final String texto) {
        final List<String> primarios = new ArrayList<>();
        final List<String> secundarios = new ArrayList<>();
        final LinkedList<Character> pend = new LinkedList<>();

        for (final String cruda : RENGLONES.split(texto == null ? "" : texto, -1)) {
            final String linea = cruda.replaceAll(ESPACIOS, " ");
            final List<int[]> etiquetas = etiquetasDe(linea);
            final StringBuilder sinEtiquetas = new StringBuilder(linea);
            for (final int[] e : etiquetas) {
                for (int i = e[0]; i < e[1]; i++) {
                    sinEtiquetas.setCharAt(i, ' ');
                }
            }
            final String limpia = sinEtiquetas.toString();
            if (!Pattern.compile("[0-9]").matcher(limpia).find()) {
                if (!etiquetas.isEmpty()) {
                    pend.add(dominante(etiquetas));
                    while (pend.size() > 4) {
                        pend.removeFirst();
                    }
                }
                continue;
            }
            final List<Object[]> segs = new ArrayList<>();
            if (etiquetas.isEmpty()) {
                segs.add(new Object[]{null, limpia});
            } else {
                if (etiquetas.get(0)[0] > 0) {
                    segs.add(new Object[]{null, limpia.substring(0, etiquetas.get(0)[0])});
                }
                for (int i = 0; i < etiquetas.size(); i++) {
                    segs.add(new Object[]{(char) etiquetas.get(i)[2], limpia.substring(etiquetas.get(i)[0],
                            i + 1 < etiquetas.size() ? etiquetas.get(i + 1)[0] : limpia.length())});
                }
            }
            boolean algunaCandidata = false;
            for (final Object[] seg : segs) {
                for (final String c : candidatas((String) seg[1])) {
                    final Character slot = seg[0] != null ? (Character) seg[0]
                            : (pend.isEmpty() ? '\0' : pend.removeFirst());
                    algunaCandidata = true;
                    final String completa = completar(c);
                    if (completa.isEmpty()
                            || slot == 's' || slot == 'x' || slot == 'u') {
                        continue;
                    }
                    final List<String> destino = slot == 'p' ? primarios : secundarios;
                    if (!destino.contains(completa)) {
                        destino.add(completa);
                    }
                }
            }
            if (!algunaCandidata && etiquetas.isEmpty()
                    && !pend.isEmpty() && esIdentificador(limpia)) {
                pend.removeFirst();
            }
        }
        return primarios.isEmpty() ? secundarios : primarios;
    }

    /** Serials from a single bare line, or else from explicit Serial/S/N/SN labels. */
    static List<String> serialesDeTexto(final String texto) {
        final List<String> out = new ArrayList<>();
        final String completo = texto == null ? "" : texto.trim();
        if (completo.isEmpty()) {
            return out;
        }
        if (!completo.matches("(?s).*[\\r\\n].*")) {
            final String s = limpiarSerial(ROTULO_INICIAL.matcher(completo).replaceFirst(""));
            if (!s.isEmpty()) {
                if ((s.length() == 11 || s.length() == 13) && s.charAt(0) == 'S'
                        && esSerial(s.substring(1))) {
                    out.add(s.substring(1));
                    return out;
                }
                if (esSerial(s)) {
                    out.add(s);
                    return out;
                }
            }
        }
        for (final String crudo : RENGLONES.split(completo, -1)) {
            final String linea = crudo.replaceAll(ESPACIOS, " ");
            final Matcher m = ROTULO_SERIAL.matcher(linea);
            while (m.find()) {
                final String c = m.group(1).toUpperCase(java.util.Locale.ROOT);
                if (esSerial(c) && !out.contains(c)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    static final class Seguimiento {
        private final boolean puedeSerial;
        private String ultimoValido = "";

        Seguimiento() {
            this(false);
        }

        Seguimiento(final boolean puedeSerial) {
            this.puedeSerial = puedeSerial;
        }

        String alCambiar(final String enCampo) {
            final String reemplazo = puedeSerial ? reemplazoEscanerId(ultimoValido, enCampo)
                    : reemplazoEscaner(ultimoValido, enCampo);
            if (reemplazo != null) {
                ultimoValido = reemplazo;
                return reemplazo;
            }
            final String detectado = sinSeparadores(enCampo);
            if (!valido(detectado)) {
                if (detectado.startsWith(ultimoValido)) {
                    return null;
                }
                ultimoValido = "";
                return null;
            }
            ultimoValido = detectado;
            return null;
        }

        String ultimoValido() {
            return ultimoValido;
        }
    }

    static final class Confirmador {
        private final int necesarias;
        private String ultimo = "";
        private int veces = 0;

        Confirmador(final int necesarias) {
            this.necesarias = necesarias;
        }

        String alimentar(final String ocr) {
            if (!valido(ocr) && !esSerial(ocr)) {
                return "";
            }
            veces = ocr.equals(ultimo) ? veces + 1 : 1;
            ultimo = ocr;
            return veces >= necesarias ? ocr : "";
        }

        void reiniciar() {
            ultimo = "";
            veces = 0;
        }
    }
}
